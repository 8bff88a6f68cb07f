package com.elnezo.hexgain.shared.location;

import com.elnezo.gain.shared.entities.ILocation;

/** loc to hold entities that are not on the board and need to be tracked
 *  this class is a singleton. use the single instance to refer to this loc
 * */
public class LocationOffBoard implements ILocation {
	/**
	 * The only instance. The tracker compares against it with ==, so the constructor stays
	 * private.
	 */
	public static final LocationOffBoard theSingleLocationOffBoard = new LocationOffBoard();

	private static final long serialVersionUID = 1L;

	private LocationOffBoard(){}

	@Override
	public String toString() {
		return "LocationOffBoard []";
	}
}
