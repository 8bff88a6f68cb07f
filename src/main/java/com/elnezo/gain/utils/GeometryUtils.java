package com.elnezo.gain.utils;

public class GeometryUtils {

	public static boolean inDiamondShape(float x, float y, float h, float w) {
		// half-width of the diamond at height y grows linearly towards the middle
		boolean upperHalf = y > h / 2;
		float ratio = w / h;
		float yr = h - y;
		float xd = upperHalf ? yr * ratio : y * ratio;
		float xc = w / 2;
		// Strict comparisons, so points exactly on the diamond's edge count as outside.
		boolean in = x > xc - xd && x < xc + xd;
		return in;
	}
}
