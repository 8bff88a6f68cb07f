/*
 * Attack target naming one cell by id; it prints in Object's default form.
 */
package com.elnezo.hexgain.shared.steps;

public class TargetDescCell implements TargetDesc {

	private final int cellId;

	public int getCellId() {
		return cellId;
	}

	public TargetDescCell(int cellId) {
		this.cellId = cellId;
	}
}
