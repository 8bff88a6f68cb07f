/*
 * Base for piece actions lasting from a start time over a span: each marks the piece as in action
 * before executing, requeues itself at an optional next time or at its end time, and at the end
 * finishes the action on the piece and queues any chained follow-up event. Interception pulls it
 * from the queue and clears the plan if it came from one.
 */
package com.elnezo.hexgain.server.events;

import com.elnezo.gain.server.game.GainGame;
import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.hexgain.server.GainHTGWeGoGame;
import com.elnezo.hexgain.server.entities.aspects.PieceServer;
import com.elnezo.hexgain.shared.entities.aspects.PieceShared;
import com.elnezo.hexgain.shared.steps.Step;

/**
 * event for an entity (either piecebox or board)
 *
 */
public abstract class EventPieceAction extends EventPiece {
    private Integer nextTime;//time to execute next, or null if this is the last execution

	private static final long serialVersionUID = 1L;
	protected final int span;
	protected final int startTime;
	protected boolean intercepted = false;
	/**
	 * Event queued when this action finishes; chains of actions are extended at their tail.
	 */
	protected Event finishChainEvent;
	
	public int getSpan() {
		return span;
	}
	
	public final int getEndTime() {
		return startTime + span;
	}
	
	/**
	 * If a finish event exists and is an action, the new event goes onto that action's chain. If
	 * the existing one is not an action but the new one is, the old event moves behind the new
	 * one, which takes its place. Two non-action events cannot share the slot.
	 */
	public void appendNewFinishChainEvent(Event newEvent) {
		if(finishChainEvent != null){
			if(finishChainEvent instanceof EventPieceAction){
				EventPieceAction fcePa = (EventPieceAction)finishChainEvent;
				getHTGGame().glog("chaining event to chain:" + newEvent);
				fcePa.appendNewFinishChainEvent(newEvent);
				return;
			} else if(newEvent instanceof EventPieceAction){
				((EventPieceAction)newEvent).appendNewFinishChainEvent(finishChainEvent);
			} else{
				throw new RuntimeException("already have a finish non-action event, cant append non-action." + this);
			}
		}
		finishChainEvent = newEvent;
	}

	@Override
	public void setGame(GainGame _game) {
		super.setGame(_game);
		// The chained event is not queued until this finishes, so it needs the game set here too.
		if(finishChainEvent != null){
			finishChainEvent.setGame(_game);
		}
	}
	
	public EventPieceAction(final int _time, final GainHTGWeGoGame _game, final int _piece, Step _step, final int _span) {
		super(_time, _game,_piece, _step);
		this.startTime = _time;
		this.span = _span;
	}
	
	/**
	* intercepts this action and removes it from the event queue
	* will suspend plan if applicable
	* @param _interceptTime
	*/
	public void intercept(int _interceptTime) {
		log("intercepting @ " + _interceptTime);
		// Negative when interception comes after the time this event is next due.
		int timeToNextExec = getTime() - _interceptTime;
		if(timeToNextExec < 0){
			getGame().gerr("intercept after finish:" + this);
		}
		intercepted = true;
		if(isPlanned()){
			log("suspended plan - the intercepted event was part of plan execution");
			PieceShared.getPlan(getPiece()).clear();
		}
		
		//the intercepted action is still in the queue, remove it
		if(!getHTGGame().getEventQueue().remove(this)){
			err("intercepted event not removed from queue, possible in self-interception. try to avoid this");
		}
	}

	@Override
	public void beforeExecute() {
		if(getPiece() == null){
			getGame().gerr("null piece on execution. id:" + pieceID + " event:" + this);
		}

		if(intercepted){
			getGame().gerr("should not try to execute intercepted!");
		}
		
		
		//mark the action as started
		if(!PieceServer.getInAction(getPiece()).contains(this)){
			log("started action " + this);
			PieceServer.addInAction(getPiece(), this);
		}
	}
	
	@Override
	public void afterExecute() {
		boolean pieceExists = getHTGGame().getTheState().hasEntity(pieceID);
		// Example: start 10, span 5: a run at 10 requeues for 15, and the run at 15 finishes the
		// action.
		if(getEndTime() <= getTime()){
			if(getEndTime() < getTime()){
				//sanity check failed
				err("end time is in the past - should have been last exec ");
			} else {
				if(pieceExists){
					final Entity e = getPiece();
					//mark the action as done
					PieceServer.finishAction(e,this);
					log("finished action " + this);
				} else {
					getGame().glog("piece " + pieceID + " removed, skipping finishAction");
				}
				if(finishChainEvent != null){
					getGame().glog("scheduling chained event " + finishChainEvent + " from " + this);
					// The chained event never runs before now, but keeps a later time it already
					// had.
					finishChainEvent.setTime(Math.max(getTime(), finishChainEvent.getTime()));
					getHTGGame().getEventQueue().add(finishChainEvent);
				}
			}
		} else {
			//sanity check
			if(!pieceExists){
				getHTGGame().gerr("rescheduling an event for a removed piece:" + this);
			}
			// schedule another exec according to nextTime / endTime
			if(getNextTime() != null){
				setTime(getNextTime());
				setNextTime(null);
			} else {
				setTime(getEndTime());
			}
			getHTGGame().getEventQueue().add(this);
		}
		
	}
	
	protected void setNextTime(Integer _nextTime) {
		if(_nextTime != null && _nextTime <= getTime()){
			err("next time has to be in strict future " + this.toString());
		}
		this.nextTime = _nextTime;
	}
	
	protected Integer getNextTime(){
		return this.nextTime;
	}

	

}
