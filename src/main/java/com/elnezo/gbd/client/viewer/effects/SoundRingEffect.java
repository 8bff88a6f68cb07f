package com.elnezo.gbd.client.viewer.effects;

import com.badlogic.gdx.scenes.scene2d.Actor;

/**
 * Tracks a sound ring actor until the given game time is reached; cancelling
 * removes the ring from the stage.
 */
public class SoundRingEffect implements CosmeticEffect {

    private final Actor ring;
    private final int endGameTime;

    private boolean pastEnd;

    public SoundRingEffect(Actor ring, int endGameTime) {
        this.ring = ring;
        this.endGameTime = endGameTime;
    }

    @Override
    public void start() {
    }

    @Override
    public void update(float realDeltaSec, Integer gameTime) {
        // Recomputed every update, so a null game time reads as not past the end.
        pastEnd = gameTime != null && gameTime >= endGameTime;
    }

    @Override
    public boolean isDone() {
        return pastEnd;
    }

    @Override
    public void cancel() {
        // Reaching the end time never removes the ring; only cancel does.
        ring.remove();
    }

    @Override
    public boolean isOneShot() {
        return true;
    }

    @Override
    public String toString() {
        return "soundRing:" + ring.getName();
    }
}
