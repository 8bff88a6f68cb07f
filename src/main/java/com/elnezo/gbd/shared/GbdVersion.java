package com.elnezo.gbd.shared;

/**
 * Central version constants for the GameBag Defender ecosystem.
 * <p>
 * Bump {@link #VERSION} for releases. Bump {@link #PROTOCOL} when the wire format changes.
 */
public final class GbdVersion {

	/** Semantic version string for display and compatibility checks. */
	public static final String VERSION = "0.1.0-alpha";

	/** Bumped when wire-visible DTOs or message semantics change. */
	public static final String PROTOCOL = "gbd-wire-v14";

	/** Stored look blob format version. */
	public static final int LOOK_FORMAT = 1;

	/** Minimum compatible version string. */
	public static final String MIN_COMPATIBLE_VERSION = VERSION;

	/**
	 * Constants holder only, never instantiated. MIN_COMPATIBLE_VERSION follows VERSION, so every
	 * release bump also raises the minimum.
	 */
	private GbdVersion() {
	}
}
