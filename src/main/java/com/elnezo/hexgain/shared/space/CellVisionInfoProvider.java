package com.elnezo.hexgain.shared.space;

public interface CellVisionInfoProvider
{

	/* height is dims.height*heigth of hex */
	int getHeight(int cell);
	/* blocking is same as height since block a completely blocks all vision
	 * types 
	 */
	int getBlockHeight(int cell);
	/**
	 * Returns one flag per wall of the cell.
	 */
	boolean[] getWalls(int cell);

}
