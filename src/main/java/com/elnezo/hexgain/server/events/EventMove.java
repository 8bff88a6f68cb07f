package com.elnezo.hexgain.server.events;

import com.elnezo.gain.infra.Span;
import com.elnezo.gain.server.changes.ChangeSet;
import com.elnezo.gain.server.game.GainServerException;
import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.ILocation;
import com.elnezo.gain.shared.entities.visual.EntityVisual;
import com.elnezo.gain.shared.entities.visual.EntityVisualViewChange;
import com.elnezo.hexgain.server.GainHTGWeGoGame;
import com.elnezo.hexgain.shared.changes.PieceVisualChange;
import com.elnezo.hexgain.shared.entities.aspects.PiecePhysical;
import com.elnezo.hexgain.shared.entities.aspects.PieceShared;
import com.elnezo.hexgain.shared.location.Destination;
import com.elnezo.hexgain.shared.location.LocationComposite;
import com.elnezo.hexgain.shared.location.LocationOffBoard;
import com.elnezo.hexgain.shared.location.LocationOnBoard;
import com.elnezo.hexgain.shared.logic.IMoveResponse;
import com.elnezo.hexgain.shared.logic.MoveResponseLegal;
import com.elnezo.hexgain.shared.steps.Step;
import com.elnezo.hexgain.shared.steps.StepGateIn;
import com.elnezo.hexgain.shared.steps.StepMove;

/**
 * A piece move that can run in up to three phases, each triggered when execute is called at a
 * matching time. At startTime it records the start location, builds the visual spans and applies
 * the start change. At crossTime it actually changes the piece's location. At the end time it
 * finishes the move through the game, or removes the piece if it was moving off board. A move with
 * a span of 0 runs all three phases in one call.
 */
public class EventMove extends EventPieceAction {
	private static final long serialVersionUID = 1L;

	/**
	 * Set only when the destination is the very off-board singleton instance, since the comparison
	 * is by identity.
	 */
	protected boolean removeOnEnd;
	private final ILocation to;
	private final int crossTime;
	private boolean crossed;
	/**
	 * Both spans are built at startTime. The failed span is what gets shown if the cross turns out
	 * to be illegal.
	 */
	private Span<ILocation> successfulMoveSpan;
	private Span<ILocation> failedMoveSpan;
	private ILocation startLoc;
	
	
	public EventMove(int _time,GainHTGWeGoGame _game,Step _step,int _piece,ILocation _destination, int _span) {
		super(_time,_game,_piece,_step,_span);
		removeOnEnd = _destination==LocationOffBoard.theSingleLocationOffBoard;
		to = _destination;
		if (_step!=null) {
			if (_step instanceof StepMove && !(((StepMove)_step).getDestination().equals(_destination)))
				err("destination is step "+_step+" does not match destination:"+_destination);
			if (_step instanceof StepGateIn && !(((StepGateIn)_step).getGateInLocation().equals(_destination)))
				err("destination is step "+_step+" does not match destination:"+_destination);
		}
		
		// Integer division puts the cross at the midpoint. For example, startTime 10 with span 5
		// gives crossTime 12.
		crossTime = startTime + (_span/2);
		crossed = false;
	}
	
	/**
	 * Takes an explicit crossTime and skips the check that the step's destination matches. The
	 * fade subclasses use this to put the cross at the start or at the end.
	 */
	public EventMove(int _time,GainHTGWeGoGame _game,Step _step,int _piece,ILocation _destination,int crossTime, int _span) {
		super(_time,_game,_piece,_step,_span);
		removeOnEnd = _destination==LocationOffBoard.theSingleLocationOffBoard;
		to = _destination;
		
		this.crossTime = crossTime;
		crossed = false;
	}
	
	@Override protected String myToString() {
		return "[ EventMove now:"+getTime()+" pid:"+pieceID+" to:"+to+" crs.t:"+crossTime+" end:"+getEndTime()+" crs:"+crossed+" ]";
	}

	/**
	 * Lets a caller keep the piece after an off-board move. Calling it when the flag is not set is
	 * reported through err.
	 */
	public void unsetRemoveOnEnd() {
		if (!removeOnEnd)
			err("removeOnEnd not set");
		removeOnEnd=false;
	}
	
	@Override
	public ChangeSet execute() throws GainServerException {
		ChangeSet ret = new ChangeSet();
		int now = getTime();
		if (now<startTime) {
			err("EventMove executed at " + now +" before startTime "+ startTime +" in "+this);
			throw new GainServerException("EventMove executed at " + now +" before startTime "+ startTime +" in "+this);

		}
		// successfulMoveSpan has to exist before tryCreateFailedMoveSpan reads it. startLoc is
		// captured before any location change takes place.
		if (now == startTime) {
			 successfulMoveSpan = createSuccessfulMoveSpan();
			 failedMoveSpan = tryCreateFailedMoveSpan();
			 startLoc = PiecePhysical.getLocation(getPiece());
			 executeStart(ret);
		}

		// The crossed guard stops a successful cross from running again. A failed cross leaves
		// crossed false, so a later execution at crossTime would try again.
		if (now == crossTime && !crossed) {
			executeCross(ret);
		}
		
		// This runs after the cross check, so when crossTime equals the end time, the location
		// changes before the move ends.
		if (now == getEndTime()) {
			executeEnd(ret);
		}

		return ret;
	}

	private void executeEnd(ChangeSet ret) {
		log("ended move "+this.toString());
		Entity piece = getPiece();
		PieceShared.setInMoveTo(piece,Destination.NoDestination);
		ILocation loc= PiecePhysical.getLocation(piece);
		// A removing move expects the piece to already be off board. If the cross failed, it is
		// still at its old location and err reports it, but the piece is removed anyway.
		if (removeOnEnd) {
			if (loc!=LocationOffBoard.theSingleLocationOffBoard)
				err("should only remove after moving offboard");
			getHTGGame().removeGameEntity( piece,this,ret);
		}
		else {
			ChangeSet res = getHTGGame().onMoveEnd(this);
			ret.putAll(res);
		}
		
	}

	protected void executeCross(ChangeSet ret) {
		// cross to primary location
		IMoveResponse mr = getHTGGame().changePieceLocation(pieceID ,to, ret);
		// On failure, the client gets the failedMoveSpan visual, stamped at crossTime, instead of
		// the motion it was shown at the start.
		crossed = mr instanceof MoveResponseLegal;

		if (!crossed) {
			log("cross failed "+this.toString());
			EntityVisualViewChange evvc = new EntityVisualViewChange(pieceID);
			EntityVisual.setVisualLocation(evvc.getDelta(), failedMoveSpan);

			PieceVisualChange gpc = new PieceVisualChange(crossTime,pieceID,getHTGGame().eventTick().getAndIncrement(),evvc);
			getHTGGame().applyPieceVisualChange(gpc, ret);
		}
		else {
			log("crossed "+this.toString());
		
		}
		// Raised whether the cross succeeded or not. Under compareTo this puts the event ahead of
		// lower-priority events at the same time.
		incrementPriority();
	}

	private void executeStart(ChangeSet ret) {
		log("started move "+this.toString());
		PieceVisualChange gpc = getMoveStartChange();
		getHTGGame().applyPieceVisualChange(gpc, ret);
		PieceShared.setInMoveTo(getPiece(),new Destination(getTo()));
		ChangeSet res = getHTGGame().onMoveStart(this);
		// onMoveStart may return null, which contributes no changes.
		if (res!=null)
			ret.putAll(res);
		// Schedules the next execution at the cross. When the cross coincides with the start, the
		// same call already handles it.
		if (crossTime>getTime()) {
			setNextTime(crossTime);
		}
		
	}
	
	protected PieceVisualChange getMoveStartChange() {
		EntityVisualViewChange evvc = new EntityVisualViewChange(pieceID);
		EntityVisual.setVisualLocation(evvc.getDelta(), successfulMoveSpan);;
		PieceVisualChange gpc = new PieceVisualChange(startTime,pieceID,getHTGGame().eventTick().getAndIncrement(),evvc);
		return gpc;
		
	}
	
	
	private Span<ILocation> createSuccessfulMoveSpan() {
		Entity piece = getPiece();
		ILocation startLoc = PiecePhysical.getLocation(piece);;
		// Visual motion from the current location to the destination, running from startTime to
		// the end time.
		Span<ILocation> locChange = new Span<ILocation>(startLoc,to,startTime,getEndTime(),false);
		return locChange;
	
	}
	
	private Span<ILocation> tryCreateFailedMoveSpan() {
		ILocation startLoc = successfulMoveSpan.getStart();
		ILocation endLoc = successfulMoveSpan.getEnd();
		// When either end is off board, no halfway motion is drawn, and the failed span holds the
		// piece at its start.
		if (!(startLoc instanceof LocationOnBoard) || !( endLoc instanceof LocationOnBoard)) {
			return new Span<>(startLoc);
		}
		Entity piece = getPiece();
		// Shows the piece going from the midpoint (factor 0.5) back to its current location
		// between crossTime and the end time. Read at startTime, that current location is the
		// start cell, so the piece appears to bounce back.
		startLoc = new LocationComposite(startLoc,endLoc, 0.5F);
		endLoc = PiecePhysical.getLocation(piece);;
		Span<ILocation> locChange = new Span<ILocation>(startLoc,endLoc,crossTime,getEndTime(),false);
		return locChange;

	}

	public ILocation getTo() {
		return to;
	}
	public ILocation getStartLoc() {
		return startLoc;
	}
	
	public boolean isCrossed() { return crossed; }
	
}
