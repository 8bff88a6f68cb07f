/*
 * Keeps a per-player command counter map on an entity and exposes zone tag names. The map is set
 * whole, then decremented per player by subtractCommandTracker and read by
 * getCommandTrackerForPlayer.
 */
package com.elnezo.gbd.shared.entities.aspects;

import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.EntityKey;

import java.util.Map;

public class GbdViewVar {
    // VAR_GBD
    private static final EntityKey<Map<String, Integer>> PROP_CMD_TRACKERS = EntityKey.of("VAR_GBD_CMD", Map.class);

    /**
     * Tags: "NOGO_ZONE" marks a zone goblins must not enter;
     * "REINFORCEMENT_ZONE" marks a reinforcement zone.
     */
    public static final String TAG_NOGO_ZONE = "NOGO_ZONE";
    public static final String TAG_REINFORCEMENT_ZONE = "REINFORCEMENT_ZONE";

    private static Map<String, Integer> getCommandTrackers(Entity entity) {
        return entity.get(PROP_CMD_TRACKERS);
    }

    public static void setCommandTrackers(Entity entity, Map<String, Integer> cmdTrackers) {
        entity.put(PROP_CMD_TRACKERS, cmdTrackers);
    }

    /**
     * Needs the map set and the player present; there is no lower bound, e.g. 1 minus 2 stores and
     * returns -1.
     */
    public static int subtractCommandTracker(Entity entity, String player, int amount) {
        Map<String, Integer> m = getCommandTrackers(entity);
        int newVal = m.get(player) - amount;
        m.put(player, newVal);
        return newVal;
    }
    public static int getCommandTrackerForPlayer(Entity entity, String player) {
        Map<String, Integer> m = getCommandTrackers(entity);
        // Reads as 0 when the map is unset or lacks the player.
        if(m != null && m.containsKey(player))
            return m.get(player);
        return 0;
    }
}
