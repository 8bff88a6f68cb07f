/*
 * Wraps an optional target ILocation for a piece. A null location means no destination, and the
 * shared NoDestination constant holds that case.
 */
package com.elnezo.hexgain.shared.location;

import com.elnezo.gain.shared.entities.ILocation;

import java.io.Serializable;

public class Destination implements Serializable {

	private static final long serialVersionUID = -5307323795116365917L;
	public static final Destination NoDestination = new Destination(null);
	@Override
	public String toString() {
		return "Destination [destination=" + destination + "]";
	}

	private final ILocation destination;

	public ILocation getDestination() {
		return destination;
	}

	public boolean noDestination() {
		return this.destination==null;
	}
	
	/**
	 * True when both sides are null, or when a set destination equals ref. A null ref against a
	 * set destination gives false.
	 */
	public boolean is(ILocation ref) {
		return (noDestination() && ref==null) || (!noDestination() && destination.equals(ref));
	}
	
	public Destination(ILocation destination) {
		super();
		this.destination = destination;
	}
	
}
