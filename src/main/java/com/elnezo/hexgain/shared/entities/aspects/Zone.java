/*
 * Stores a set of integers on an entity under one key. staticInit adds that key to the shared
 * EntityShared.commonProperties collection and logs the collection.
 */
package com.elnezo.hexgain.shared.entities.aspects;

import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.EntityKey;
import com.elnezo.gain.shared.entities.aspects.EntityShared;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Zone {
	private static final Logger logger = LoggerFactory.getLogger(Zone.class.getSimpleName());

	private static final EntityKey<Set<Integer>> PROP_ZONE = EntityKey.of("ZON",Set.class);
	

	
	public static void staticInit() {
		EntityShared.commonProperties.add(PROP_ZONE);
		logger.info("commonProperties:"+EntityShared.commonProperties);
	};
	
	

	/**
	 * Returns whatever setZone stored under the key, or no set if it was never set.
	 */
	public static Set<Integer> getZone(Entity zone) {
		return zone.get(PROP_ZONE);
	}

	public static void setZone(Entity e, Set<Integer> zone) {
		e.put(PROP_ZONE, zone);
	}

	
	
	

}
