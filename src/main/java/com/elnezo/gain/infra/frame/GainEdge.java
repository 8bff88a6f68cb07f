package com.elnezo.gain.infra.frame;

/**
 * One side of the screen. The command bands hang off the edges; the corners
 * decide where they bulge inward.
 */
public enum GainEdge {
    /**
     * The ordinal indexes every per-edge array, so declaration order matters.
     */
    TOP,
    BOTTOM,
    LEFT,
    RIGHT;

    /** Left and right run along the height of the screen; top and bottom along its width. */
    public boolean isLeftOrRight() {
        return this == LEFT || this == RIGHT;
    }
}
