package com.elnezo.hexgain.server.events;

import com.elnezo.gain.server.changes.ChangeSet;
import com.elnezo.hexgain.server.GainHTGWeGoGame;
import com.elnezo.hexgain.shared.steps.Step;

/**
 * An action with no effect that keeps the piece in action for its span, finishing at its end time.
 */
public class EventWait extends EventPieceAction {
	private static final long serialVersionUID = -6165283837462567701L;

	public EventWait(final int _time,final GainHTGWeGoGame _game, final int _piece, Step _step, final int _span) {
		super(_time, _game, _piece, _step, _span);
	}

	@Override
	public ChangeSet execute() {
		// NO-OP
		return null;
	}

	@Override
	protected String myToString() {
		return "[ EventWait now:" + getTime() + " piece:" + pieceID + " ]";
	}

}
