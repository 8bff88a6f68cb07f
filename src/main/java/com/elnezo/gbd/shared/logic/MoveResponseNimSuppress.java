/*
 * Reports how many of a total are disabled; it implements IMoveResponse directly rather than
 * extending MoveResponseLegal.
 */
package com.elnezo.gbd.shared.logic;

import com.elnezo.hexgain.shared.logic.IMoveResponse;

public class MoveResponseNimSuppress implements IMoveResponse {
	private final int disabled;
	private final int total;

	public int getDisabled() {
		return disabled;
	}

	public int getTotal() {
		return total;
	}

	public MoveResponseNimSuppress(int disabled, int total) {
		this.disabled = disabled;
		this.total = total;
	}

	/**
	 * True while disabled is below total: 2 of 3 gives true, 3 of 3 gives false.
	 */
	public boolean canDisable() {
		return total > disabled;
	}
	}
