package com.elnezo.gain.client;

/** platform specific screen orientation. apply() is invoked whenever the effective
 * requested orientation changes. */
public interface ScreenOrientationService {

	/**
	 * Called under the ScreenOrientationRequests lock.
	 */
	void apply(ScreenOrientation orientation);
}
