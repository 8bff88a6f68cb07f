/*
 * An action that publishes a signal: it sets the game's current signal and sends a message change
 * carrying it.
 */
package com.elnezo.hexgain.server.events;

import com.elnezo.gain.server.changes.ChangeSet;
import com.elnezo.hexgain.server.GainHTGWeGoGame;
import com.elnezo.hexgain.shared.changes.PieceMsgChange;
import com.elnezo.hexgain.shared.steps.Step;

public class EventSignal extends EventPieceAction {
	
	private final String signal;
	private static final long serialVersionUID = -7627909334085525788L;

	public EventSignal(final int _time,final GainHTGWeGoGame _game, final int _piece, Step _step, final int _span,String _signal) {
		// With span 0 the end time equals the start, so it finishes on its first run.
		super(_time, _game, _piece,_step, _span);
		this.signal = _signal;
	}

	@Override
	public ChangeSet execute() {
		ChangeSet changes = new ChangeSet();
		getHTGGame().setSignal(signal);
		// The message takes the next event tick and goes only to the piece's owner set.
		changes.put(new PieceMsgChange(getTime(),pieceID,getHTGGame().eventTick().getAndIncrement(),signal),getHTGGame().getOwnerAsSet(pieceID));
		return changes;
	}

	@Override
	protected String myToString() {
		return "[ EventSignal now:" + getTime() + " piece:" + pieceID + " signal:" + signal + " ]";
	}

}
