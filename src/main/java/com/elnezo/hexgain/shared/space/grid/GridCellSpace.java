/*
 * Maps cell indices of a rectangular grid to world coordinates and back, using GridGraph for the
 * index-to-position layout (x = cell % width, y = cell / width) and the params' cell width and
 * height for scaling. Corners, centers, angles and world-to-cell lookups all derive from
 * getCellBottomLeftCorner and getCellCenter, so a subclass that overrides either changes every
 * geometric answer built on them. Scaled copies are built from a deep clone of the params, leaving
 * this instance's params untouched.
 */
package com.elnezo.hexgain.shared.space.grid;

import com.elnezo.gain.infra.GainDimension;
import com.elnezo.gain.infra.GainDimension2D;
import com.elnezo.gain.infra.GainPoint;
import com.elnezo.gain.infra.GainPointInt;
import com.elnezo.gain.utils.Cloner;
import com.elnezo.hexgain.shared.space.CellSpace;
import com.elnezo.hexgain.shared.space.DistanceProvider;
import com.elnezo.hexgain.shared.space.Plane;

import java.io.IOException;

public class GridCellSpace extends GridGraph implements CellSpace {

	private final GridParams params;
	/**
	 * When true, grid row 0 is placed at the top of the board; the corner calculation and the
	 * world-to-cell lookup both mirror the row with heightInCells - y - 1, so they stay inverse to
	 * each other.
	 */
	private boolean yDown = false;

	public GridCellSpace(GridParams params) {
		super(new GainDimension(params.widthInCells,params.heightInCells));
		this.params = params;
	}

	public GainDimension getGridSizeInCells() {
		return new GainDimension(params.widthInCells, params.heightInCells);
	}
	

	@Override
	public GainPoint getCellBottomLeftCorner(int cell) {
		// Example: width 10, cellX 2, cellY 3 and cell 23 give position (3,2) and corner (6,6).
		GainPointInt cp = getCellPosition(cell);
		int cy = yDown ? params.heightInCells - cp.getY() -1 : cp.getY();
		return new GainPoint(
				cp.getX() * params.cellX,  
				cy * params.cellY);
	}

	@Override
	public GainPoint getCellCenter(int cell) {
		GainPoint corner = getCellBottomLeftCorner(cell);
		// Continuing the example, the center is (7, 7.5).
		return corner.translate(new GainPoint(params.cellX / 2.0, params.cellY / 2.0));
	}
	
	private boolean isOutOfBounds(GainPoint p) {
		// Upper bounds are exclusive, so a point exactly on the far edge counts as outside.
		return 
				p.getX() < 0 ||
				p.getY() < 0 ||
				p.getX() >=  params.widthInCells * params.cellX ||
				p.getY() >=  params.heightInCells * params.cellY;		
	}


	@Override
	public int getCellIndexByWorldCoordinates(GainPoint p) {
		// The bounds check also guarantees non-negative coordinates, so the int casts below
		// truncate toward the right cell; e.g. (6.9, 7.5) with 2x3 cells gives position (3,2),
		// cell 23.
		if (isOutOfBounds(p)) {
			return -1;
		}
		// for grid truncating is fine since it will not throw us to next cell
		int cx = (int) (p.getX() / params.cellX);
		int cy = (int) (p.getY() / params.cellY);
		cy =  yDown ? params.heightInCells - cy -1 : cy;
		return getCellByPosition(cx, cy);
	}

	@Override
	public double getAngleToCellCenterRadians(int from, int to) {
		if (from == to) {
			throw new RuntimeException("undefined angle");
		}
		GainPoint fp = getCellCenter(from);
		GainPoint tp = getCellCenter(to);
		return Plane.getAngleRad(fp, tp);
	}

	/**
	 *  returns ortho grid dir according to angle
	 *  0-> DIR_N, 1-> DIR_E etc
	 */
	@Override
	public int angleToDir(double rad) {
		double deg =  Math.toDegrees(rad);
		if (deg < 0) {
			deg = 360 + deg;
		}
		// Each 90-degree sector is centred on an axis: 0 degrees gives (1+0)%4 = DIR_E, 90 gives
		// DIR_S, 180 gives DIR_W, 270 gives DIR_N, and 315 gives (1+4)%4 = DIR_E again.
		int dir = ( 1+ (int)((deg + 45 ) / 90) ) % 4;
		// With y pointing up, the north and south results of the formula are swapped, so 90
		// degrees ends as DIR_N.
		if (yDown == false ) {
			if (dir == DIR_N) {
				dir = DIR_S;
			}
			else if (dir == DIR_S) {
				dir = DIR_N;
			}
		}
		return dir;
	}

	@Override
	public GainDimension2D getBoardSize() {
		return new GainDimension2D(params.widthInCells * params.cellX, params.heightInCells * params.cellY);
	}

	@Override
	public GainDimension2D getCellSize() {
		return new GainDimension2D(params.cellX, params.cellY);
	}
	
	@Override
	public DistanceProvider createDistanceProvider() {
		return new GridDistanceProvider(this);
	}
	
	@Override
	public double getInterCellDistance() {
		// Only square cells have a single neighbour spacing; in that case the cell side is
		// returned.
		if (getCellSize().getHeight() != getCellSize().getWidth()) {
			throw new RuntimeException("inter cell dist. not defined in non square grid");
		}
		return getCellSize().getHeight();
	}

	@Override
	public CellSpace createScaledVersion(double scale) {
		return createScaledVersion(scale,scale);
	}

	@Override
	public CellSpace createScaledVersion(double scaleRatioX,
			double scaleRatioY) {
		try {
			// Cloning keeps the original params unchanged; only the cell size is scaled, and the
			// grid keeps its cell counts.
			GridParams newParams = Cloner.deepCloneFastSerialization(params);
			newParams.cellX *= scaleRatioX;
			newParams.cellY *= scaleRatioY;
			return new GridCellSpace(newParams);
		} catch (ClassNotFoundException | IOException e) {
			throw new RuntimeException("clone error");
		}
	}
}
