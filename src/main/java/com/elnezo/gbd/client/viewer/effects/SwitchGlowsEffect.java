package com.elnezo.gbd.client.viewer.effects;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Group;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Keeps one {@link SwitchGlow} pair (floor and bulb) per visible switch.
 *
 * <p>Each frame the effect asks its {@link Sources} for the visible switches
 * and reconciles: pairs are created on first sight, reused while the switch
 * is reported, and removed as soon as it is not. Looks are pushed every
 * frame.</p>
 */
public class SwitchGlowsEffect implements CosmeticEffect {

    /** Reports each visible switch to the sink: id, lit state, layer, foot and lens positions, cell width, colors. */
    public interface Sources {

        void collect(Sink sink);
    }

    public interface Sink {

        void put(int switchId, boolean lit, Group layer, float footX, float footY, float lensX, float lensY, float cellWidth, Color teamMain, Color teamBadge);
    }

    private final Sources sources;
    private final SwitchGlow.Look look;
    private final SwitchGlow.Look litLook;
    private final int floorRank;
    private final int bulbRank;
    /**
     * Keyed by switch id; index 0 is the floor part and index 1 is the bulb part.
     */
    private final Map<Integer, SwitchGlow[]> glows = new HashMap<>();
    private final Set<Integer> seen = new HashSet<>();
    /**
     * Bound once, so collect gets the same sink every frame.
     */
    private final Sink sink = this::place;

    private float deltaSec; // Latest real-time delta, forwarded to the glows' flicker driver.

    public SwitchGlowsEffect(Sources sources, SwitchGlow.Look look, SwitchGlow.Look litLook, int floorRank, int bulbRank) {
        this.sources = sources;
        this.look = look;
        this.litLook = litLook;
        this.floorRank = floorRank;
        this.bulbRank = bulbRank;
    }

    @Override
    public void start() {
        // Reconcile-driven: glows are created by the first update.
    }

    @Override
    public void update(float realDeltaSec, Integer gameTime) {
        // Stored before collect because place forwards it to each glow.
        deltaSec = realDeltaSec;
        // Only ids reported during this collect keep their glows.
        seen.clear();
        sources.collect(sink);
        // Switches not reported this frame lose their glows.
        Iterator<Map.Entry<Integer, SwitchGlow[]>> it = glows.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, SwitchGlow[]> e = it.next();
            if (!seen.contains(e.getKey())) {
                for (SwitchGlow g : e.getValue()) {
                    g.remove();
                }
                it.remove();
            }
        }
    }

    private void place(int switchId, boolean lit, Group layer, float footX, float footY, float lensX, float lensY, float cellWidth, Color teamMain, Color teamBadge) {
        // An id reported twice in one frame is placed and advanced twice, so its flicker runs at
        // double speed.
        seen.add(switchId);
        SwitchGlow[] parts = glows.get(switchId);
        if (parts == null) {
            parts = new SwitchGlow[]{
                    new SwitchGlow(SwitchGlow.Part.FLOOR, floorRank, switchId),
                    new SwitchGlow(SwitchGlow.Part.BULB, bulbRank, switchId)};
            glows.put(switchId, parts);
        }
        for (SwitchGlow g : parts) {
            // Adding to another group moves the actor out of its old parent.
            if (g.getParent() != layer) {
                // New glow, or the switch moved to another layer.
                layer.addActor(g);
            }
            // The look is picked every frame, so a change in the lit state shows at once.
            g.place(lit ? litLook : look, footX, footY, lensX, lensY, cellWidth, teamMain, teamBadge);
            g.advance(deltaSec);
        }
    }

    /** Current number of live switch glows. */
    public int getGlowCount() {
        return glows.size();
    }

    @Override
    public boolean isDone() {
        // Never finishes by itself; glows go away only when unreported or on cancel.
        return false;
    }

    @Override
    public void cancel() {
        // After cancel, a later update recreates glows for any switches that are reported.
        for (SwitchGlow[] parts : glows.values()) {
            for (SwitchGlow g : parts) {
                g.remove();
            }
        }
        glows.clear();
    }

    @Override
    public boolean isOneShot() {
        return false;
    }

    @Override
    public String toString() {
        return "switchGlows:" + glows.size();
    }
}
