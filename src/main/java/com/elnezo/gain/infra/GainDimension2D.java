/*
 * Immutable double-precision width and height; scale returns a new instance with both sides
 * multiplied by one factor, e.g. 4x2 scaled by 0.5 gives 2.0x1.0.
 */
package com.elnezo.gain.infra;

import java.io.Serializable;

public class GainDimension2D implements Serializable {
	private static final long serialVersionUID = 1L;

	private final double width;
	private final double height;

	public GainDimension2D(double width, double height) {
		this.width = width;
		this.height = height;
	}

	public double getWidth() {
		return width;
	}

	public double getHeight() {
		return height;
	}

	public GainDimension2D scale(double factor) {
		return new GainDimension2D(width * factor, height * factor);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		GainDimension2D that = (GainDimension2D) o;
		// Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==,
		// which keeps equals consistent with Double.hashCode.
		return Double.compare(width, that.width) == 0 && Double.compare(height, that.height) == 0;
	}

	@Override
	public int hashCode() {
		return 31 * Double.hashCode(width) + Double.hashCode(height);
	}

	@Override
	public String toString() {
		return width + "x" + height;
	}
}
