/*
 * Serializable change record whose delta Entity holds the properties being sent. One constructor
 * seeds it with just an id, and the other merges in every property of a full entity.
 */
package com.elnezo.gain.shared.entities.visual;

import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.aspects.EntityShared;

import java.io.Serializable;

public class EntityVisualViewChange implements Serializable
{
	private final Entity delta = new Entity();
	
	public Entity getDelta() {
		return delta;
	}

	public EntityVisualViewChange(int id) {
		super();
		EntityShared.setId(delta,id);
	}

	public EntityVisualViewChange(Entity fullToCopy) {
		super();
		delta.mergeFrom(fullToCopy);
	}

	public int getId()
	{
		return EntityShared.getId(delta);
	}

	@Override
	public String toString() {
		return "EntityVisualViewChange{" +
				"delta=" + delta +
				'}';
	}
}
