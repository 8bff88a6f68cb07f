package com.elnezo.hexgain.shared.space.grid;

import java.util.Arrays;

/**
 * In this 3d board model, we have a height for each cell
 */
public class OrthoGridWithPseudo3DParams extends GridParams {
	private static final long serialVersionUID = 1L;
	/**
	 * One height per cell index, in units of cellZ.
	 */
	public double[] cellHeights;
	public double cellZ;

	@Override
	public String toString() {
		return "OrthoGridWithPseudo3DParams [cellHeights=" + Arrays.toString(cellHeights) + ", cellZ=" + cellZ + "]";
	}
}
