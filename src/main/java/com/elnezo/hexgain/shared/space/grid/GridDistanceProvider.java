/*
 * Measures distances between cells of the wrapped GridCellSpace, either as a step count over grid
 * positions or as the world distance between cell centers.
 */
package com.elnezo.hexgain.shared.space.grid;

import com.elnezo.gain.infra.GainPoint;
import com.elnezo.gain.infra.GainPointInt;
import com.elnezo.hexgain.shared.space.DistanceProvider;

public class GridDistanceProvider implements DistanceProvider {

	private final GridCellSpace gridCellSpace;

	public GridDistanceProvider(GridCellSpace gcs) {
		gridCellSpace = gcs;
	}

	@Override
	public int getCellManhattenDistance(int from, int to) {
		GainPointInt aPos = gridCellSpace.getCellPosition(from);
		GainPointInt bPos = gridCellSpace.getCellPosition(to);
		// Example: positions (1,2) and (4,0) give 3 + 2 = 5.
		int xDist = Math.abs(aPos.getX()  - bPos.getX());
		int yDist = Math.abs(aPos.getY()  - bPos.getY());
		return xDist + yDist;
	}
	
	
	@Override
	public double getDistance(int from, int to) {
		// Centers come from the space's getCellCenter, so a subclass that moves centers, such as
		// the pseudo-3D grid, changes these distances.
		GainPoint gpa = gridCellSpace.getCellCenter(from);
		GainPoint gpb = gridCellSpace.getCellCenter(to);
		return gpa.distanceTo(gpb);
	}
}
