/*
 * Stores and reads a hex cell's terrain data (ground and block height, image, light level and wall
 * flags) as typed properties on a generic Entity, through static getters and setters. staticInit
 * is what fills the shared key sets, so it must run before those sets are read; until then they
 * are empty. Getters fall back to defaults when a property is absent, so callers need not set up a
 * cell first.
 */
package com.elnezo.hexgain.shared.entities.aspects;

import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.EntityKey;
import com.elnezo.gain.shared.entities.EntityKeySet;
import com.elnezo.gain.shared.entities.aspects.EntityShared;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CellShared {

	private static final Logger logger = LoggerFactory.getLogger(CellShared.class.getSimpleName());

	private static final EntityKey<Integer> PROP_GROUND_HEIGHT = EntityKey.of("CEL_GRND", Integer.class);;
	private static final EntityKey<Integer> PROP_BLOCK_HEIGHT = EntityKey.of("CEL_BLK", Integer.class);;
	private static final EntityKey<String> PROP_HEX_IMAGE = EntityKey.of("CEL_IMG", String.class);;
	public static final EntityKey<LightLevel> PROP_CELL_LIGHT = EntityKey.of("CEL_LGT", LightLevel.class);;
	private static final EntityKey<boolean[]> PROP_CELL_WALLS = EntityKey.of("CEL_WAL", boolean[].class);;

	public static final EntityKeySet commonFinalPropertiesPassedWhenCellWasOnceSeen = new EntityKeySet();
	public static final EntityKeySet commonFinalPropertiesPassedAlways = new EntityKeySet();

	public static enum LightLevel implements Serializable {
		DARK, LIGHT;
	}


	public static void staticInit() {
		EntityShared.commonProperties.add(
				PROP_GROUND_HEIGHT, PROP_BLOCK_HEIGHT, 
				PROP_HEX_IMAGE, PROP_CELL_LIGHT, PROP_CELL_WALLS
				);

		// Light is left out of this set, while heights, image and walls are put in it.
		commonFinalPropertiesPassedWhenCellWasOnceSeen.add(
				PROP_GROUND_HEIGHT, PROP_BLOCK_HEIGHT, 
				PROP_HEX_IMAGE, PROP_CELL_WALLS);

		logger.info("commonProperties:" + EntityShared.commonProperties);

	}

	public static LightLevel getLight(Entity cell) {
		// An absent light property reads as DARK, so unlit is the default.
		if (!cell.containsKey(PROP_CELL_LIGHT)) {
			return LightLevel.DARK;
		}
		return cell.get(PROP_CELL_LIGHT);
	}
	public static void setLight(Entity cell, LightLevel light) {
		cell.put(PROP_CELL_LIGHT, light);
	}

	public static Integer getBlockHeight(Entity hex) {
		// A missing height reads as 0, here and in getGroundHeight.
		if (!hex.containsKey(PROP_BLOCK_HEIGHT)) {
			return 0;
		}
		return hex.get(PROP_BLOCK_HEIGHT);
	}
	public static void setBlockHeight(Entity hex, int height) {
		hex.put(PROP_BLOCK_HEIGHT, height);
	}

	public static Integer getGroundHeight(Entity hex) {
		if (!hex.containsKey(PROP_GROUND_HEIGHT)) {
			return 0;
		}
		return hex.get(PROP_GROUND_HEIGHT);
	}
	public static void setGroundHeight(Entity hex, int height) {
		hex.put(PROP_GROUND_HEIGHT, height);
	}


	public static String getHexImage(Entity hex) {
		return hex.get(PROP_HEX_IMAGE);
	}
	public static void setHexImage(Entity hex, String hexImage) {
		hex.put(PROP_HEX_IMAGE, hexImage);
	}

	public static String toString(Entity hex) {
		if (hex == null) {
			return "*";
		}
		return "h:" + hex.get(PROP_GROUND_HEIGHT) 
		+ " i:" + (String) hex.get(PROP_HEX_IMAGE)
		+ " l:" + hex.get(PROP_CELL_LIGHT) 
		;
	}

	public static boolean[] getWalls(Entity hex) {
		// No default array is made here: null means no walls have been set on this cell.
		if (!hex.containsKey(PROP_CELL_WALLS)) {
			return null;
		}
		return hex.get(PROP_CELL_WALLS);
	}

	public static void setWalls(Entity cell, boolean[] walls) {
		cell.put(PROP_CELL_WALLS, walls);
	}

	/**
	 * Example: a cell with no walls and setWall(cell, 2, 6) gets a new array of 6 with only index
	 * 2 true. maxWalls is ignored once an array exists, and an existing array is changed in place
	 * before being stored again.
	 */
	public static void setWall(Entity cell, int dir, int maxWalls) {
		boolean[] walls = getWalls(cell);
		if (walls == null) {
			walls = new boolean[maxWalls];
		}
		walls[dir] = true;
		setWalls(cell, walls);
	}

}
