/*
 * Throws a head carried by the acting piece. Executing it changes nothing directly; instead it
 * builds a chain of follow-up events. The chain drops the head from the piece's inventory, flies
 * it to the step's target cell as a floor-piece move, and then lands it.
 */
package com.elnezo.gbd.server.events;

import com.elnezo.gain.server.changes.ChangeSet;
import com.elnezo.gain.server.game.GainServerException;
import com.elnezo.gbd.shared.entities.aspects.PieceGbdShared;
import com.elnezo.gbd.shared.steps.StepThrowHead;
import com.elnezo.hexgain.server.GainHTGWeGoGame;
import com.elnezo.hexgain.server.events.EventInventoryDrop;
import com.elnezo.hexgain.server.events.EventMove;
import com.elnezo.hexgain.server.events.EventPieceAction;
import com.elnezo.hexgain.shared.entities.aspects.PieceShared;
import com.elnezo.hexgain.shared.location.LocationOnBoard;

public class EventThrow extends EventPieceAction {

	private final StepThrowHead getThrowStep(){
		return (StepThrowHead)getStep();
	}

	public EventThrow(int _time, GainHTGWeGoGame _game,int _piece,StepThrowHead _step) {
		super(_time, _game,_piece,_step,0);
	}

	@Override
	public ChangeSet execute() throws GainServerException {
		// Each follow-up is attached as the finish-chain event of the one before, so the order is:
		// this event, then the drop, then the flying move, then the landing.
		int headId = getThrowStep().getHeadId();
		EventInventoryDrop drop = new EventInventoryDrop(getTime(), getHTGGame(), pieceID, headId,null);
		LocationOnBoard target = getThrowStep().getTargetCell();
		EventMove move = new EventFloorPieceMove(getTime(), getHTGGame(), headId, target, 20, PieceGbdShared.GbdMotion.FLY);
		// The thrower's cell is read now, before any move runs, and is handed to the landing event
		// as its origin.
		LocationOnBoard from = (LocationOnBoard)PieceShared.getLocation(getPiece());
		// The landing is timed at the move's end time, so it matches the flight duration.
		move.appendNewFinishChainEvent(new EventHeadLand(move.getEndTime(), getHTGGame(), headId,from.getCell()));
		drop.appendNewFinishChainEvent(move);
		appendNewFinishChainEvent(drop);
		return new ChangeSet();
	}

	@Override
	protected String myToString() {
		return"[ EventThrow now:"+getTime()+" pid:"+pieceID+" ]";
	}

}
