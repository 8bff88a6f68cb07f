package com.elnezo.gbd.client.viewer.effects;

/**
 * A cosmetic effect that is managed by an EffectsDirector. The effect owns its
 * own timing and visual changes; the director only puts a cap on how many can
 * run concurrently, and may cancel effects when the engine state jumps around.
 */
public interface CosmeticEffect {
    /**
     * Called once when the director accepts the effect, before any update. An effect refused for
     * the budget is never started and never cancelled, so cancel may assume start has run.
     */
    void start();

    /**
     * Advance the effect.
     * @param realDeltaSec seconds elapsed in real time since the last tick
     * @param gameTime the interpolated game time, or null if none available
     */
    void update(float realDeltaSec, Integer gameTime);

    /**
     * @return true if the effect should be removed by the director
     */
    boolean isDone();

    /**
     * Restore any visual state this effect has changed. Called when the director
     * removes the effect, and by the director when the engine state jumps.
     */
    void cancel();

    /**
     * One-shot effects belong to a situation that cannot be resumed on, for
     * example an animation played by moving the game clock. They are cancelled
     * when the effects are cleared or a time jump is detected.
     */
    boolean isOneShot();
}
