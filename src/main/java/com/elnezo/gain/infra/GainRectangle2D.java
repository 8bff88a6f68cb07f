/*
 * Immutable double-precision rectangle made of x, y, width and height, built either from four
 * numbers or from a GainPoint position and a GainDimension2D size; getDimensions returns the size
 * as a new GainDimension2D.
 */
package com.elnezo.gain.infra;

import java.io.Serializable;

public class GainRectangle2D implements Serializable {
	private static final long serialVersionUID = 1L;

	private final double x;
	private final double y;
	private final double width;
	private final double height;

	public GainRectangle2D(double x, double y, double width, double height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public GainRectangle2D(GainPoint pos, GainDimension2D dim) {
		// A null pos or dim throws NullPointerException here.
		this(pos.getX(), pos.getY(), dim.getWidth(), dim.getHeight());
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getWidth() {
		return width;
	}

	public double getHeight() {
		return height;
	}

	public GainDimension2D getDimensions() {
		return new GainDimension2D(width, height);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		GainRectangle2D that = (GainRectangle2D) o;
		// Fields are compared with Double.compare so that NaN matches NaN, in line with the
		// Double.hashCode values used by hashCode.
		return Double.compare(x, that.x) == 0 && Double.compare(y, that.y) == 0
				&& Double.compare(width, that.width) == 0 && Double.compare(height, that.height) == 0;
	}

	@Override
	public int hashCode() {
		// Folds the four Double.hashCode values in field order, multiplying by 31 at each step.
		int result = Double.hashCode(x);
		result = 31 * result + Double.hashCode(y);
		result = 31 * result + Double.hashCode(width);
		return 31 * result + Double.hashCode(height);
	}

	@Override
	public String toString() {
		return "GainRectangle2D{" + x + "," + y + " " + width + "x" + height + "}";
	}
}
