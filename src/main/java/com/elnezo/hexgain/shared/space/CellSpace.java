package com.elnezo.hexgain.shared.space;

import com.elnezo.gain.infra.GainDimension2D;
import com.elnezo.gain.infra.GainPoint;

/* 
 * handles all coordinate-based operations like getNeighbours, isAdjacent, etc
 */
public interface CellSpace extends CellGraph {

	GainDimension2D getBoardSize();
	GainDimension2D getCellSize();
	GainPoint getCellBottomLeftCorner(int cell);
	GainPoint getCellCenter(int cell);
	/* returns 0 for point outside map boundaries */
	int getCellIndexByWorldCoordinates(GainPoint point2d);

	/* find angle in rads. based on simple(non UP/DOWN) math system */
	double getAngleToCellCenterRadians(int cellIndex, int toCellIndex);
	/**
	 * Takes an angle in the radian convention of getAngleToCellCenterRadians and gives a direction
	 * of the kind getNeighbour uses.
	 */
	int angleToDir(double d);
	CellSpace createScaledVersion(double factor);
	CellSpace createScaledVersion(double factor1, double factor2);
	DistanceProvider createDistanceProvider();
	double getInterCellDistance();

}
