/*
 * Holds at most one selected piece id, with null meaning none; a new selection is refused until
 * the current one is cleared.
 */
package com.elnezo.hexgain.client.viewer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PieceSelection {
	private static Logger logger = LoggerFactory.getLogger(PieceSelection.class.getSimpleName());
	Integer selected;
	/**
	 * Unboxes the stored id, so it throws when nothing is selected; isSelected checks
	 * hasSelectedPiece first.
	 */
	public int getSelectedPieceId() {
		return selected;
	}
	public void unselectPiece() {
		logger.info("unselected:"+this.selected);
		this.selected = null;
	}
	public boolean setSelectedPieceId(int id) {
		if (hasSelectedPiece()) {
			logger.error("need to unselect first");
			return false;
		}
		this.selected = id;
		logger.info("selected:"+id);		
		return true;
	}
	public boolean hasSelectedPiece() { return !(this.selected == null); }
	public boolean isSelected(int id) {
		return hasSelectedPiece() && getSelectedPieceId() == id;
	}
}
