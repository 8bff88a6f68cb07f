/*
 * Holds one mutable flag, maskVisualLocForItemsInInventory, with no logic.
 */
package com.elnezo.gain.server.game;

public class GameInternalSettings {
	public boolean maskVisualLocForItemsInInventory;
}
