/*
 * Location inside another entity's inventory, identified only by the holder's integer id, which
 * LocationUtils.getParent and BasicLogic.getCarrier read back.
 */
package com.elnezo.hexgain.shared.location;

import com.elnezo.gain.shared.entities.ILocation;

public class LocationInInventory implements ILocation {
	
	public int getInventoryHolder() {
		return inventoryHolder;
	}

	public LocationInInventory(int inventoryHolder) {
		super();
		this.inventoryHolder = inventoryHolder;
	}

	@Override
	public String toString() {
		return "LocationInInventory{" +
			"inventoryHolder=" + inventoryHolder +
			'}';
	}

	private final int inventoryHolder;
}
