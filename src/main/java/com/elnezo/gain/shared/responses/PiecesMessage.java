package com.elnezo.gain.shared.responses;

import com.elnezo.gain.shared.GainMessage;
import com.elnezo.gain.shared.entities.Entity;

import java.util.List;

/**
 * a list of game pieces sent to the client
 **/
public class PiecesMessage implements GainMessage {
	private static final long serialVersionUID = 1L;
	private final List<Entity> pieces;

	public List<Entity> getPieces() {
		return pieces;
	}

	/**
	 * The list is kept by reference, so changes made by the caller before sending are visible.
	 */
	public PiecesMessage(List<Entity> pieces) {
		super();
		this.pieces = pieces;
	}

}
