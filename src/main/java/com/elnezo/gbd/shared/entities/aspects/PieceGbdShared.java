/*
 * Static helpers that store and read game-specific properties on a generic Entity under typed
 * keys, plus the enums for colour, motion and entity kind that some of those properties hold.
 * staticInit adds the keys to four static property sets of the base aspect classes, and each key
 * goes to a different mix of those sets. Several flags are set when their key is present and
 * cleared when it is removed. Burn turns are stored only while positive, so the fire predicates
 * read a missing key as zero.
 */
package com.elnezo.gbd.shared.entities.aspects;

import com.elnezo.gain.infra.Span;
import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.EntityKey;
import com.elnezo.gain.shared.entities.aspects.EntityShared;
import com.elnezo.gain.shared.entities.visual.EntityVisual;
import com.elnezo.gbd.shared.entities.GoblinState;
import com.elnezo.gbd.shared.entities.GoblinUnseenProperties;
import com.elnezo.gbd.shared.entities.GoblinVisibleProperties;
import com.elnezo.gbd.shared.logic.MeleeModifier;
import com.elnezo.hexgain.shared.entities.aspects.PieceShared;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PieceGbdShared extends PieceShared {
	/**
	 * Used only by staticInit, to log each property set after keys are added to it.
	 */
	private static final Logger staticLogger = LoggerFactory.getLogger(PieceGbdShared.class.getSimpleName());

	public static enum GbdColor {
		Black, Silver, Gray, White, Maroon, Red, Purple, Fuchsia, Green, Lime, Olive, Yellow, Navy, Blue, Teal, Aqua, Orange
	}

	public enum GbdMotion {
		FLY, ROLL
	}

	public enum GbdEntityType {
		GOBLIN, TREASURE, LANTERN, CROSSBOW, HELMET, CLUB, SHIELD, MORTAR, GOATHEAD, LIGHT_SWITCH, CIRCLE, STUN_EFFECT, SMELL_TRACE, 
		STATIC_SMELL,MORTAR_LAUNCH,STRAW
	}
	/**
	 * The generic parameter of each key sets the type that entity.get returns for it, so the
	 * getters below need no casts.
	 */
	private static final EntityKey<GoblinVisibleProperties> PROP_GOBLIN_VISIBLE = EntityKey.of("GBD_VIS", GoblinVisibleProperties.class);
	private static final EntityKey<GoblinUnseenProperties> PROP_GOBLIN_UNSEEN = EntityKey.of("GBD_UNSN", GoblinUnseenProperties.class);
	private static final EntityKey<GbdEntityType> PROP_GBD_ENTITY_TYPE = EntityKey.of("GBD_TYP", GbdEntityType.class);
	private static final EntityKey<GbdVisHint> PROP_GBD_VIS_HINT = EntityKey.of("PROP_GBD_VIS_HINT", GbdVisHint.class);	
	private static final EntityKey<Boolean> PROP_READY = EntityKey.of("GBD_RDY", Boolean.class);
	/**
	 * Span.class is a raw class, so the Float element type comes only from this declaration and is
	 * not checked when the value is stored.
	 */
	private static final EntityKey<Span<Float>> PROP_ALTITUDE = EntityKey.of("GBD_ALT", Span.class);
	private static final EntityKey<Integer> PROP_FAR_CELL = EntityKey.of("GBD_FAR", Integer.class);
	private static final EntityKey<Boolean> PROP_ON_FLOOR = EntityKey.of("GBD_FLR", Boolean.class);
	private static final EntityKey<GbdMotion> PROP_MOTION = EntityKey.of("GBD_MOT", GbdMotion.class);
	private static final EntityKey<MeleeModifier[]> PROP_MELEE_MODS = EntityKey.of("GBD_MOD", MeleeModifier[].class);
	/**
	 * Not added to any set in staticInit; getGoblinState creates it on demand instead.
	 */
	private static final EntityKey<GoblinState> PROP_GOBLIN_STATE = EntityKey.of("GBD_STT", GoblinState.class);
	private static final EntityKey<Boolean> PROP_CONCEALED = EntityKey.of("GBD_CONCEALED", Boolean.class);
	private static final EntityKey<Integer> PROP_BURNING_TURNS = EntityKey.of("GBD_BURN", Integer.class);
	private static final EntityKey<Boolean> PROP_ASH = EntityKey.of("GBD_ASH", Boolean.class);
	private static final EntityKey<String> PROP_SWITCH_OWNER = EntityKey.of("GBD_SWOWN", String.class);

	/**
	 * Sets differ per key. For example, PROP_BURNING_TURNS joins the friendly, common and visual
	 * sets but not the cross-game one, while PROP_GOBLIN_UNSEEN joins only the friendly and
	 * cross-game sets.
	 */
	public static void staticInit() {
		PieceShared.commonPropertiesFriendly.add(PROP_GOBLIN_UNSEEN, PROP_CONCEALED, PROP_BURNING_TURNS, PROP_ASH);
		staticLogger.info("commonPropertiesFriendly:" + PieceShared.commonPropertiesFriendly);			
		EntityShared.commonProperties.add(PROP_READY, PROP_GOBLIN_VISIBLE, PROP_GBD_ENTITY_TYPE, PROP_CONCEALED, PROP_BURNING_TURNS, PROP_ASH, PROP_SWITCH_OWNER);
		staticLogger.info("EntityShared.commonProperties:" + EntityShared.commonProperties);
		EntityVisual.visualProperties.add(PROP_MELEE_MODS, PROP_GBD_ENTITY_TYPE, PROP_GBD_VIS_HINT, PROP_ALTITUDE, PROP_FAR_CELL,
				PROP_ON_FLOOR, PROP_MOTION, PROP_BURNING_TURNS, PROP_ASH, PROP_SWITCH_OWNER);
		staticLogger.info("EntityVisual.visualProperties:" + EntityVisual.visualProperties);
		EntityShared.crossGameProperties.add(PROP_GOBLIN_VISIBLE, PROP_GOBLIN_UNSEEN, PROP_GBD_ENTITY_TYPE);
		staticLogger.info("EntityShared.crossGameProperties:" + EntityShared.crossGameProperties);
	}

	// PROP_GOBLIN_STATE

	public static GoblinState getGoblinState(Entity entity) {
		// The first call stores a fresh GoblinState, so this getter never returns null for a
		// non-null entity.
		if (!entity.containsKey(PROP_GOBLIN_STATE)) {
			entity.put(PROP_GOBLIN_STATE, new GoblinState());
		}
		return entity.get(PROP_GOBLIN_STATE);
	}

	// PROP_SWITCH_OWNER

	public static String getSwitchOwner(Entity entity) {
		return entity.get(PROP_SWITCH_OWNER);
	}

	public static void setSwitchOwner(Entity entity, String owner) {
		entity.put(PROP_SWITCH_OWNER, owner);
	}
	
	// PROP_READY

	public static boolean isReady(Entity entity) {
		// Readiness is the presence of the key; the stored value is never read.
		return entity.containsKey(PROP_READY);
	}

	/**
	 * Clearing removes the key rather than storing false, because isReady tests only for presence.
	 */
	public static boolean setReady(Entity entity, boolean ready) {
		if (ready) {
			return entity.put(PROP_READY, true) == null;
		} else {
			return entity.remove(PROP_READY) != null;
		}
	}

	// PROP_ALTITUDE

	public static Span<Float> getAltitude(Entity entity) {
		return entity.get(PROP_ALTITUDE);
	}

	public static void setAltitude(Entity entity, Span<Float> altitude) {
		entity.put(PROP_ALTITUDE, altitude);
	}

	// PROP_MELEE_MODS

	public static MeleeModifier[] getMeleeModifiers(Entity entity) {
		return entity.get(PROP_MELEE_MODS);
	}

	public static void setMeleeModifiers(Entity entity, MeleeModifier[] modifiers) {
		entity.put(PROP_MELEE_MODS, modifiers);
	}

	// PROP_FAR_CELL

	public static Integer getFarCell(Entity entity) {
		// Returns null when no cell was set, so unboxing the result without a check throws
		// NullPointerException.
		return entity.get(PROP_FAR_CELL);
	}

	public static void setFarCell(Entity entity, int cell) {
		entity.put(PROP_FAR_CELL, cell);
	}

	// PROP_ON_FLOOR

	public static boolean isOnFloor(Entity entity) {
		// Comparing against Boolean.TRUE treats a missing value as false without unboxing null.
		return Boolean.TRUE.equals(entity.get(PROP_ON_FLOOR));
	}

	/**
	 * Only ever stores true; no method here clears the flag.
	 */
	public static void setOnFloor(Entity entity) {
		entity.put(PROP_ON_FLOOR, true);
	}

	// PROP_MOTION

	public static GbdMotion getMotion(Entity entity) {
		return entity.get(PROP_MOTION);
	}

	public static void setMotion(Entity entity, GbdMotion motion) {
		entity.put(PROP_MOTION, motion);
	}

	// PROP_GBD_VIS_HINT

	public static GbdVisHint getVisHint(Entity entity){
		return entity.get(PROP_GBD_VIS_HINT);
	}

	public static void setVisHint(Entity entity,GbdVisHint vh){
		entity.put(PROP_GBD_VIS_HINT, vh);
	}

	// PROP_GOBLIN_VISIBLE

	public static GoblinVisibleProperties getGoblinVis(Entity entity) {
		return entity.get(PROP_GOBLIN_VISIBLE);
	}

	public static void setGoblinVisibleProperties(Entity entity, GoblinVisibleProperties vgprops) {
		entity.put(PROP_GOBLIN_VISIBLE, vgprops);
	}

	// PROP_GOBLIN_UNSEEN

	public static GoblinUnseenProperties getGoblinUnseen(Entity entity) {
		return entity.get(PROP_GOBLIN_UNSEEN);
	}

	public static void setGoblinUnseenProperties(Entity entity, GoblinUnseenProperties ugprops) {
		entity.put(PROP_GOBLIN_UNSEEN, ugprops);
	}

	// PROP_GBD_ENTITY_TYPE

	public static GbdEntityType getGbdEntityType(Entity entity) {
		return entity.get(PROP_GBD_ENTITY_TYPE);
	}
	public static boolean isGoblin(final Entity e) {
		GbdEntityType type = getGbdEntityType(e);
		// An entity with no stored type yields null here and is therefore not a goblin.
		return type == GbdEntityType.GOBLIN;
	}

	public static boolean isStraw(final Entity e) {
		return getGbdEntityType(e) == GbdEntityType.STRAW;
	}

	public static boolean isConcealed(Entity entity) {
		// Null-safe and presence-based, like the ready flag; setConcealed keeps the same rule by
		// removing the key on false.
		return entity != null && entity.containsKey(PROP_CONCEALED);
	}

	public static void setConcealed(Entity entity, boolean concealed) {
		if (entity == null) {
			return;
		}
		if (concealed) {
			entity.put(PROP_CONCEALED, true);
		} else {
			entity.remove(PROP_CONCEALED);
		}
	}

	/**
	 * True while either burn turns are stored or the entity has turned to ash.
	 */
	public static boolean hasFireState(Entity entity) {
		return entity != null && (entity.containsKey(PROP_BURNING_TURNS) || entity.containsKey(PROP_ASH));
	}

	public static boolean isBurning(Entity entity) {
		// Any positive count counts as burning, even counts above 4 that match none of the stages
		// below; for example, 5 turns is burning but neither small, big nor consuming.
		return getBurnTurns(entity) >0;
	}

	/**
	 * Stages by remaining turns: 4 is small, 3 or 2 is big, 1 is consuming.
	 */
	public static boolean isSmallFire(Entity entity) {
		return getBurnTurns(entity) ==4;
	}

	public static boolean isConsumingFire(Entity entity) {
		return getBurnTurns(entity) ==1;
	}

	public static boolean isBigFire(Entity entity) {
		int turns = getBurnTurns(entity);
		return  turns ==3 || turns ==2;
	}

	/**
	 * A null entity and a missing key both read as 0, so the stage predicates are null-safe.
	 */
	public static int getBurnTurns(Entity entity) {
		if (entity == null) {
			return 0;
		}
		Integer turns = entity.get(PROP_BURNING_TURNS);
		return turns != null ? turns.intValue() : 0;
	}

	public static void setBurnTurns(Entity entity, int turns) {
		if (entity == null) {
			return;
		}
		// Zero or negative counts remove the key, so setBurnTurns(e, 0) makes both isBurning and
		// the burn part of hasFireState false.
		if (turns > 0) {
			entity.put(PROP_BURNING_TURNS, turns);
		} else {
			entity.remove(PROP_BURNING_TURNS);
		}
	}

	public static boolean isAsh(Entity entity) {
		return entity != null && entity.containsKey(PROP_ASH);
	}

	/**
	 * Same presence rule as the concealed flag: true stores the key, false removes it.
	 */
	public static void setAsh(Entity entity, boolean ash) {
		if (entity == null) {
			return;
		}
		if (ash) {
			entity.put(PROP_ASH, true);
		} else {
			entity.remove(PROP_ASH);
		}
	}


	/**
	 * The stored type is what isGoblin, isStraw and GbdEntityTypeFilter compare against.
	 */
	public static void setGbdEntityType(Entity entity, GbdEntityType type) {
		entity.put(PROP_GBD_ENTITY_TYPE, type);
	}
}
