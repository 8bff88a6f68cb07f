package com.elnezo.gain.shared.game;

/**
 * the game phase machine has limited set of transitions.
 **/
public enum GamePhase {
	/**
	 * Allowed transitions are enforced by GainGameView.setGamePhase.
	 */
	UNKNOWN, STARTED, CAN_START, CANT_START, FINISHED, PAUSED
}
