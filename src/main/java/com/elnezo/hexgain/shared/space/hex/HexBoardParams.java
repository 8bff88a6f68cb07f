/*
 * Holds a hex board's width and height in cells, copied into the inherited BoardParams fields,
 * plus three final layout flags; HexGraph's constructor takes the size and the line-alignment and
 * line-length flags from it.
 */
package com.elnezo.hexgain.shared.space.hex;

import com.elnezo.gain.infra.GainDimension;
import com.elnezo.hexgain.shared.space.BoardParams;

public class HexBoardParams extends BoardParams {

	private static final long serialVersionUID = 1L;
	public final boolean upperLineLeftTight;
	public final boolean nonEvenLines;
	public final boolean orientationOnHead;

	public HexBoardParams(GainDimension boardHexDim, boolean orientationOnHead, boolean upperLineLeftTight,
			boolean nonEvenLines) {
		super();
		this.heightInCells = boardHexDim.getHeight();
		this.widthInCells = boardHexDim.getWidth();
		this.orientationOnHead = orientationOnHead;
		this.upperLineLeftTight = upperLineLeftTight;
		this.nonEvenLines = nonEvenLines;
	}
}
