/*
 * Drop step that reuses StepEquip's item id and equality but has its own text.
 */
package com.elnezo.hexgain.shared.steps;

public class StepDrop extends StepEquip{

	
	public StepDrop(int itemId) {
		super(itemId);
	}
	protected String myToString() { return "[Drp :"+getItemId()+"]"; }
}
