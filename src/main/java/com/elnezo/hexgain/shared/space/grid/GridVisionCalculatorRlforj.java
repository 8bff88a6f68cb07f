/*
 * Computes the visible cells around a center cell by running rlforj's ShadowCasting over the grid
 * through an adapter. The adapter answers the algorithm's board queries from the
 * CellVisionInfoProvider and writes each visited, unwalled cell into the map it was given. A new
 * adapter and map are built on each call, while the algorithm instance is reused.
 */
package com.elnezo.hexgain.shared.space.grid;

import com.elnezo.gain.infra.GainPointInt;
import com.elnezo.hexgain.shared.fov.FovCell;
import com.elnezo.hexgain.shared.fov.VisFovCell;
import com.elnezo.hexgain.shared.space.CellVisionInfoProvider;
import com.elnezo.hexgain.shared.space.algo.VisionCalculator;

import java.util.HashMap;
import java.util.Map;

import rlforj.los.IFovAlgorithm;
import rlforj.los.ILosBoard;
import rlforj.los.ShadowCasting;

public class GridVisionCalculatorRlforj implements VisionCalculator {
	
	/**
	 * rlforj coordinates are taken as grid positions and turned into cell indices with
	 * getCellByPosition.
	 */
	class Rl4jLosBoardToGainAdapter implements ILosBoard {

		private final Map<Integer, FovCell> visible;
		private final int center;
		public Rl4jLosBoardToGainAdapter(int center,Map<Integer, FovCell> visible) {
			this.center = center;
			this.visible = visible;
		}

		@Override
		public boolean contains(int x, int y) {
			int cellId = gridCellSpace.getCellByPosition(x, y);
			// getCellByPosition returns -1 for a column outside the width or an index past the
			// last cell.
			return cellId != -1;
		}

		@Override
		public boolean isObstacle(int x, int y) {
			int cellId = gridCellSpace.getCellByPosition(x, y);
			int block = cellVisionInfoProvider.getBlockHeight(cellId);
			boolean hasWallFromViewerDir = hasWallFromViewerDir(cellId);
			// A cell blocks sight if it has any block height or a wall on the side facing the
			// viewer.
			return block != 0 || hasWallFromViewerDir;
		}

		private boolean hasWallFromViewerDir(int cellId) {
			// The viewer's own cell is never walled off; this also avoids
			// getAngleToCellCenterRadians, which throws for equal cells.
			if (center == cellId) {
				return false;
			}
			double radAngleFromViewer = gridCellSpace.getAngleToCellCenterRadians(
				center,
				cellId);
			int gridDirFromViewer = gridCellSpace.angleToDir(radAngleFromViewer);
			boolean hasWallFromViewerDir = false;
			boolean[] walls = cellVisionInfoProvider.getWalls(cellId);
			if (walls != null) {
				// The wall read is the one on the side facing back toward the viewer: if
				// angleToDir yields DIR_N, walls[DIR_S] is checked.
				int oppositeDir = GridCellSpace.oppositeDir(gridDirFromViewer);
				hasWallFromViewerDir =walls[oppositeDir];
			}
			return hasWallFromViewerDir;
		}

		@Override
		public void visit(int x, int y) {
			int cellId = gridCellSpace.getCellByPosition(x, y);
			boolean hasWallFromViewerDir = hasWallFromViewerDir(cellId);
			// A cell whose near side is walled is treated as an obstacle and is left out of the
			// result.
			if (hasWallFromViewerDir == false) {
				visible.put(cellId,new VisFovCell(0, 100));
			}
		}
	}

	private final GridCellSpace gridCellSpace;
	private final IFovAlgorithm fovAlgorithm;
	CellVisionInfoProvider cellVisionInfoProvider;

	public GridVisionCalculatorRlforj(GridCellSpace gcs, CellVisionInfoProvider cvip) {
		gridCellSpace = gcs;
		cellVisionInfoProvider = cvip;
		fovAlgorithm = new ShadowCasting();
	}

	@Override
	public Map<Integer, FovCell> calcVisZoneEx(int center, double radius, double watcherHeight, int maxTargetHeight) {
		Map<Integer, FovCell> ret = new HashMap<>();
		GainPointInt cellPos = gridCellSpace.getCellPosition(center);
		Rl4jLosBoardToGainAdapter b = new Rl4jLosBoardToGainAdapter(center,ret);
		// The radius is truncated to whole cells, e.g. 3.9 becomes 3; the visit callbacks fill ret
		// during this call.
		fovAlgorithm.visitFieldOfView(b, cellPos.getX(), cellPos.getY(), (int) radius);
		return ret;
	}
}
