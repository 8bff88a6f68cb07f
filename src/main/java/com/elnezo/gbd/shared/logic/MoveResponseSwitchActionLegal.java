/*
 * Legal response for acting on a switch, holding the switch id and the boolean that isSetAction
 * returns; the move time and hazard go to MoveResponseLegal.
 */
package com.elnezo.gbd.shared.logic;

import com.elnezo.hexgain.shared.logic.MoveResponseLegal;

public class MoveResponseSwitchActionLegal extends MoveResponseLegal {

	private final boolean action;
	private final int switchId;

	public boolean isSetAction() {
		return action;
	}

	public int getSwitchId() {
		return switchId;
	}

	public MoveResponseSwitchActionLegal(boolean action, int switchId, int timeToMove, String hazard) {
		super(timeToMove, hazard);
		this.action = action;
		this.switchId = switchId;
	}
}
