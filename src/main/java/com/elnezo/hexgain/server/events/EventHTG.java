package com.elnezo.hexgain.server.events;

import com.elnezo.hexgain.server.GainHTGWeGoGame;

/**
 * Narrows the event's game to GainHTGWeGoGame. The constructors accept only that type, so the cast
 * in getHTGGame holds as long as any later setGame call passes the same type.
 */
public abstract class EventHTG extends Event {

	private static final long serialVersionUID = 1L;

	public EventHTG(int _time, int _priority, GainHTGWeGoGame _htgGame) {
		super(_time, _priority, _htgGame);
	}

	public EventHTG(int _time, GainHTGWeGoGame _htgGame) {
		super(_time,   _htgGame);
	}

	public GainHTGWeGoGame getHTGGame() {
		return (GainHTGWeGoGame)getGame();
	}
}
