/*
 * Drives a piece through its plan: each run schedules the next step's action and chains itself to
 * run again when that action finishes.
 */
package com.elnezo.hexgain.server.events;

import com.elnezo.gain.server.changes.ChangeSet;
import com.elnezo.gain.server.game.GainGame;
import com.elnezo.hexgain.server.GainHTGWeGoGame;

public class EventPieceAI extends EventPiece{

	private static final long serialVersionUID = 1L;

	public EventPieceAI(final int _time, final GainHTGWeGoGame _game, final int _piece) {
		// No plan step, so the event counts as system-issued.
		super(_time, -99, _game,_piece,null);
	}
	
	public ChangeSet execute() {
		EventPieceAction nextAction = new PieceAiUtils(getHTGGame()).scheduleNext(pieceID);
		getPiece().elog(GainGame.timeStr(getTime()), "next action:" + nextAction);
		// A null action means an empty or aborted plan, so the AI is not re-queued.
		if(nextAction!=null){
			nextAction.appendNewFinishChainEvent(this);
		}
		return null;
	}

	@Override
	protected String myToString() {
		return "[ EventPieceAI now:" + getTime() + " pid:" + pieceID + " ]";
	}

}
