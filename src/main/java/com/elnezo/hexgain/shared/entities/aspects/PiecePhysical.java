/*
 * Gives pieces their physical properties (board location, height, light source level, view and
 * inventory-visibility flags, and smell) as typed properties on a generic Entity. staticInit
 * registers these keys in EntityShared's shared key sets and has to run before those sets are
 * read. A piece counts as physical only once it has a location. Light and smell count as present
 * only when their key exists.
 */
package com.elnezo.hexgain.shared.entities.aspects;

import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.EntityKey;
import com.elnezo.gain.shared.entities.ILocation;
import com.elnezo.gain.shared.entities.aspects.EntityShared;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PiecePhysical {

	private static final Logger logger = LoggerFactory.getLogger(PiecePhysical.class.getSimpleName());

	private static final EntityKey<Double> PROP_HEIGHT = EntityKey.of("HGT", Double.class);
	private static final EntityKey<Integer> PROP_LIGHT_SRC = EntityKey.of("LGTSRC", Integer.class);
	private static final EntityKey<Boolean> PROP_HIDDEN_IN_FOREIGN_INVENTORY = EntityKey.of("HDNI", Boolean.class);
	private static final EntityKey<Boolean> PROP_AFFECTS_VIEW = EntityKey.of("AVIW", Boolean.class);
	private static final EntityKey<Integer> PROP_SMELL = EntityKey.of("SML", Integer.class);
	public static final EntityKey<ILocation> PROP_LOCATION = EntityKey.of("LOC", ILocation.class);

	public static void staticInit() {

		// Location goes only into the common set, and smell and hidden-in-foreign-inventory go
		// only into the cross-game set. Height, view and light-source keys go into both.
		EntityShared.commonProperties.add(PROP_LOCATION, PROP_HEIGHT, PROP_AFFECTS_VIEW, PROP_LIGHT_SRC);
		logger.info("EntityShared.commonProperties:" + EntityShared.commonProperties);

		EntityShared.crossGameProperties.add(PROP_HEIGHT, PROP_AFFECTS_VIEW, 
				PROP_HIDDEN_IN_FOREIGN_INVENTORY, PROP_LIGHT_SRC, PROP_SMELL);
		logger.info("EntityShared.crossGameProperties:" + EntityShared.crossGameProperties);

	}


	public static String toString(Entity entity) {
		return "P:" + EntityShared.getId(entity) + "@" + getLocation(entity);
	}

	public static ILocation getLocation(Entity entity) {
		return (ILocation) entity.get(PROP_LOCATION);
	}
	public static void setLocation(Entity entity, ILocation location) {
		entity.put(PROP_LOCATION, location);
	}
	public static Double getHeight(Entity entity) {
		return entity.get(PROP_HEIGHT);
	}
	public static void setHeight(Entity entity, Double height) {
		entity.put(PROP_HEIGHT, height);
	}
	public static boolean isPhysical(Entity e) {
		// if it has a location, we deal with physical stuff for it
		return e.containsKey(PROP_LOCATION);
	}
	public static boolean isAffectsHexView(Entity entity) {
		// Boolean.TRUE.equals makes an absent or null flag read as false;
		// isHiddenInForeignInventory does the same.
		return Boolean.TRUE.equals(entity.get(PROP_AFFECTS_VIEW));
	}
	public static void setAffectsHexView(Entity entity,
			boolean affectsView) {
		entity.put(PROP_AFFECTS_VIEW, affectsView);
	}
	public static boolean isHiddenInForeignInventory(Entity entity) {
		return Boolean.TRUE.equals(entity.get(PROP_HIDDEN_IN_FOREIGN_INVENTORY));
	}
	public static void setHiddenInForeignInventory(Entity entity,
			boolean hifi) {
		entity.put(PROP_HIDDEN_IN_FOREIGN_INVENTORY, hifi); 				
	}
	public static boolean isLightSource(Entity entity) {
		return entity.containsKey(PROP_LIGHT_SRC);
	}
	public static Integer getLightSourceLevel(Entity entity) {
		return entity.get(PROP_LIGHT_SRC);
	}
	public static void setLightSourceLevel(Entity entity, int level) {
		// Level 0 removes the key instead of storing it, so isLightSource means the piece has a
		// nonzero level.
		if (level == 0) {
			entity.remove(PROP_LIGHT_SRC);
		} else {
			entity.put(PROP_LIGHT_SRC, level); 				
		}
	}
	/**
	 * Sound is not stored as a property; this always answers false.
	 */
	public static boolean isSound(Entity entity) {
		return false;
	}
	public static boolean isSmell(Entity entity) {
		return entity.containsKey(PROP_SMELL);
	}
	public static int getSmellIntensity(Entity entity) {
		return entity.get(PROP_SMELL);
	}
	public static void setSmellIntensity(Entity entity, Integer intensity) {
		entity.put(PROP_SMELL, intensity);
	}


	public static void changeLightSourceLevel(Entity piece, Integer lightSourceLevelChange) {
		// A missing level counts as 0. Example: level 3 changed by -3 gives 0, which
		// setLightSourceLevel turns into removing the key, so the piece stops being a light
		// source.
		Integer curLevel = getLightSourceLevel(piece);
		if (curLevel == null) {
			curLevel = 0;
		}
		curLevel += lightSourceLevelChange;
		PiecePhysical.setLightSourceLevel(piece, curLevel);

	}

}
