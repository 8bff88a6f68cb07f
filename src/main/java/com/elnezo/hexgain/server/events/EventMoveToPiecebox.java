/*
 * A move into a piecebox location that, on top of the base move, gives the piece to the piecebox's
 * owner once the move has crossed; the owner name is fixed at construction.
 */
package com.elnezo.hexgain.server.events;

import com.elnezo.gain.server.changes.ChangeSet;
import com.elnezo.hexgain.server.GainHTGWeGoGame;
import com.elnezo.hexgain.shared.entities.aspects.PieceShared;
import com.elnezo.hexgain.shared.location.LocationInPiecebox;
import com.elnezo.hexgain.shared.steps.StepMove;

public class EventMoveToPiecebox extends EventMove {
	private static final long serialVersionUID = 1L;
	
	private final String pieceboxPlayerOwner;
	
	public EventMoveToPiecebox(int _time, GainHTGWeGoGame _game, StepMove _step, int _piece,
			LocationInPiecebox _destination, int _span, String pieceboxPlayerOwner) {
		// The sixth argument is the start plus the span, so a start of 100 with a span of 20
		// passes 120.
		super(_time, _game, _step, _piece, _destination, _time + _span, _span);
		this.pieceboxPlayerOwner = pieceboxPlayerOwner;
	}

	@Override
	protected void executeCross(ChangeSet ret) {
		// The base crossing runs first, and the owner changes only if isCrossed() then reports
		// true.
		super.executeCross(ret);
		//the piece now belongs to the owner of the piecebox
		if (isCrossed())
			PieceShared.setPlayerName(getPiece(), pieceboxPlayerOwner);		
	}
}
