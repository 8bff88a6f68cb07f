/*
 * Move response that accepts a move, carrying the time the move takes and a hazard string. Both
 * values are fixed at construction.
 */
package com.elnezo.hexgain.shared.logic;

public class MoveResponseLegal  implements IMoveResponse {
	

	public String getHazard() {
		return hazard;
	}

	@Override
	public String toString() {
		return "MoveResponseLegal [timeToMove=" + timeToMove +" hazard="+ hazard+ "]";
	}

	private final int timeToMove;
	private final String hazard;
	public int getTimeToMove() {
		return timeToMove;
	}
	
	public MoveResponseLegal(int timeToMove, String hazard) {
		super();
		this.timeToMove = timeToMove;
		this.hazard=hazard;
	}

	
}
