/*
 * Equip step identified only by an item id.
 */
package com.elnezo.hexgain.shared.steps;

import com.google.common.base.Objects;

public class StepEquip extends Step {

	public static final int ZeroTime = 0;
	private static final long serialVersionUID = 1L;
	private final int  itemId;
	public int getItemId() {
		return itemId;
	}
	
	public StepEquip(int itemId) {
		this.itemId = itemId;
	}
 
	protected String myToString() { return "[Eqp:"+itemId + "]"; }

	/**
	 * Classes are compared exactly, so a StepDrop never equals a StepEquip with the same id; equal
	 * ids give equal hashes via Guava's Objects.hashCode.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		StepEquip stepEquip = (StepEquip) o;
		return itemId == stepEquip.itemId;
	}

	@Override
	public int hashCode() {

		return Objects.hashCode(itemId);
	}
}
