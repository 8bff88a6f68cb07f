/*
 * Immutable integer point; getLon and getLat return x and y under a second pair of names, so (3,5)
 * has lon 3 and lat 5.
 */
package com.elnezo.gain.infra;

import java.io.Serializable;

public class GainPointInt implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int x;
	private final int y;

	public GainPointInt(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	/** same as getY, for tile offsets */
	public int getLat() {
		return y;
	}

	/** same as getX, for tile offsets */
	public int getLon() {
		return x;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		GainPointInt that = (GainPointInt) o;
		return x == that.x && y == that.y;
	}

	@Override
	public int hashCode() {
		// With 31 * x + y, (1,0) and (0,31) both hash to 31, and equals separates them.
		return 31 * x + y;
	}

	@Override
	public String toString() {
		return "(" + x + "," + y + ")";
	}
}
