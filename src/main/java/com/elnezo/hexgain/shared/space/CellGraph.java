package com.elnezo.hexgain.shared.space;

import com.elnezo.gain.infra.GainPointInt;

public interface CellGraph{
	/**
	 * Both sentinels are -1: no cell, and no direction.
	 */
	public static final int CELL_OUT_OF_BOUNDS = -1; 
	public static final int DIR_NONE=-1;
	public int size();
	/* does not check out of bounds. returns 0 for any outside pos*/
	public int getCellByPosition(int x, int y);
	/* does not check out of bounds. returns 0 for any outside pos*/
	public int getCellByPositionWithYDownSystem(int x, int y);
	public GainPointInt getCellPosition(int cell);
	public int getNeighbour(int cell, int dir);
	public int getNeighbourDir(int cell, int neighbour);

	public boolean isAdjacant(int cell1, int cell2);
	int[] getNeighbours(int cell);
}
