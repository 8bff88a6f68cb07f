package com.elnezo.gain.client;

/** which screen orientation the running scene requires. */
public enum ScreenOrientation {
	/** any orientation. the current orientation is kept */
	ANY,
	/** the scene must be shown in landscape. */
	LANDSCAPE
}
