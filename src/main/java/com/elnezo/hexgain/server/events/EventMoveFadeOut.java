package com.elnezo.hexgain.server.events;

import com.elnezo.gain.infra.Span;
import com.elnezo.gain.shared.entities.ILocation;
import com.elnezo.gain.shared.entities.visual.EntityVisual;
import com.elnezo.gain.shared.entities.visual.EntityVisualViewChange;
import com.elnezo.hexgain.server.GainHTGWeGoGame;
import com.elnezo.hexgain.shared.changes.PieceVisualChange;
import com.elnezo.hexgain.shared.steps.StepMove;

/**
 * Move that fades the piece out and changes its location only when the fade is over. crossTime is
 * _time+_span, so the cross and the end run in the same execute call, cross first.
 */
public class EventMoveFadeOut extends EventMove {
	private static final long serialVersionUID = 1L;

	public EventMoveFadeOut(int _time,GainHTGWeGoGame _game,StepMove _step,int _piece,ILocation _destination,int _span) {
		super(_time,_game,_step,_piece,_destination,_time+_span,_span);
	}
	
	@Override
	protected PieceVisualChange getMoveStartChange() {
		// Throws when called at any other time. The alpha span below is anchored at startTime, so
		// building it at another time would misalign it.
		if (getTime()!=startTime)
			throw new RuntimeException("bad time:"+getTime()+this);
		// Alpha falls from 1 to 0 between startTime and the end time, which is also when the
		// location changes.
		Span<Float> fadeOut = new Span<>(1F,0F,startTime,getEndTime(),false);
		EntityVisualViewChange evvc = new EntityVisualViewChange(pieceID);
		EntityVisual.setAlpha(evvc.getDelta(), fadeOut);;
		PieceVisualChange gpc = new PieceVisualChange(startTime,pieceID,getHTGGame().eventTick().getAndIncrement(),evvc);
		return gpc;

	}
	
	@Override
	protected String myToString() {
		return "[ <EventMoveFadeOut> "+super.myToString()+" ]";
	}
	
	

}
