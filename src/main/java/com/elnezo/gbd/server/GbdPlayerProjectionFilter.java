/*
 * Player-view filter for this game whose per-entity state filter returns the result of the
 * entity's clone().
 */
package com.elnezo.gbd.server;

import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.hexgain.server.PlayerProjectionFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GbdPlayerProjectionFilter extends PlayerProjectionFilter {

	private static final Logger logger = LoggerFactory.getLogger(GbdPlayerProjectionFilter.class.getSimpleName());
	
	
	public GbdPlayerProjectionFilter(GbdGame gbdGame, String playerName) {
		super(gbdGame, playerName);
	}


	@Override
	public Entity constStateFilter(Entity orig) {
		Entity playerCopy = (Entity) orig.clone();
		
		return playerCopy;

	}

}
