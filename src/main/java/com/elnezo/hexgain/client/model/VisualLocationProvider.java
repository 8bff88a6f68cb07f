/*
 * Turns abstract game locations into explicit visual locations and resolves named attachments to
 * explicit attached locations.
 */
package com.elnezo.hexgain.client.model;

import com.elnezo.gain.shared.entities.ILocation;
import com.elnezo.gain.shared.entities.visual.LocationAttached;
import com.elnezo.gain.shared.entities.visual.LocationExplicit;

public interface VisualLocationProvider {

	LocationExplicit abstractToExplicitVisualLocation(ILocation loc);
	LocationAttached namedAttachmentToExplicit(LocationAttached orig);
}
