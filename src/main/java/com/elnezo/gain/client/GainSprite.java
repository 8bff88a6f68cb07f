/*
 * Declares a sprite with an int id that is updated from an Entity.
 */
package com.elnezo.gain.client;

import com.elnezo.gain.shared.entities.Entity;

public interface GainSprite {
	int getId();
	void clear();
	void update(Entity entity);
}
