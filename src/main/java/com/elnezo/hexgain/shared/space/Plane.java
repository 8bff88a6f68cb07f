/*
 * getAngleRad returns the direction from fp to tp in radians, normalized into 0 to 2π; for
 * example, straight down gives 3π/2.
 */
package com.elnezo.hexgain.shared.space;

import com.elnezo.gain.infra.GainPoint;

public class Plane {
	private static final double TWO_PI=6.2831853071795864769252;
	public static double getAngleRad(GainPoint fp, GainPoint tp) {
		double r = Math.atan2(tp.getY()-fp.getY(), tp.getX()-fp.getX());
		if (r < 0)
			return normalAbsoluteAngle(r);
		return r;
	}
	
	public static double normalAbsoluteAngle(double angle) {
		return (angle %= TWO_PI) >= 0 ? angle : (angle + TWO_PI);
	}

}
