/*
 * Computes visible cells with SquidLib's FOV over a resistance map built once from block heights,
 * then keeps only the lit cells whose center lies within the requested world radius. The FOV type
 * defaults to 5 and can be replaced by a tweak value.
 */
package com.elnezo.hexgain.shared.space.grid;

import com.elnezo.gain.infra.GainPointInt;
import com.elnezo.gain.infra.GainTweaks;
import com.elnezo.hexgain.shared.fov.FovCell;
import com.elnezo.hexgain.shared.fov.VisFovCell;
import com.elnezo.hexgain.shared.space.CellVisionInfoProvider;
import com.elnezo.hexgain.shared.space.DistanceProvider;
import com.elnezo.hexgain.shared.space.algo.VisionCalculator;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import squidpony.squidgrid.FOV;

public class GridVisionCalculatorSquid implements VisionCalculator {
	static private Logger logger =LoggerFactory.getLogger(GridVisionCalculatorSquid.class.getSimpleName());
	FOV squidFov;

	CellVisionInfoProvider cellVisionInfoProvider;
	private final double[][] resistanceMap;
	private final GridCellSpace gridCellSpace;

	public GridVisionCalculatorSquid(GridCellSpace gcs,CellVisionInfoProvider cvip) {
		gridCellSpace = gcs;
		cellVisionInfoProvider = cvip;
		int w = gcs.getGridSizeInCells().getWidth();
		int h = gcs.getGridSizeInCells().getHeight();
		// Indexed [x][y] and filled once at construction, so later block height changes are not
		// seen.
		resistanceMap = new double[w][h];
		for (int x=0;x<w;x++) {
			for (int y=0;y<h;y++) {
				int cellId = gridCellSpace.getCellByPosition(x, y);
				int block = cellVisionInfoProvider.getBlockHeight(cellId);
				// Any non-zero block height becomes full resistance 1.0; open cells get 0.0.
				resistanceMap[x][y] = block == 0 ? 0.0 : 1.0d;
			}
		}
		// FOV type may be overridden by the "gbdSquidFovType" tweak
		int type = 5;
		String squidFovTypeStr = GainTweaks.getCommon().getProperty("gbdSquidFovType");
		if (squidFovTypeStr != null) {
			// A non-numeric value makes Integer.valueOf throw NumberFormatException, failing
			// construction.
			type = Integer.valueOf(squidFovTypeStr);
		}
		squidFov = new FOV(type);
	}
	
	@Override
	public Map<Integer, FovCell> calcVisZoneEx(int center,
			double radiusInGameUnits,double watcherHeight,int maxTargetHeight) {
		Map<Integer, FovCell> ret = new HashMap<>();
		// getInterCellDistance throws on non-square cells, so this calculator needs square cells.
		// Example: radius 10 with cell side 2 gives 5 cells.
		double radiusInCells =  radiusInGameUnits / gridCellSpace.getInterCellDistance();
		GainPointInt cellPos = gridCellSpace.getCellPosition(center);
		// extend by one cell; cells beyond the real radius are filtered out below
		radiusInCells =radiusInCells + 1; 
		// In the example the FOV runs with radius 6, and any cell it reaches beyond world distance
		// 10 is dropped by the check below.
		double[][] fov = squidFov.calculateFOV(resistanceMap, cellPos.getX(), cellPos.getY(), radiusInCells);
		int w = gridCellSpace.getGridSizeInCells().getWidth();
		int h = gridCellSpace.getGridSizeInCells().getHeight();
		DistanceProvider dp = gridCellSpace.createDistanceProvider();
		// The whole grid is scanned on every call, not just the square around the center.
		for (int x=0;x<w;x++) {
			for (int y=0;y<h;y++) {
				int cellId = gridCellSpace.getCellByPosition(x, y);
				double cellVal = fov[x][y];
				// A non-zero FOV value marks the cell as lit; its distance is then measured center
				// to center in world units.
				if (cellVal != 0) {
					double cd = dp.getDistance(center,cellId);
					if (cd > radiusInGameUnits ) {
						continue;
					}
					ret.put(cellId, new VisFovCell(0, 100));
				}
			}
		}
		return ret;
	}
}
