/*
 * Move response that rejects a move and carries a free-text reason. It implements the
 * IMoveResponse marker.
 */
package com.elnezo.hexgain.shared.logic;

public class MoveResponseIllegal implements IMoveResponse {
	public String getReason() {
		return reason;
	}

	@Override
	public String toString() {
		return "MoveResponseIllegal [reason=" + reason + "]";
	}

	private final String reason;

	public MoveResponseIllegal(String reason) {
		super();
		this.reason = reason;
	}
	
}
