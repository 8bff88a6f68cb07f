/*
 * Holds the viewer's highlight state: the last highlighted field of view, and a set of cell ids
 * per zone highlight key.
 */
package com.elnezo.hexgain.client.viewer;

import com.elnezo.hexgain.shared.fov.Fov;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ViewerInternalState {
	public Fov lastHighlightedFOV = null;
	public Map<String, Set<Integer>> zoneHighlights = new HashMap<>();
}
