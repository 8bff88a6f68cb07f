package com.elnezo.hexgain.shared.space;

import java.util.HashSet;
import java.util.Set;

/** a set of cells enclosed by a perimeter of cells */
public class Region {
	/**
	 * The getters return the live sets, and the region is filled by adding to them. Nothing keeps
	 * the two sets disjoint.
	 */
	private final Set<Integer> internal = new HashSet<>();
	private final Set<Integer> perimeter = new HashSet<>();

	public Set<Integer> getInternal() {
		return internal;
	}

	public Set<Integer> getPerimeter() {
		return perimeter;
	}

	@Override
	public String toString() {
		return "Region{" +
				"internal=" + internal +
				", perimeter=" + perimeter +
				'}';
	}
}
