package com.elnezo.gain.infra.frame;

/**
 * A named corner of the screen. A corner sits at the intersection of exactly
 * one horizontal and one vertical edge.
 */
public enum GainCorner {
    /**
     * Declaration order fixes ordinal(), which indexes the per-corner reach and shape arrays in
     * the spec and the layout. Reordering the constants shuffles those entries.
     */
    TOP_LEFT(GainEdge.TOP, GainEdge.LEFT),
    TOP_RIGHT(GainEdge.TOP, GainEdge.RIGHT),
    BOTTOM_LEFT(GainEdge.BOTTOM, GainEdge.LEFT),
    BOTTOM_RIGHT(GainEdge.BOTTOM, GainEdge.RIGHT);

    private final GainEdge topOrBottom;
    private final GainEdge leftOrRight;

    GainCorner(GainEdge topOrBottom, GainEdge leftOrRight) {
        this.topOrBottom = topOrBottom;
        this.leftOrRight = leftOrRight;
    }

    /** The horizontal edge this corner belongs to. */
    public GainEdge getTopOrBottom() {
        return topOrBottom;
    }

    /** The vertical edge this corner belongs to. */
    public GainEdge getLeftOrRight() {
        return leftOrRight;
    }
}
