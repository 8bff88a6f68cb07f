/*
 * Legal response for hiding; it passes the move time and hazard text unchanged to
 * MoveResponseLegal.
 */
package com.elnezo.gbd.shared.logic;

import com.elnezo.hexgain.shared.logic.MoveResponseLegal;

public class MoveResponseHideLegal extends MoveResponseLegal {
	public MoveResponseHideLegal(int timeToMove, String hazard) {
		super(timeToMove, hazard);
	}
}
