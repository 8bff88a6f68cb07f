/*
 * Base for these events. It keeps a GbdGame-typed reference beside the game held by EventHTG. The
 * field is transient and is not serialized, so setGame restores it whenever a game is set again.
 */
package com.elnezo.gbd.server.events;

import com.elnezo.gain.server.game.GainGame;
import com.elnezo.gbd.server.GbdGame;
import com.elnezo.hexgain.server.events.EventHTG;

public abstract class GbdEventBase extends EventHTG {
	private static final long serialVersionUID = 1L;
	protected transient GbdGame gbdGame;

	public GbdEventBase(int _time,int priority,GbdGame gbdGame) {
		super(_time,priority,gbdGame);
		this.gbdGame = gbdGame;
	}
	
	@Override
	public void setGame(GainGame _game) {
		super.setGame(_game);
		// Fails with ClassCastException when the game passed in is not a GbdGame.
		this.gbdGame = (GbdGame)_game;
	}
}
