/*
 * Wraps an Entity in a persistable named object, so that the entity is stored and loaded under
 * that name.
 */
package com.elnezo.gain.server;

import com.elnezo.gain.shared.entities.Entity;

public class Gaintity extends GainObject {
	private final Entity entity;

	private static final long serialVersionUID = 1L; // for serialization compatibility

	/**
	 * @return the entity
	 */
	public Entity getEntity() {
		return entity;
	}

	public Gaintity(String name, Entity entity) {
		super(name);
		this.entity = entity;

	}
}
