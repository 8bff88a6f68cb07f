package com.elnezo.gain.client;

import java.util.Collection;
import java.util.Set;

/*
 * interface that defines a context into which the game state is painted as sprites
 */
public interface GainSpriteContext extends GainContext, CoordinateSystem{

	/**
	 * Returns false when the sprite is not added. GainActor treats that as fatal and throws.
	 */
	boolean addSprite(GainSprite sprite);
	
	boolean removeSprite(int id);
	
	Collection<GainSprite> getAllSprites();
	
	Set<Integer> getAllSpriteIds();

	GainSprite getSpriteById(int id);

}
