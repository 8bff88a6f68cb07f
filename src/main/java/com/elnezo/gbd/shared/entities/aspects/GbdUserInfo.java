/*
 * Static accessors that keep a user's coins, handicap, shield pattern, symbol and two three-colour
 * sets as properties on an entity. getPlayerInfo reads the pattern, symbol and one colour set and
 * builds a GbdPlayerInfo from them, while cycleColor steps one colour forward and keeps the main
 * colours of the two sets apart. Only the handicap accessors accept a null entity.
 */
package com.elnezo.gbd.shared.entities.aspects;

import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.EntityKey;
import com.elnezo.gbd.shared.entities.aspects.PieceGbdShared.GbdColor;

public class GbdUserInfo {
    private static final EntityKey<Integer> PROP_COINS = EntityKey.of("GBD_COINS", Integer.class);
    private static final EntityKey<Integer> PROP_HANDICAP = EntityKey.of("GBD_HANDICAP", Integer.class);
    private static final EntityKey<GbdColor[]> PROP_PRIMARY_COLORS = EntityKey.of("GBD_PRM_CLR", GbdColor[].class);
    private static final EntityKey<GbdColor[]> PROP_SECONDARY_COLORS = EntityKey.of("GBD_SEC_CLR", GbdColor[].class);
    private static final EntityKey<GbdShieldSymbol> PROP_SYMBOL = EntityKey.of("GBD_SYM", GbdShieldSymbol.class);
    private static final EntityKey<GbdShieldPattern> PROP_PATTERN = EntityKey.of("GBD_PAT", GbdShieldPattern.class);

    /** index of the main color in a 3-color set */
    public static final int MAIN_COLOR = 2;

    public static int getHandicap(Entity entity) {
        // A null entity and a missing value both read as handicap 0.
        if (entity == null) return 0;
        Integer h = entity.get(PROP_HANDICAP);
        return h != null ? h : 0;
    } public static void setHandicap(Entity entity, int handicap) {
        // A null entity is ignored instead of failing.
        if(entity != null)
            entity.put(PROP_HANDICAP, handicap);
    }


    /**
     * Requires the chosen colour array to be set with at least three entries; usePrimary picks the
     * primary set, otherwise the secondary one.
     */
    public static GbdPlayerInfo getPlayerInfo(boolean usePrimary, Entity e) {
        GbdColor[] colorSet = usePrimary ? getPrimaryColors(e) : getSecondaryColors(e);
        return new GbdPlayerInfo(getPattern(e), colorSet[0], colorSet[1], colorSet[2], getSymbol(e));
    }

    /**
     * Returns the boxed Integer as stored, with no default, unlike getHandicap.
     */
    public static Integer getCoins(Entity entity) {
        return entity.get(PROP_COINS);
    }

    public static void setCoins(Entity entity, Integer coins) {
        entity.put(PROP_COINS, coins);
    }

    public static GbdShieldPattern getPattern(Entity entity) {
        return entity.get(PROP_PATTERN);
    }

    public static void setPattern(Entity entity, GbdShieldPattern pat) {
        entity.put(PROP_PATTERN, pat);
    }

    public static GbdShieldSymbol getSymbol(Entity entity) {
        return entity.get(PROP_SYMBOL);
    }

    public static void setSymbol(Entity entity, GbdShieldSymbol sym) {
        entity.put(PROP_SYMBOL, sym);
    }

    public static GbdColor[] getPrimaryColors(Entity entity) {
        return entity.get(PROP_PRIMARY_COLORS);
    }

    public static void setPrimaryColors(Entity entity, GbdColor[] colors) {
        entity.put(PROP_PRIMARY_COLORS, colors);
    }

    public static GbdColor[] getSecondaryColors(Entity entity) {
        return entity.get(PROP_SECONDARY_COLORS);
    }

    public static void setSecondaryColors(Entity entity, GbdColor[] colors) {
        entity.put(PROP_SECONDARY_COLORS, colors);
    }

    public static GbdColor getMainColor(GbdColor[] colorSet) {
        return colorSet[MAIN_COLOR];
    }


    // primary and secondary main colors differ
    public static boolean hasDistinctMainColors(Entity entity) {
        // Enum constants are singletons, so != compares the two main colours by identity.
        return getMainColor(getPrimaryColors(entity)) != getMainColor(getSecondaryColors(entity));
    }


    /**
     * Example with colours A, B, C in declaration order: main index 2 holds A and the other set's
     * main is B, so the loop tries B, skips it as taken, and stores C; other indexes take the next
     * colour with no skip, wrapping from the last back to the first.
     */
    public static void cycleColor(Entity entity, boolean primary, int index) {
        GbdColor[] colors = primary ? getPrimaryColors(entity) : getSecondaryColors(entity);
        GbdColor otherMain = getMainColor(primary ? getSecondaryColors(entity) : getPrimaryColors(entity));
        GbdColor[] all = GbdColor.values();
        GbdColor next = colors[index];
        do {
            next = all[(next.ordinal() + 1) % all.length];
        } while(index == MAIN_COLOR && next == otherMain);     // keep main color distinct from the opposing main colour
        // The array is changed in place and then stored again, so the entity ends up holding the
        // updated set.
        colors[index] = next;
        if(primary)
            setPrimaryColors(entity, colors);
        else
            setSecondaryColors(entity, colors);
    }
}
