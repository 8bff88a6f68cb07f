/*
 * Declares one method that maps a float angle to degrees.
 */
package com.elnezo.gain.client;

public interface CoordinateSystem {
	public float getAngleDeg(float angle);

}
