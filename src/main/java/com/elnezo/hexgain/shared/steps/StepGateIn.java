/*
 * An immutable Step that carries a board location and a loadNewEntity flag. equals and hashCode
 * both use these two fields, so two steps with the same cell and the same flag compare equal.
 */
package com.elnezo.hexgain.shared.steps;

import com.google.common.base.Objects;
import com.elnezo.hexgain.shared.location.LocationOnBoard;

public final class StepGateIn extends Step {
	private static final long serialVersionUID = 1L;
	private final LocationOnBoard gateInLocation;
	private final boolean loadNewEntity;
	public StepGateIn(LocationOnBoard gateInLocation, boolean loadNewEntity) {
		this.gateInLocation = gateInLocation;
		this.loadNewEntity = loadNewEntity;
	}
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		StepGateIn stepGateIn = (StepGateIn) o;
		return loadNewEntity == stepGateIn.loadNewEntity && Objects.equal(gateInLocation, stepGateIn.gateInLocation);
	}
	@Override
	public int hashCode() {
		return Objects.hashCode(gateInLocation, loadNewEntity);
	}
	
	public LocationOnBoard getGateInLocation() {
		return gateInLocation;
	}
	
	public boolean isLoadNewEntity() {
		return loadNewEntity;
	}
	/**
	 * Renders, for example, [GateIn:LocationOnBoard{cell=5} new] when loadNewEntity is true, and
	 * leaves out " new" when it is false.
	 */
	public String myToString() { return "[GateIn:"+gateInLocation+(loadNewEntity ? " new" : "")+"]"; }
	
}
