/*
 * Yields the parent entity id of an inventory or attached location, and null for every other
 * location kind, including a null location.
 */
package com.elnezo.hexgain.shared.location;

import com.elnezo.gain.shared.entities.ILocation;
import com.elnezo.gain.shared.entities.visual.LocationAttached;

public class LocationUtils {

	public static Integer getParent(ILocation loc){
		if (loc instanceof LocationInInventory inventoryLoc)
			return inventoryLoc.getInventoryHolder();
		if (loc instanceof LocationAttached attachedLoc)
			return attachedLoc.getParentEntityId();
		return null;
	}
}
