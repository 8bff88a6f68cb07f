/*
 * Board parameters extended with a center-to-center distance between neighbouring cells; the size
 * and layout flags go to HexBoardParams unchanged.
 */
package com.elnezo.hexgain.shared.space.hex;

import com.elnezo.gain.infra.GainDimension;

public class HexSpaceParams	extends HexBoardParams {

	public final double interHexDistance;

	public HexSpaceParams(GainDimension boardHexDim, double interHexDistance, boolean orientationOnHead,
			boolean upperLineLeftTight, boolean nonEvenLines) {
		super(boardHexDim, orientationOnHead, upperLineLeftTight, nonEvenLines);
		this.interHexDistance = interHexDistance;
	}

}
