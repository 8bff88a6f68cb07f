/*
 * Legal response for a burn action; it passes the move time and hazard text unchanged to
 * MoveResponseLegal.
 */
package com.elnezo.gbd.shared.logic;

import com.elnezo.hexgain.shared.logic.MoveResponseLegal;

public class MoveResponseBurnLegal extends MoveResponseLegal {
	public MoveResponseBurnLegal(int timeToMove, String hazard) {
		super(timeToMove, hazard);
	}
}
