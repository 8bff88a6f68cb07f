/*
 * Computes a vision zone around a cell, mapping each included cell index to a FovCell.
 */
package com.elnezo.hexgain.shared.space.algo;

import com.elnezo.hexgain.shared.fov.FovCell;

import java.util.Map;

public interface VisionCalculator
{
	Map<Integer, FovCell> calcVisZoneEx(int spotCell, double maxSpotRange, double originHeight, int maxHexHeight);
}
