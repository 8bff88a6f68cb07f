/*
 * Callback invoked once per cell with its index and parsed layer value.
 */
package com.elnezo.hexgain.shared.utils;

public interface LayerVisitor {

	public void visit(int cell, int cellData);

}
