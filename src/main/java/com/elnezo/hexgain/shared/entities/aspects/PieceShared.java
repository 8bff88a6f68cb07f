/*
 * Keeps a piece's game-level state on a generic Entity: owning player, inventory of item IDs, plan
 * of steps, destination, free-form tags, per-sensor view ranges and fields of view, including
 * magic ones. It builds on PiecePhysical, so location checks such as isOnboard use its
 * getLocation. Several getters create and store an empty collection when the property is missing,
 * which means a read can add a key. The has-methods check the key first so they do not cause that.
 * staticInit must run before the shared key sets are read.
 */
package com.elnezo.hexgain.shared.entities.aspects;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.elnezo.gain.infra.GainRuntimeException;
import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.EntityKey;
import com.elnezo.gain.shared.entities.EntityKeySet;
import com.elnezo.gain.shared.entities.aspects.EntityShared;
import com.elnezo.hexgain.shared.fov.Fov;
import com.elnezo.hexgain.shared.fov.SensorType;
import com.elnezo.hexgain.shared.location.Destination;
import com.elnezo.hexgain.shared.location.LocationInPiecebox;
import com.elnezo.hexgain.shared.location.LocationOnBoard;
import com.elnezo.hexgain.shared.steps.Step;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PieceShared  extends PiecePhysical {

	private static final Logger logger = LoggerFactory.getLogger(PieceShared.class.getSimpleName());

	/**
	 * Magic fields of view are kept apart from PROP_FOV and are not put into any key set by
	 * staticInit.
	 */
	private static final EntityKey<Map<SensorType, Fov>> PROP_MAGIC_FOV = EntityKey.of("MGK_FOV", Map.class);

	private static final EntityKey<Map<SensorType, Fov>> PROP_FOV = EntityKey.of("FOV", Map.class);


	private static final EntityKey<Map<SensorType, Double>> PROP_VIEW_RANGE = EntityKey.of("VRNG", Map.class);

	public static final EntityKey<String> PROP_PLAYERNAME = EntityKey.of("PLR", String.class);

	private static final EntityKey<Destination> PROP_MOVING_TO = EntityKey.of("DST", Destination.class);

	public static final EntityKey<List<Integer>> PROP_INVENTORY = EntityKey.of("INV", List.class);
	private static final EntityKey<List<Step>> PROP_PLAN = EntityKey.of("PLN", List.class);

	// string tags, representing some data that's not preplanned...
	private static final EntityKey<Set<String>> PROP_TAGS = EntityKey.of("TAG", Set.class);


	public static final EntityKeySet commonPropertiesFriendly = new EntityKeySet();

	public static final String NATURE_PLAYER = "N";
	public static final String UNKNOWN_PLAYER = "?";
	public static final int NOT_IN_MOVE = -1;

	public static void staticInit() {
		// FOV, plan and view range go into the friendly set, and inventory, player name and tags
		// go into the common set. View range and tags also go into the cross-game set.
		commonPropertiesFriendly.add(
				PROP_FOV, 
				PROP_PLAN, PROP_VIEW_RANGE);

		EntityShared.commonProperties.add(
				PROP_INVENTORY, 
				PROP_PLAYERNAME, 
				PROP_TAGS
				);

		EntityShared.crossGameProperties.add(
				PROP_VIEW_RANGE, 
				PROP_TAGS);
		logger.info("EntityShared.crossGameProperties:" + EntityShared.crossGameProperties);
	}

	/**
	 * A piece with no range for a sensor reads as this null value, which isBlind compares against.
	 */
	public static final Double PIECE_BLIND = null;

	// tags
	static Set<String> getTagsSafe(Entity e) {
		// When tags are absent an empty set is created and stored, so after any call here hasTags
		// returns true even with zero tags.
		Set<String> ret = e.get(PROP_TAGS);
		if (ret == null) {
			ret = new HashSet<String>();
			e.put(PROP_TAGS, ret);
		}
		return ret;
	}
	static boolean setTag(Entity e, String tag) {
		return getTagsSafe(e).add(tag);
	}

	public static boolean hasTags(Entity e) {
		return e.containsKey(PROP_TAGS);
	}

	public static Set<String> getAllTags(Entity e) {
		return getTagsSafe(e);
	}

	static boolean unsetTag(Entity e, String tag) {
		boolean ret = getTagsSafe(e).remove(tag);
		// Dropping the key once the set is empty keeps hasTags false for an entity whose last tag
		// was removed.
		if (getTagsSafe(e).isEmpty()) {
			e.remove(PROP_TAGS);
		}
		return ret;
	}

	//fov
	private static Map<SensorType, Fov> getMagicFovsSafe(Entity entity, boolean add) {
		// With add false, a missing map gives null and nothing is stored. With add true, an empty
		// map is created and kept on the entity.
		Map<SensorType, Fov> fovs = entity.get(PROP_MAGIC_FOV);
		if (fovs == null) {
			if (add) {
				fovs = new HashMap<SensorType, Fov>();
				entity.put(PROP_MAGIC_FOV, fovs);
			}
		}	
		return fovs;
	}
	public static boolean hasAnyMagicFov(Entity e) {
		return e.containsKey(PROP_MAGIC_FOV);
	}
	public static boolean hasMagicFov(Entity e, SensorType sensor) {
		Map<SensorType, Fov> mfovs = getMagicFovsSafe(e, false);
		if (mfovs!= null && mfovs.containsKey(sensor)) {
			return true;
		}
		return false;
	}

	private static Map<SensorType, Fov> getFovMapSafe(Entity entity) {
		Map<SensorType, Fov> fovs = entity.get(PROP_FOV);
		if (fovs == null) {
			fovs = new HashMap<SensorType, Fov>();
			entity.put(PROP_FOV, fovs);
		}	
		return fovs;
	}

	/**
	 * The map and the sensor entry are both created on demand if missing, so the Fov returned is
	 * the stored one and changes to it stay on the entity.
	 */
	public static Fov getFov(Entity entity, SensorType sensor) {
		Map<SensorType, Fov> fovs = getFovMapSafe(entity);
		if (!fovs.containsKey(sensor)) {
			fovs.put(sensor, new Fov());
		}
		return fovs.get(sensor);
	}

	public static boolean hasFov(Entity entity, SensorType sensor) {
		// Checking the key first keeps this query from creating an empty FOV map through
		// getFovMapSafe.
		if (!entity.containsKey(PROP_FOV)) {
			return false;
		}
		Map<SensorType, Fov> fovs = getFovMapSafe(entity);
		return fovs.containsKey(sensor);
	}

	public static void setFov(Entity entity, SensorType sensor, Fov fov) {
		// A null fov is logged as an error; the put below still runs.
		if (fov == null) {
			logger.error("unsetting FOV is not supported - it may confuse the FovTracker. instead, clear the FOV's content");
		}
		Map<SensorType, Fov> fovs = getFovMapSafe(entity);
		fovs.put(sensor, fov);
	}

	public static void updateExistingFovCells(Entity entity, SensorType fovSensor, Fov existingChanged) {
		// The sensor's Fov must already exist, from getFov or setFov; otherwise this throws, after
		// getFovMapSafe may already have added an empty map. Existing cells from existingChanged
		// are merged into the stored Fov.
		Map<SensorType, Fov> fovs = getFovMapSafe(entity);
		Fov current = fovs.get(fovSensor);
		if (current == null) {
			throw new RuntimeException("fov for sensor " + fovSensor + " should exist in " + entity);
		}
		current.addAllExisting(existingChanged);
	}

	public static boolean isNaturePiece(Entity entity) {
		if (entity == null) {
			return false;
		}
		// A piece with no player name, or with the name NATURE_PLAYER, counts as nature; a null
		// entity does not.
		return !entity.containsKey(PROP_PLAYERNAME) || getPlayerName(entity).equals(NATURE_PLAYER);
	}
	public static boolean isNonNaturePiece(Entity entity) {
		return !isNaturePiece(entity);
	}
	public static String getPlayerName(Entity entity) {
		return (String) entity.get(PROP_PLAYERNAME);
	}
	public static void setPlayerName(Entity entity, String playerName) {
		// A null entity or name is logged and ignored rather than stored.
		if (entity == null || playerName == null) {
			logger.error("set player name : " + playerName + " on " + entity 
					+ " - failed ");
			return;
		}
		entity.put(PROP_PLAYERNAME, playerName);
	}

	// maxviewrange
	private static Map<SensorType, Double> getMaxViewRangeSafe(Entity entity, boolean add) {
		Map<SensorType, Double> ranges = entity.get(PROP_VIEW_RANGE);
		if (ranges == null) {
			if (add) {
				ranges = new HashMap<SensorType, Double>();
				entity.put(PROP_VIEW_RANGE, ranges);
			}
		}	
		return ranges;
	}

	public static Double getMaxViewRange(Entity entity, SensorType sensor) {
		// Reading passes add false, so querying a range never creates the range map.
		Map<SensorType, Double> ranges = getMaxViewRangeSafe(entity, false);
		if (ranges != null && ranges.containsKey(sensor)) {
			return ranges.get(sensor);
		}
		return PIECE_BLIND;
	}

	public static void setMaxViewRange(Entity entity, SensorType sensor, Double range) {
		Map<SensorType, Double> ranges = getMaxViewRangeSafe(entity, true);
		ranges.put(sensor, range);
	}

	public static void setBlind(Entity entity) {
		// Removing the whole map drops the ranges for every sensor, not just one.
		entity.remove(PROP_VIEW_RANGE);
	}


	public static Destination getInMoveTo(Entity entity) {
		if (!entity.containsKey(PROP_MOVING_TO)) {
			return Destination.NoDestination;
		}
		return entity.get(PROP_MOVING_TO);
	}
	public static void setInMoveTo(Entity entity, Destination dest) {
		// NoDestination is never stored: the key is removed, and getInMoveTo returns
		// Destination.NoDestination when it is absent.
		if (dest.noDestination()) {
			entity.remove(PROP_MOVING_TO);
		} else {
			entity.put(PROP_MOVING_TO, dest);
		}
	}

	public static String toString(Entity entity) {
		return EntityShared.toString(entity) + " p:" + getPlayerName(entity); 
	}

	public static ImmutableSet<String> getPlayerNameAsSet(Entity entity) {
		Set<String> owningPlayers = new HashSet<String>();
		String playerName = getPlayerName(entity);
		if (playerName != null) {
			owningPlayers.add(playerName);
		}
		// The set is empty when there is no player name and has one element otherwise; the copy is
		// immutable.
		return ImmutableSet.copyOf(owningPlayers);
	}

	public static boolean holds(Entity entity, Integer itemID) {
		return getInventoryInternal(entity).contains(itemID);
	}

	/**
	 * @return true if succeeded
	 */
	public static boolean addItemToInventory(Entity entity, int itemID) {
		// Duplicates are rejected with an exception, so each item ID appears at most once in the
		// list.
		if (holds(entity, itemID)) {
			throw new GainRuntimeException("item already in inventory:" + itemID);
		}
		return getInventoryInternal(entity).add(itemID);
	}
	/**
	 * @return true if succeeded
	 */
	public static boolean removeItemFromInventory(Entity entity, Integer itemID) {
		if (!holds(entity, itemID)) {
			throw new GainRuntimeException("item not in inventory:" + itemID);
		}
		// The Integer parameter makes List.remove pick remove(Object), deleting the matching ID;
		// an int would select remove(int) and delete by position instead.
		return getInventoryInternal(entity).remove(itemID);
	}

	public static void setInventory(Entity entity, List<Integer> inventory) {
		// Only a first assignment is allowed; an entity that already has the key throws.
		if (hasInventory(entity)) {
			throw new RuntimeException("cant reset inventory");
		}
		entity.put(PROP_INVENTORY, inventory);
	}

	public static ImmutableList<Integer> getInventory(Entity entity) {
		return ImmutableList.copyOf(getInventoryInternal(entity));
	}
	private static List<Integer> getInventoryInternal(Entity entity) {
		// A missing inventory is created as an empty LinkedList and stored through setInventory,
		// which accepts it because the key is absent.
		List<Integer> ret = entity.get(PROP_INVENTORY);
		if (ret == null) {
			ret  = new LinkedList<>();
			setInventory(entity, ret);
		}
		return ret;
	}

	public static boolean isMine(Entity ent, String myPlayerName) {
		String playerName = getPlayerName(ent);
		return myPlayerName.equals(playerName);
	}

	public static boolean hasInventory(Entity entity) {
		return entity.containsKey(PROP_INVENTORY);
	}

	public static boolean hasPlan(Entity entity) {
		// The key check comes first because getPlanReadonly goes through getPlan, which would
		// otherwise store an empty plan.
		return entity.containsKey(PROP_PLAN) && !getPlanReadonly(entity).isEmpty();
	}

	public static List<Step> getPlan(Entity entity) {
		// Returns the live stored list, creating an empty one if needed; getPlanReadonly gives an
		// immutable copy instead.
		List<Step> ret = entity.get(PROP_PLAN);
		if (ret == null) {
			ret  = new LinkedList<>();
			setPlan(entity, ret);
		}
		return ret;

	}
	public static ImmutableList<Step> getPlanReadonly(Entity entity) {
		return ImmutableList.copyOf(getPlan(entity));
	}

	private static void setPlan(Entity entity, List<Step> plan) {
		entity.put(PROP_PLAN, plan);
	}


	public static final boolean isOnboard(Entity e) {
		return getLocation(e) instanceof LocationOnBoard;
	}

	public static final boolean isInPiecebox(Entity e) {
		return getLocation(e) instanceof LocationInPiecebox;
	}

	/**
	 * @return the magic fov for the sensor, or null if there is none
	 */
	public static Fov getMagicFov(Entity entity, SensorType sensor) {
		Map<SensorType, Fov> mfovs = getMagicFovsSafe(entity, false);
		if (mfovs == null) {
			return null;
		}
		return mfovs.get(sensor);
	}
	/**
	 * used to give magic eyes to some entities - that is, we know what the entity sees, 
	 * but they do not know
	 */
	public static void setMagicFov(Entity entity, SensorType sensor, Fov fov) {
		Map<SensorType, Fov> mfovs = getMagicFovsSafe(entity, true);
		mfovs.put(sensor, fov);
	}

	public static boolean isBlind(Entity piece, SensorType sensorType) {
		// Order matters: a magic fov for the sensor makes the piece not blind even off board.
		// Otherwise a piece not on the board is blind, and a piece on the board is blind only when
		// it has no range for this sensor.
		if (hasMagicFov(piece, sensorType)) {
			return false;
		}
		if (!PieceShared.isOnboard(piece)) {
			return true;
		}
		Double pieceMaxRange = PieceShared.getMaxViewRange(piece, sensorType);
		if (pieceMaxRange == PIECE_BLIND) {
			return true;
		}
		return false;
	}

}
