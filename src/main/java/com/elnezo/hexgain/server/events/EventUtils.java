package com.elnezo.hexgain.server.events;

import java.util.Collection;

public class EventUtils {
	
	/**
	 * Latest end among the events, using an action's end time and any other event's time; an empty
	 * collection gives -1.
	 */
	public static int getLastEventEndTime(Collection<Event> events){
		int last = -1;
		for (Event e : events) {
			int eEndTime;
			if(e instanceof EventPieceAction){
				EventPieceAction epa = (EventPieceAction)e;
				eEndTime = epa.getEndTime(); 
			} else {
				eEndTime = e.getTime();
			}

			if(eEndTime > last) {
				last = eEndTime;
			}
		}
		return last;
	}
}
