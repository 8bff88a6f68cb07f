package com.elnezo.gain.client;

import com.elnezo.gain.infra.GainDimension;

/**
 * A scene that is sized, rendered and given the current time. Only one context is shown at a time,
 * as isActive reports.
 */
public interface GainContext {

	Integer getTime();
	void resize(int width, int height);
	GainDimension getSize();
	void render();

	void activate();
	void deactivate();
	
	/** true if this context is the one currently shown. */
	boolean isActive();
	
	/**
	 * inform the context of the current time
	 */
	void setTime(int time);
	
	/**
	 * the orientation this context's scene must be shown in.
	 * @return ANY when the scene has no orientation preference
	 */
	ScreenOrientation getOrientation();
}
