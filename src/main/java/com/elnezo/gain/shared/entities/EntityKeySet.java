package com.elnezo.gain.shared.entities;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A set of {@link EntityKey}s, backed by the key names. Keys are added by
 * their typed constant, never by name.
 */
public final class EntityKeySet {

	/**
	 * Only names are stored. That lets contains(String) test string-keyed data directly;
	 * concurrent adds and reads are allowed.
	 */
	private final Set<String> names = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	/** Add (explicitly typed) keys. */
	public EntityKeySet add(EntityKey<?>... keys) {
		// A null element throws NullPointerException; earlier keys stay added. Returns this for
		// chaining.
		for (EntityKey<?> k : keys) {
			names.add(k.name());
		}
		return this;
	}

	/** Membership of a wire name. */
	public boolean contains(String propertyName) { return names.contains(propertyName); }

	/** Membership of a declared key (by the key's name). */
	public boolean contains(EntityKey<?> key) { return names.contains(key.name()); }

	/** Unmodifiable wire-name view. */
	public Set<String> names() { return Collections.unmodifiableSet(names); }

	@Override
	public String toString() { return names.toString(); }
}
