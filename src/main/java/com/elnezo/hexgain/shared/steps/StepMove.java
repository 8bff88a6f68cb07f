/*
 * Move step to a destination with an optional move modifier, which is null when the one-argument
 * constructor is used.
 */
package com.elnezo.hexgain.shared.steps;

import com.google.common.base.Objects;
import com.elnezo.gain.shared.entities.ILocation;

public final class StepMove extends Step {
	private static final long serialVersionUID = 1L;
	private final ILocation destination;
	private final IMoveMod moveMod;
	public StepMove(ILocation destination) {
		this(destination, null);
	}
	public StepMove(ILocation destination, IMoveMod moveMod) {
		this.destination = destination;
		this.moveMod = moveMod;
	}
	/**
	 * Both fields are compared with null-tolerant Objects.equal, so equal moves need equal or
	 * both-null modifiers; hashCode uses the same two fields.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		StepMove stepMove = (StepMove) o;
		return Objects.equal(destination, stepMove.destination) && Objects.equal(moveMod, stepMove.moveMod);
	}
	@Override
	public int hashCode() {
		return Objects.hashCode(destination, moveMod);
	}
	
	public IMoveMod getMoveMod() {
		return moveMod;
	}
	
	
	public ILocation getDestination() {
		return destination;
	}
	/**
	 * Shows only the destination, so moves that differ only in their modifier print alike.
	 */
	public String myToString() { return "[Mov:"+destination+"]"; }
	
}
