package com.elnezo.hexgain.server.events;

import com.elnezo.gain.infra.Span;
import com.elnezo.gain.shared.entities.ILocation;
import com.elnezo.gain.shared.entities.visual.EntityVisual;
import com.elnezo.gain.shared.entities.visual.EntityVisualViewChange;
import com.elnezo.hexgain.server.GainHTGWeGoGame;
import com.elnezo.hexgain.shared.changes.PieceVisualChange;
import com.elnezo.hexgain.shared.steps.StepMove;

/**
 * Move that places the piece at its destination while fading it in. Passing _time as crossTime
 * makes the location change happen at the first execution, and the start change animates alpha
 * instead of position.
 */
public class EventMoveFadeIn extends EventMove  {
	private static final long serialVersionUID = 1L;

	public EventMoveFadeIn(int _time,GainHTGWeGoGame _game,StepMove _step,int _piece,ILocation _destination,int _span) {
		super(_time,_game,_step,_piece,_destination,_time,_span);
	}

	@Override
	protected PieceVisualChange getMoveStartChange() {
		assert getTime()==startTime;
		// Alpha rises from 0 to 1 over the whole span. For startTime 20 with span 4, the piece is
		// fully visible at 24.
		Span<Float> fadeIn = new Span<>(0F,1F,startTime,getEndTime(),false);
		EntityVisualViewChange evvc = new EntityVisualViewChange(pieceID);
		EntityVisual.setAlpha(evvc.getDelta(), fadeIn);;
		PieceVisualChange gpc = new PieceVisualChange(startTime,pieceID,getHTGGame().eventTick().getAndIncrement(),evvc);
		return gpc;

	}
	
	@Override
	protected String myToString() {
		return "[ <EventMoveFadeIn> "+super.myToString()+" ]";
	}
	
}
