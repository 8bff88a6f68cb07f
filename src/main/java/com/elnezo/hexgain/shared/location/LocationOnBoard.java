/*
 * An immutable ILocation identified only by a cell index. Two instances are equal exactly when
 * their cell numbers match, and hashCode returns the Integer hash of that index, which is the
 * index itself.
 */
package com.elnezo.hexgain.shared.location;

import com.elnezo.gain.shared.entities.ILocation;

/** a location on a board cell */
public class LocationOnBoard implements ILocation {
	private static final long serialVersionUID = 1L;

	private final int cell;

	public LocationOnBoard(int cell) {
		super();
		this.cell = cell;
	}

	public int getCell() {
		return cell;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		LocationOnBoard that = (LocationOnBoard) o;
		return cell == that.cell;
	}

	@Override
	public int hashCode() {
		return Integer.hashCode(cell);
	}

	@Override
	public String toString() {
		return "LocationOnBoard{" +
			"cell=" + cell +
			'}';
	}
}
