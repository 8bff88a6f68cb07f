package com.elnezo.gain.infra;

import java.io.Serializable;

public class GainPoint implements Serializable {
	private static final long serialVersionUID = 1L;

	private final double x;
	private final double y;

	public GainPoint(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	/**
	 * Adds the offset; translate(p.reverse()) undoes translate(p).
	 */
	public GainPoint translate(GainPoint by) {
		return new GainPoint(x + by.x, y + by.y);
	}

	public GainPoint reverse() {
		return new GainPoint(-x, -y);
	}

	/** the point at pct of the way from this point (pct 0) to other (pct 1) */
	public GainPoint getInerpolatedPointWith(GainPoint other, float pct) {
		return new GainPoint(x + (other.x - x) * pct, y + (other.y - y) * pct);
	}

	/** signed angle in radians of the direction from this point to other */
	public float angleTo(GainPoint other) {
		// atan2 takes y first and returns -pi to pi; e.g. from (0,0) to (0,1) gives pi/2.
		return (float) Math.atan2(other.y - y, other.x - x);
	}

	public double distanceTo(GainPoint other) {
		return Math.hypot(other.x - x, other.y - y);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		GainPoint that = (GainPoint) o;
		// Double.compare makes NaN coordinates equal and 0.0 differ from -0.0, consistent with
		// hashCode.
		return Double.compare(x, that.x) == 0 && Double.compare(y, that.y) == 0;
	}

	@Override
	public int hashCode() {
		return 31 * Double.hashCode(x) + Double.hashCode(y);
	}

	@Override
	public String toString() {
		return "(" + x + "," + y + ")";
	}
}
