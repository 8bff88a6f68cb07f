package com.elnezo.hexgain.server.events;

import com.elnezo.gain.server.changes.ChangeSet;
import com.elnezo.gain.server.game.GainServerException;
import com.elnezo.hexgain.server.GainHTGWeGoGame;

/**
 * Turn-closing event created at EVENT_PRIORITY_LOWEST. Under Event.compareTo it therefore sorts
 * after every other event that has the same time. execute lets the game apply its end-of-turn
 * changes into a fresh change set.
 */
public class EventEndTurn extends EventHTG {

	private static final long serialVersionUID = 1L;
	/**
	 * Nothing here ever sets this to true, so it reads false both before and after execute.
	 */
	private boolean keepProcessingEvents;
	
	
	public EventEndTurn(int time, GainHTGWeGoGame game) {
		super(time, EVENT_PRIORITY_LOWEST, game);
	}

	@Override
	public ChangeSet execute() throws GainServerException {
		ChangeSet ret = new ChangeSet();
		getHTGGame().onEndTurn(ret);
		//TODO - check if need to add events 
		// TODO- maybe add the need for retrospection
		getGame().glog("no more events requested at turn end, terminating loop");
		keepProcessingEvents = false;
		return ret;
	}
	@Override protected String myToString() {
		return "[ EventEndTurn time:"+getTime()+" ]";
	}
	
	public boolean getKeepProcessingEvents() { return keepProcessingEvents; }
	

}
