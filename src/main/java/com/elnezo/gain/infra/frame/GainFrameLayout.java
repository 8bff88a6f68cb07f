package com.elnezo.gain.infra.frame;

import com.elnezo.gain.infra.GainPoint;
import com.elnezo.gain.infra.GainRectangle2D;
import com.elnezo.gain.infra.GainRuntimeException;

/**
 * The command frame resolved against one concrete screen size: the content
 * rectangle, the bands, their corner bulges and the parallax offset.
 *
 * Immutable; produced by {@link GainFrameSpec#resolve}.
 */
public final class GainFrameLayout {

    private final double width;
    private final double height;
    /** Rest thickness per edge, already including the parallax shift. */
    private final double[] rest;
    /** Parallax shift per edge. */
    private final double[] shift;
    /** Reach of the bulge per corner, already scaled to pixels. */
    private final double[] reach;
    private final GainFrameSpec.CornerShape[] shape;

    private final double shiftX;
    private final double shiftY;
    private final double factor;

    private final GainRectangle2D content;

    /**
     * The arrays are kept as given. resolve passes freshly built ones, and nothing here writes to
     * them.
     */
    GainFrameLayout(double width, double height, double[] rest, double[] shift, double[] reach,
                    GainFrameSpec.CornerShape[] shape, double shiftX, double shiftY, double factor) {
        this.width = width;
        this.height = height;
        this.rest = rest;
        this.shift = shift;
        this.reach = reach;
        this.shape = shape;
        this.shiftX = shiftX;
        this.shiftY = shiftY;
        this.factor = factor;

        // The content inset is rest plus shift, so a band pushed its full parallax shift inward
        // still stays off the content. With rest 120 and shift 20, the content starts at 140.
        final double left = safeInset(GainEdge.LEFT);
        final double bottom = safeInset(GainEdge.BOTTOM);
        final double contentW = width - left - safeInset(GainEdge.RIGHT);
        final double contentH = height - bottom - safeInset(GainEdge.TOP);

        if (contentW <= 0 || contentH <= 0) {
            throw new GainRuntimeException("frame on " + width + "x" + height + ": the bands leave no content ("
                    + contentW + "x" + contentH + ")");
        }
        content = new GainRectangle2D(left, bottom, contentW, contentH);

        for (GainCorner c : GainCorner.values()) {
            // A reach equal to the shorter content side is rejected too, not only a larger one.
            if (reach[c.ordinal()] >= Math.min(contentW, contentH)) {
                throw new GainRuntimeException("frame on " + width + "x" + height + ": corner " + c + " reach "
                        + reach[c.ordinal()] + "px cuts the content (" + contentW + "x" + contentH + ") in full");
            }
        }
    }

    private double safeInset(GainEdge e) {
        return rest[e.ordinal()] + shift[e.ordinal()];
    }

    /** The rectangle the app's scene is clipped to. Sized from the safe insets (rest plus parallax shift). */
    public GainRectangle2D getContent() {
        return content;
    }

    /**
     * The screen region a band occupies, growing from the edge inward. The
     * thickness is the rest thickness; the bulge near a corner is implicit in
     * the corner reach and is part of {@link #insetAt}.
     */
    public GainRectangle2D getBand(GainEdge e) {
        // Y grows upward: the bottom band starts at y 0 and the top band ends at the screen
        // height.
        final double t = rest[e.ordinal()];
        switch (e) {
            case BOTTOM:
                return new GainRectangle2D(0, 0, width, t);
            case TOP:
                return new GainRectangle2D(0, height - t, width, t);
            case LEFT:
                return new GainRectangle2D(0, 0, t, height);
            // Only RIGHT reaches here.
            default:
                return new GainRectangle2D(width - t, 0, t, height);
        }
    }

    /** The resting thickness of a band, in pixels -- used to draw it in the right place. */
    public double getBandThickness(GainEdge e) {
        return rest[e.ordinal()];
    }

    /**
     * The range a band's thickness spans with the parallax, as
     * {@code { restThickness - shift, restThickness + shift }}.
     */
    public double[] getBandRange(GainEdge e) {
        final int i = e.ordinal();
        return new double[]{rest[i] - shift[i], rest[i] + shift[i]};
    }

    /** The resolved reach of a corner's bulge, in pixels. */
    public double getCornerReach(GainCorner c) {
        return reach[c.ordinal()];
    }

    /**
     * How deep into the given edge the band reaches at position {@code along},
     * where {@code along} is measured from the left or bottom end of the edge.
     * This is the rest inset plus the largest corner bulge at that position.
     */
    public double insetAt(GainEdge e, double along) {
        double bulge = 0;
        for (GainCorner c : GainCorner.values()) {
            GainEdge perp;
            if (c.getTopOrBottom() == e) {
                perp = c.getLeftOrRight();
            } else if (c.getLeftOrRight() == e) {
                perp = c.getTopOrBottom();
            } else {
                continue;
            }
            // d is measured from the inner side of the perpendicular band and floored at 0, so
            // alongside that band the bulge is the full reach. With left rest 100, a round reach
            // of 50 and along 120, d is 20 and the bulge is about 45.8; a chamfer gives 30.
            final double d = isLowSide(perp) ? along - rest[perp.ordinal()]
                    : lengthAlong(e) - rest[perp.ordinal()] - along;
            // Where both corners of the edge reach this position, the deeper bulge wins.
            bulge = Math.max(bulge, bulgeAt(c, Math.max(0, d)));
        }
        return rest[e.ordinal()] + bulge;
    }

    /** True when the rectangle sits entirely inside the content, clear of the bands. */
    public boolean isInContent(GainRectangle2D r) {
        if (r.getX() < content.getX() || r.getY() < content.getY()
                || r.getX() + r.getWidth() > content.getX() + content.getWidth()
                || r.getY() + r.getHeight() > content.getY() + content.getHeight()) {
            return false;
        }
        // Testing only the rectangle's corner nearest each content corner suffices, because every
        // other point of the rectangle lies farther from that content corner on both axes.
        for (GainCorner c : GainCorner.values()) {
            final double cr = reach[c.ordinal()];
            if (cr <= 0) {
                continue;
            }
            final boolean left = (c.getLeftOrRight() == GainEdge.LEFT);
            final boolean bottom = (c.getTopOrBottom() == GainEdge.BOTTOM);
            final double dx = left ? (r.getX() - content.getX())
                    : (content.getX() + content.getWidth() - (r.getX() + r.getWidth()));
            final double dy = bottom ? (r.getY() - content.getY())
                    : (content.getY() + content.getHeight() - (r.getY() + r.getHeight()));
            final boolean clear;
            if (shape[c.ordinal()] == GainFrameSpec.CornerShape.ROUND) {
                // Touching the cut counts as clear.
                clear = !(dx * dx + dy * dy < cr * cr);
            } else {
                clear = !(dx + dy < cr);
            }
            if (!clear) {
                return false;
            }
        }
        return true;
    }

    /**
     * The parallax offset for a camera offset of {@code cameraDx} /
     * {@code cameraDy}: scaled by the parallax factor and clamped to the
     * declared shift on each axis, in pixels.
     */
    public GainPoint frameOffset(double cameraDx, double cameraDy) {
        // With factor 0.5, camera dx 100 and shiftX 20, the scaled offset of 50 is clamped to 20;
        // dx -100 gives -20.
        return new GainPoint(clamp(cameraDx * factor, shiftX), clamp(cameraDy * factor, shiftY));
    }

    /**
     * Inset contributed by corner {@code c} alone, at a distance {@code d} from
     * the corner along the edge. Zero outside the reach.
     */
    private double bulgeAt(GainCorner c, double d) {
        final double r = reach[c.ordinal()];
        // This also covers a zero reach: d is never negative here, so square corners add nothing.
        if (d >= r) {
            return 0;
        }
        if (shape[c.ordinal()] == GainFrameSpec.CornerShape.ROUND) {
            return Math.sqrt(r * r - d * d);
        }
        return r - d;
    }

    /**
     * limit is never negative, since the spec rejects negative parallax shifts.
     */
    private static double clamp(double v, double limit) {
        return Math.max(-limit, Math.min(limit, v));
    }

    private double lengthAlong(GainEdge e) {
        return e.isLeftOrRight() ? height : width;
    }

    private static boolean isLowSide(GainEdge e) {
        return e == GainEdge.LEFT || e == GainEdge.BOTTOM;
    }
}
