/*
 * Immutable integer width and height, compared on both fields and printed as width x height, e.g.
 * "300x200".
 */
package com.elnezo.gain.infra;

import java.io.Serializable;

public class GainDimension implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int width;
	private final int height;

	public GainDimension(int width, int height) {
		this.width = width;
		this.height = height;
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
		GainDimension that = (GainDimension) o;
		return width == that.width && height == that.height;
	}

	@Override
	public int hashCode() {
		// With 31 * width + height, 1x0 and 0x31 both hash to 31, but equals still tells them
		// apart.
		return 31 * width + height;
	}

	@Override
	public String toString() {
		return width + "x" + height;
	}
}
