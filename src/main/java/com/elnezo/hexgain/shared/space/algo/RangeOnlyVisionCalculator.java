/*
 * Builds a vision zone from range alone: a BFS scan from the center gathers the cells the
 * range-limited visitor records, and each becomes a FovCell of quality 0.
 */
package com.elnezo.hexgain.shared.space.algo;

import com.elnezo.hexgain.shared.fov.FovCell;
import com.elnezo.hexgain.shared.space.CellSpace;

import java.util.HashMap;
import java.util.Map;

public class RangeOnlyVisionCalculator implements VisionCalculator
{
	private final CellSpace cellSpace;
	
	public RangeOnlyVisionCalculator(CellSpace cellSpace)
	{
		this.cellSpace = cellSpace;
	}
	
	@Override
	public Map<Integer, FovCell> calcVisZoneEx(int center, double radius, double watcherHeight, int maxTargetHeight)
	{
		// A new scanner and map per call keep each result independent of earlier calls.
		BFS bfs = new BFS(cellSpace);
		Map<Integer, FovCell> visZone = new HashMap<Integer, FovCell>();
		
		RangeLimitedScanVisitor inZone=new RangeLimitedScanVisitor(center, cellSpace.createDistanceProvider(), radius);
		bfs.scan(center,inZone);
		for(int cell:inZone.getVisited())
		{
			
			// Every cell gets the same quality, so none ranks above another.
			int quality=0;
			
			visZone.put(cell, new FovCell(quality));
		}
		
		return visZone;
	}
}
