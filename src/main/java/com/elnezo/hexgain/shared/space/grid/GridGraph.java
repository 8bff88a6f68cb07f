package com.elnezo.hexgain.shared.space.grid;

import com.elnezo.gain.infra.GainDimension;
import com.elnezo.gain.infra.GainPointInt;
import com.elnezo.hexgain.shared.space.CellGraph;

/**
 * Defines the grid cell space. size is inited, then we rely on informed indices for cell positions
 * Grid forms outgoing links between cells.
 *
 */
public class GridGraph implements CellGraph {

	public static final int DIR_NONE = -1;
	/**
	 * Clockwise order N,E,S,W: +1 turns right and +2 turns around.
	 */
	public static final int DIR_N = 0;
	public static final int DIR_E = 1;
	public static final int DIR_S = 2;
	public static final int DIR_W = 3;
	
	public static final int NUM_DIRS = 4;
	
	public static int oppositeDir(int dir) {
		// dir must be 0..3; DIR_W (3) gives 5%4=1, DIR_E. DIR_NONE (-1) would yield DIR_E.
		return (dir+2) % NUM_DIRS;
	}

	/**
	 * if facing dir is given, returns the direction at your right hand
	 */
	public static int rightHandDir(int dir) {
		return (dir+ 1) % NUM_DIRS;
	}

	private final GainDimension sizeInCells;

	public GridGraph(GainDimension sizeInCells) {
		super();
		this.sizeInCells = sizeInCells;
	}

	@Override
	public int size() {
		// Valid cell indices are 0..size()-1, row-major with x fastest.
		return sizeInCells.getHeight()*sizeInCells.getWidth();
	}

	@Override
	public int getCellByPositionWithYDownSystem(int x,int y) {
		// Height 10: y 0 maps to row 9.
		return getCellByPosition(x, sizeInCells.getHeight() - y-1);
	}

	@Override
	public int getCellByPosition(int x,int y) {
		// x is checked on its own because it would otherwise wrap rows: width 5, (5,0) would be
		// cell 5, which is (0,1). y is bounded only by the index check.
		if (x <0 || x >= sizeInCells.getWidth()) {
			return -1;
		}
		int cell = x + y * sizeInCells.getWidth();
		if (cell < 0 || cell >= size()) {
			return -1;
		}
		return cell;
	}

	@Override
	public GainPointInt getCellPosition(int cell) {
		// No bounds check; cell -1 yields (-1,0).
		return new GainPointInt(cell % sizeInCells.getWidth() , cell / sizeInCells.getWidth());
	}

	@Override
	public int getNeighbour(int cell, int dir) {
		GainPointInt pt = getCellPosition(cell);
		int x = 0;
		int y = 0;
		// N is +y. An unknown dir leaves the offset at zero and returns the cell itself.
		switch (dir) {
			case DIR_N: y = 1; break;
			case DIR_S: y = -1; break;
			case DIR_E: x = 1; break;
			case DIR_W: x = -1; break;
			default:
				break;
		}
		return getCellByPosition(pt.getX() + x, pt.getY() + y);
	}

	@Override
	public int getNeighbourDir(int from, int to) {
		GainPointInt fp = getCellPosition(from);
		GainPointInt tp = getCellPosition(to);
		// dx is from-minus-to, opposite to dy, so dx == 1 means the target lies west.
		int dx = fp.getX() - tp.getX();
		int dy = tp.getY() - fp.getY();
		if (dx == 0 ) {
			if (dy ==1) {
				return DIR_N;
			} else if (dy ==-1) {
				return DIR_S;
			}
		}
		if (dy == 0 ) {
			if (dx ==1) {
				return DIR_W;
			} else if (dx ==-1) {
				return DIR_E;
			}
		}
		// Same cell, diagonal or farther cells all end here.
		return DIR_NONE;
	}

	@Override
	public boolean isAdjacant(int from, int to) {
		return getNeighbourDir(from, to) != DIR_NONE;
	}

	/**
	 * return the NUM_DIRS neighbours of a cell, by direction index. value will be -1 if no neighbour
	 * at the given direction (for example at the edge of the grid)
	 */
	@Override
	public int[] getNeighbours(int cell) {
		int[] ret = new int[NUM_DIRS];
		ret[DIR_N] = getNeighbour(cell, DIR_N);
		ret[DIR_S] = getNeighbour(cell, DIR_S);
		ret[DIR_W] = getNeighbour(cell, DIR_W);
		ret[DIR_E] = getNeighbour(cell, DIR_E);
		return ret;
	}
}
