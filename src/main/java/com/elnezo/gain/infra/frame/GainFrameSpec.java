package com.elnezo.gain.infra.frame;

import com.elnezo.gain.infra.GainDimension;
import com.elnezo.gain.infra.GainRuntimeException;

/**
 * Declarative description of the command frame: how deep each edge's band is
 * allowed to be, how each corner is cut, an optional content aspect, and how
 * far the frame follows the camera.
 *
 * Edge depths are fractions of the screen dimension across that edge; corner
 * reaches and parallax shifts are fractions of the screen's short side.
 *
 * Immutable-style builder: every method returns a new spec.
 */
public final class GainFrameSpec {

    /** How a corner's bulge is cut. */
    public enum CornerShape {
        /** Quarter circle. */
        ROUND,
        /** 45-degree cut. */
        CHAMFER
    }

    /**
     * Sized from the enums, so the arrays follow the GainEdge and GainCorner ordinals.
     */
    private static final int EDGES = GainEdge.values().length;
    private static final int CORNERS = GainCorner.values().length;

    private final double[] edgeMin;
    private final double[] edgeMax;

    private final double[] cornerReach;
    private final CornerShape[] cornerShape;

    private final double contentAspect;

    private final double parallaxX;
    private final double parallaxY;
    private final double parallaxFactor;

    /**
     * Defaults: every band spans 0 to the full dimension, corners have zero reach with shape
     * ROUND, no content aspect (0) and no parallax.
     */
    public GainFrameSpec() {
        this.edgeMin = new double[EDGES];
        this.edgeMax = new double[EDGES];
        for (int i = 0; i < EDGES; i++) {
            edgeMax[i] = 1;
        }
        this.cornerReach = new double[CORNERS];
        this.cornerShape = new CornerShape[CORNERS];
        for (int i = 0; i < CORNERS; i++) {
            cornerShape[i] = CornerShape.ROUND;
        }
        this.contentAspect = 0;
        this.parallaxX = 0;
        this.parallaxY = 0;
        this.parallaxFactor = 0;
    }

    /**
     * Arrays a builder method leaves unchanged are shared with the spec it came from. Each method
     * clones before writing, so no array may be changed in place.
     */
    private GainFrameSpec(double[] edgeMin, double[] edgeMax, double[] cornerReach, CornerShape[] cornerShape,
                          double contentAspect, double parallaxX, double parallaxY, double parallaxFactor) {
        this.edgeMin = edgeMin;
        this.edgeMax = edgeMax;
        this.cornerReach = cornerReach;
        this.cornerShape = cornerShape;
        this.contentAspect = contentAspect;
        this.parallaxX = parallaxX;
        this.parallaxY = parallaxY;
        this.parallaxFactor = parallaxFactor;
    }

    /** Declare one edge's band range, as fractions of the screen dimension across that edge. */
    public GainFrameSpec edge(GainEdge e, double min, double max) {
        requireNonNegative("edge " + e + " min", min);
        requireNonNegative("edge " + e + " max", max);
        // min equal to max is allowed and pins the band to one thickness. NaN and infinity were
        // already rejected above.
        if (min > max) {
            throw new GainRuntimeException("frame spec: edge " + e + " min " + min + " > max " + max);
        }
        final double[] newMin = edgeMin.clone();
        final double[] newMax = edgeMax.clone();
        newMin[e.ordinal()] = min;
        newMax[e.ordinal()] = max;
        return new GainFrameSpec(newMin, newMax, cornerReach, cornerShape, contentAspect, parallaxX, parallaxY, parallaxFactor);
    }

    /** Shape one corner. A zero reach keeps the corner square. */
    public GainFrameSpec corner(GainCorner c, double reach, CornerShape shape) {
        requireNonNegative("corner " + c + " reach", reach);
        if (shape == null) {
            throw new GainRuntimeException("frame spec: corner " + c + " has no shape");
        }
        final double[] newReach = cornerReach.clone();
        final CornerShape[] newShape = cornerShape.clone();
        newReach[c.ordinal()] = reach;
        newShape[c.ordinal()] = shape;
        return new GainFrameSpec(edgeMin, edgeMax, newReach, newShape, contentAspect, parallaxX, parallaxY, parallaxFactor);
    }

    /**
     * Require the content area to fit an aspect (width / height), by growing
     * the two bands of the dominant axis symmetrically, as far as their caps allow.
     */
    public GainFrameSpec contentAspect(double widthToHeight) {
        // The negated test also rejects NaN, which fails every comparison.
        if (!(widthToHeight > 0) || Double.isInfinite(widthToHeight)) {
            throw new GainRuntimeException("frame spec: content aspect must be a positive number: " + widthToHeight);
        }
        return new GainFrameSpec(edgeMin, edgeMax, cornerReach, cornerShape, widthToHeight, parallaxX, parallaxY, parallaxFactor);
    }

    /**
     * Let the bands follow the camera.
     *
     * @param maxShiftX   largest horizontal drift, in short-side fractions
     * @param maxShiftY   largest vertical drift, in short-side fractions
     * @param factor      multiplier applied to the camera offset
     */
    public GainFrameSpec parallax(double maxShiftX, double maxShiftY, double factor) {
        requireNonNegative("parallax x", maxShiftX);
        requireNonNegative("parallax y", maxShiftY);
        requireNonNegative("parallax factor", factor);
        return new GainFrameSpec(edgeMin, edgeMax, cornerReach, cornerShape, contentAspect, maxShiftX, maxShiftY, factor);
    }

    /**
     * Resolve the spec against a concrete screen size. The result is immutable
     * and small; re-resolve whenever the surface changes size.
     *
     * @throws GainRuntimeException when the screen size is not positive, when a
     *         band's min plus parallax exceeds its max minus parallax, when the
     *         rest bands leave no content, or when a corner's reach cuts the
     *         content into nothing
     */
    public GainFrameLayout resolve(GainDimension screen) {
        final double w = screen.getWidth();
        final double h = screen.getHeight();
        if (w <= 0 || h <= 0) {
            throw new GainRuntimeException("frame spec: bad screen size " + w + "x" + h);
        }
        final double shortSide = Math.min(w, h);

        final double shiftX = parallaxX * shortSide;
        final double shiftY = parallaxY * shortSide;

        final double[] rest = new double[EDGES];
        final double[] cap = new double[EDGES];
        final double[] shift = new double[EDGES];
        for (GainEdge e : GainEdge.values()) {
            final int i = e.ordinal();
            final double perpendicular = e.isLeftOrRight() ? w : h;
            // Each band adds its axis' parallax shift to its rest thickness and
            // takes it off its cap.
            shift[i] = e.isLeftOrRight() ? shiftX : shiftY;
            // On 1920x1080, a left min of 0.05 gives 96px. With parallaxX 0.01 (10.8px) the rest
            // is 106.8, and a max of 0.2 caps the band at 384 - 10.8 = 373.2.
            rest[i] = edgeMin[i] * perpendicular + shift[i];
            cap[i] = edgeMax[i] * perpendicular - shift[i];
            // Passing this check keeps cap minus rest non-negative, which grow relies on so that
            // its grants are never negative.
            if (rest[i] > cap[i]) {
                throw new GainRuntimeException("frame spec on " + w + "x" + h + ": edge " + e
                        + " min + parallax " + rest[i] + "px > max - parallax " + cap[i] + "px");
            }
        }

        // Zero means no aspect was set.
        if (contentAspect > 0) {
            final double contentW = w - safeInset(rest, shift, GainEdge.LEFT) - safeInset(rest, shift, GainEdge.RIGHT);
            final double contentH = h - safeInset(rest, shift, GainEdge.TOP) - safeInset(rest, shift, GainEdge.BOTTOM);
            // The content is too wide for the aspect: take the slack with the
            // left and right bands. Otherwise with the top and bottom ones.
            if (contentW > 0 && contentH > 0) {
                if (contentW / contentH > contentAspect) {
                    // For content 1600x900 at aspect 4/3, the fitting width is 1200, so each side
                    // band is asked for 200.
                    final double want = (contentW - contentH * contentAspect) / 2;
                    // Only the dominant axis grows; the other is never shrunk. Growing rest moves
                    // the safe inset by the same amount, since shift stays fixed.
                    grow(rest, cap, want, GainEdge.LEFT, GainEdge.RIGHT);
                } else {
                    final double want = (contentH - contentW / contentAspect) / 2;
                    grow(rest, cap, want, GainEdge.TOP, GainEdge.BOTTOM);
                }
            }
        }

        final double[] reach = new double[CORNERS];
        for (int i = 0; i < CORNERS; i++) {
            reach[i] = cornerReach[i] * shortSide;
        }

        // The layout gets its own copy of the shapes.
        return new GainFrameLayout(w, h, rest, shift, reach, cornerShape.clone(), shiftX, shiftY, parallaxFactor);
    }

    private static double safeInset(double[] rest, double[] shift, GainEdge e) {
        return rest[e.ordinal()] + shift[e.ordinal()];
    }

    /**
     * Grow each of two opposite bands by {@code each}, but only as far as its
     * cap allows.
     */
    private static void grow(double[] rest, double[] cap, double each, GainEdge a, GainEdge b) {
        final int ia = a.ordinal();
        final int ib = b.ordinal();
        // Each side is capped on its own, so a capped band leaves the content short of the aspect,
        // and the two sides may end up unequal.
        final double grantA = Math.min(each, cap[ia] - rest[ia]);
        final double grantB = Math.min(each, cap[ib] - rest[ib]);
        rest[ia] += grantA;
        rest[ib] += grantB;
    }

    private static void requireNonNegative(String what, double value) {
        // !(value >= 0) also rejects NaN.
        if (!(value >= 0) || Double.isInfinite(value)) {
            throw new GainRuntimeException("frame spec: " + what + " must be a non-negative number: " + value);
        }
    }
}
