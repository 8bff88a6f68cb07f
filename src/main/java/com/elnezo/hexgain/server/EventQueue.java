/*
 * Wraps a priority queue of events and reports changes to a listener: every add is announced
 * before the event is inserted, and every pop or clear reports the popped event and the size left.
 * Removing a single event does not notify the listener. The listener is transient, so it is not
 * serialized with the queue.
 */
package com.elnezo.hexgain.server;

import com.elnezo.hexgain.server.events.Event;

import java.io.Serializable;
import java.util.Collection;
import java.util.PriorityQueue;

public class EventQueue implements Serializable {
	private  PriorityQueue<Event> queue = new PriorityQueue<>();
	private final transient EventQueueListener listener;
	
	public EventQueue(EventQueueListener listener) {
		this.listener = listener;
	}

	public void add(Event e){
		listener.onAdd(e);
		queue.add(e);
	}
	
	public void addAll(Collection<Event> es){
		for (Event e : es) {
			add(e);
		}
	}
	
	public boolean isEmpty(){
		return queue.isEmpty();
	}
	
	/**
	 * On an empty queue poll returns null, so the listener is told null with size 0 and null is
	 * returned.
	 */
	public Event pop(){
		Event ret = queue.poll();
		listener.onPop(ret, queue.size());
		return ret;
	}
	
	public boolean remove(Event e){
		return queue.remove(e);
	}
	
	public void clear(){
		queue.clear();
		listener.onPop(null, 0);
	}
}
