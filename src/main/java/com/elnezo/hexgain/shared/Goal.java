/*
 * Serializable goal that scores one player from a game view.
 */
package com.elnezo.hexgain.shared;

import java.io.Serializable;

public interface Goal extends Serializable {
	/**
	 * Value that getVisualEntity returns when the goal has no visual entity.
	 */
	int NO_VISUAL_ENTITY = -1;
	
	Score calculateScoreForPlayer(GainHTGGameView gameState, String player);

	int getVisualEntity();

	String getTextDescription();
}
