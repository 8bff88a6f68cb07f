/*
 * Turns a pinch into small zoom steps. Each call passes only the change in distance since the
 * previous call, not the change since the gesture began.
 */
package com.elnezo.gbd.client.viewer.input;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ActorGestureListener;
import com.elnezo.hexgain.client.viewer.Viewer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapZoomListener extends ActorGestureListener {
	
	private static Logger logger = LoggerFactory.getLogger(MapZoomListener.class.getSimpleName());

	private final Viewer viewer;

	private float lastInitialDistance = -1f;

	private float lastDistance;

	public MapZoomListener(Viewer viewer) {
		this.viewer = viewer;
	}
	
	@Override
	public void zoom(InputEvent event, float initialDistance, float distance) {
		// A new initialDistance marks a new pinch; the -1 start value makes the first pinch reset
		// too.
		if (initialDistance != lastInitialDistance) {
			lastInitialDistance = initialDistance;
			lastDistance = initialDistance;
		}
		// From 200 to 250 pixels the ratio is 0.8.
		final float ratio = lastDistance/distance;
		lastDistance = distance;
		logger.trace("distance:"+distance+" ratio:"+ratio);
		viewer.zoomBy(ratio);
	}
}
