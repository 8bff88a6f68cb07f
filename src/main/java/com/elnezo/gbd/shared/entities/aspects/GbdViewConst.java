/*
 * Static accessors for match-wide view properties on an entity: per-player shield info, the goal,
 * the scenario parameters and per-player switch colour strings such as SWITCH_GREEN and
 * SWITCH_RED. Each property lives under its own key, so a setter replaces the whole value.
 */
package com.elnezo.gbd.shared.entities.aspects;

import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.EntityKey;
import com.elnezo.gbd.shared.GbdGoal;
import com.elnezo.hexgain.shared.entities.aspects.ViewConst;

import java.util.Map;

public class GbdViewConst extends ViewConst {

    /**
     * Keys for the two maps are built from the raw Map class, so their element types are not
     * checked when values are stored or read.
     */
    private static final EntityKey<Map<String, GbdPlayerInfo>> PROP_PLAYERCOLORS = EntityKey.of("PLR_CLR", Map.class);
    private static final EntityKey<GbdGoal> PROP_GBD_GOAL = EntityKey.of("GBD_GOAL", GbdGoal.class);
    private static final EntityKey<GbdScenarioParams> PROP_GBD_SCENARIO_PARAMS = EntityKey.of("GBD_SCNPRMS", GbdScenarioParams.class);
    private static final EntityKey<Map<String, String>> PROP_SWITCH_COLORS = EntityKey.of("SW_CLR", Map.class);

    /**
     * switch-state colour values, stored one per player in the switch colour map.
     */
    public static final String SWITCH_GREEN = "green";
    public static final String SWITCH_RED = "red";

    /**
     * Returns the whole map stored by setPlayersInfo, keyed by player.
     */
    public static Map<String, GbdPlayerInfo> getPlayerInfo(Entity entity) {
        return entity.get(PROP_PLAYERCOLORS);
    }

    public static void setPlayersInfo(Entity entity, Map<String, GbdPlayerInfo> playersInfo) {
        entity.put(PROP_PLAYERCOLORS, playersInfo);
    }


    public static GbdGoal getGoal(Entity entity) {
        return entity.get(PROP_GBD_GOAL);
    }

    public static void setGoal(Entity entity, GbdGoal goal) {
        entity.put(PROP_GBD_GOAL, goal);
    }

    /** Per-player switch-colour map. */
    public static void setSwitchColors(Entity entity, Map<String, String> switchColors) {
        entity.put(PROP_SWITCH_COLORS, switchColors);
    }

    /** The player's switch-state colour; throws if none is set. */
    public static String getSwitchColor(Entity entity, String player) {
        Map<String, String> colors = entity.get(PROP_SWITCH_COLORS);
        // A missing map and a missing entry both end in the exception, whose message shows the
        // map, or null, to trace which player lacks a colour.
        String color = colors == null ? null : colors.get(player);
        if (color == null)
            throw new IllegalStateException("no switch colour for player " + player + " in " + colors);
        return color;
    }

    /** Scenario parameters of the match. */
    public static GbdScenarioParams getGbdScenarioParams(Entity entity) {
        return entity.get(PROP_GBD_SCENARIO_PARAMS);
    }

    public static void setGbdScenarioParams(Entity entity, GbdScenarioParams params) {
        entity.put(PROP_GBD_SCENARIO_PARAMS, params);
    }
}
