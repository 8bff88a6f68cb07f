package com.elnezo.gain.shared.entities;

import com.google.common.collect.ImmutableMap;

/**
 * Immutable copy of the values of a (deep-cloned) entity.
 */
public class Delta {
	public final ImmutableMap<String,Object> delta;
	public Delta(Entity orig) {
		// Deep clone, then immutable copy: later changes to orig never reach delta.
		delta = ImmutableMap.copyOf(orig.getClone());
	}
}
