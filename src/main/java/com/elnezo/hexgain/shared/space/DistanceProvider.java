/*
 * Distance queries between two cell indices, as a double and as an int.
 */
package com.elnezo.hexgain.shared.space;

public interface DistanceProvider {

	public double getDistance(int fromi, int toi);

	public int getCellManhattenDistance(int fromi, int todfi);

}
