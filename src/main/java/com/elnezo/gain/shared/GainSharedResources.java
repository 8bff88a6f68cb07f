package com.elnezo.gain.shared;

/**
 * Where the shared assets live.
 * <p>
 * Client paths ({@code server == false}) start with {@link #AssetsRoot} and name real files.
 * Server paths ({@code server == true}) start with the symbolic folder "__ASSETS__",
 * which the server bakes into what it sends and the client replaces by its own
 * {@link #AssetsRoot} when it loads the file (GainGdxGuiListener registers it in GdxUtils).
 * Paths use '/' and no ':' (descriptors such as "SpriteSheet:&lt;pack&gt;:&lt;region&gt;" are split on ':').
 */
public final class GainSharedResources {

	/** System property naming the client's asset root folder. */
	public static final String SYSPROP_ASSETSROOT = "client.assets.root";

	/**
	 * The client's asset root folder: "" (assets of the application) or a folder ending with
	 * a separator, e.g. "../android/assets/". Set it before any asset path is taken.
	 */
	public static String AssetsRoot = "";

	private static final String ASSETS_SYMBOL = "__ASSETS__";

	private static final String CORE = "core";

	private GainSharedResources() {
	}

	private static String root(boolean server) {
		if (server) {
			return ASSETS_SYMBOL;
		}
		// A null root is read as "", the application's own assets, rather than giving paths that
		// start with "null".
		return AssetsRoot == null ? "" : AssetsRoot;
	}

	/** The skin, fonts and window icon. */
	public static String getCoreUIeDir(boolean server) {
		// No separator is added after the root: AssetsRoot must end with one, and so must the
		// client's replacement for "__ASSETS__".
		return root(server) + CORE + "/ui";
	}

	/** Images, atlases, particle effects and templates. */
	public static String getCoreImageDir(boolean server) {
		return root(server) + CORE + "/img";
	}

	/** Game data of the client: training and shop rooms, themes. */
	public static String getCoreDataDir(boolean server) {
		return root(server) + CORE;
	}

	/** Sounds and music. */
	public static String getCoreSoundDir(boolean server) {
		return root(server) + CORE + "/sound";
	}

	/** The atlas holding the core sprites and the images of the particle effects. */
	public static String getStandardCorePackFile(boolean server) {
		return getCoreImageDir(server) + "/core.atlas";
	}

	/**
	 * The client's folder of a scenario, holding its map: the board on the classpath that the
	 * scenario generator reads too (an internal file falls back to the classpath).
	 */
	public static String getScenarioDir(String scenarioName) {
		// Takes no server flag and no root: the path is the same relative classpath path wherever
		// it is read.
		return "raw_images_scenarios/" + scenarioName;
	}

	/** Files that must not be shipped in the open, e.g. the Google Play Games client secret. */
	public static String getSecretsDir() {
		// Always a client path; the symbolic server root never applies to secrets.
		return root(false) + "secrets";
	}
}
