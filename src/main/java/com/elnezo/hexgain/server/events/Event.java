/*
 * Base type for timed game events that a queue can order. The order is by time ascending, and
 * among events with the same time, by priority descending. The game reference is transient, so a
 * deserialized event needs setGame before execute runs; PieceServer.rehydrateActions does this for
 * piece actions.
 */
package com.elnezo.hexgain.server.events;

import com.elnezo.gain.server.changes.ChangeSet;
import com.elnezo.gain.server.game.GainGame;
import com.elnezo.gain.server.game.GainServerException;

import java.io.Serializable;

public abstract class Event implements Comparable<Event>,Serializable {
	private static final long serialVersionUID = 1L;
	private int time;
	private transient GainGame game;
	private int priority;
	
	public static final int EVENT_PRIORITY_DEFAULT=0;
	public static final int EVENT_PRIORITY_HIGHEST=100;
	public static final int EVENT_PRIORITY_LOW=-99;
	public static final int EVENT_PRIORITY_LOWEST=-100;
	
	public void setGame(GainGame _game) {
		game = _game;
	}
	
	public void setTime(int _time) {
		time = _time;
	}
	/**
	 * The check reads the value before the increment, so the error is logged only once the old
	 * priority already exceeds EVENT_PRIORITY_HIGHEST. For example, 100 becomes 101 silently, and
	 * 101 becomes 102 with a log.
	 */
	public void incrementPriority() {
		if (priority++> EVENT_PRIORITY_HIGHEST) {
			game.gerr("event priority exceeds max:"+priority);
		}
	}
	
	public  abstract ChangeSet execute() throws GainServerException ;

	public void beforeExecute() {

	}
	
	public void afterExecute() {
		
	}
	
	public Event(int _time,GainGame _game)
	{
		priority=EVENT_PRIORITY_DEFAULT;
		time = _time;
		game = _game;
	}
	
	public Event(int _time,int _priority,GainGame _game)
	{
		priority=_priority;
		time = _time;
		game = _game;
	}
	
	public int getTime() { return time; }
	public GainGame getGame() { return game; }
	
	/**
	 * A negative result sorts this event first. At equal times, an event with priority 100
	 * compared to one with priority 0 gives 0-100 = -100, so the higher priority comes first.
	 */
	@Override
	public int compareTo(Event e) {
		int d = time - e.getTime();
		if (d==0) {
			d= e.priority - priority;
		}
		return d;
	}
	
	@Override public String toString() {
		return myToString();
	}
	protected abstract String myToString() ;

}
