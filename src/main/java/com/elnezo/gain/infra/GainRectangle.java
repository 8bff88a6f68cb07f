/*
 * Immutable integer rectangle, held as its x, y corner plus width and height; the static parser
 * builds one from four integers in text, and equality compares all four fields.
 */
package com.elnezo.gain.infra;

import java.io.Serializable;

public class GainRectangle implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int x;
	private final int y;
	private final int width;
	private final int height;

	public GainRectangle(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	/**
	 * parses a location and a dimension, the four integers x, y, width, height in this order,
	 * with any separators between them, e.g. "10,20,300,200" or "10,20:300x200"
	 */
	public static GainRectangle locAndDimStrToRect(String locAndDim) {
		// Splitting on runs of anything except digits and minus signs keeps the numbers, e.g.
		// "10,20:300x200" gives 10, 20, 300, 200.
		String[] parts = locAndDim.trim().split("[^0-9-]+");
		// Text opening with a separator, such as "(10,20,300,200)", yields an empty first element,
		// which is skipped; split drops trailing empties itself.
		int first = (parts.length > 0 && parts[0].isEmpty()) ? 1 : 0;
		// Any count other than four throws; a minus in the middle of a number passes the split and
		// fails in parseInt.
		if (parts.length - first != 4) {
			throw new IllegalArgumentException("expected x,y,width,height but got: " + locAndDim);
		}
		return new GainRectangle(
				Integer.parseInt(parts[first]),
				Integer.parseInt(parts[first + 1]),
				Integer.parseInt(parts[first + 2]),
				Integer.parseInt(parts[first + 3]));
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		GainRectangle that = (GainRectangle) o;
		return x == that.x && y == that.y && width == that.width && height == that.height;
	}

	@Override
	public int hashCode() {
		return ((31 * x + y) * 31 + width) * 31 + height;
	}

	@Override
	public String toString() {
		return "GainRectangle{" + x + "," + y + " " + width + "x" + height + "}";
	}
}
