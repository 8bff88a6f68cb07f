/*
 * Receives EventQueue notifications: each added event, and each popped event with the remaining
 * size.
 */
package com.elnezo.hexgain.server;

import com.elnezo.hexgain.server.events.Event;

public interface EventQueueListener {
	void onAdd(Event e);
	void onPop(Event e, int size);
}
