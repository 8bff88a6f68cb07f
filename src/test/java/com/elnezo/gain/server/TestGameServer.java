package com.elnezo.gain.server;

import com.elnezo.gain.client.rest.GainRestClient;

/**
 * The Shmadz'k game server started once in the test JVM, as {@code GainServer -r} starts it:
 * in-memory storage, the server data folder of the checkout, a free local port.
 */
public final class TestGameServer {

	public static final String ADMIN_KEY = "test-admin-key";

	/** The Redis port of the settings ({@code server.redis.port}, default 6390), read before
	 *  {@link GainServer#setDefaultProperties()} fills in its own default. */
	public static final int REDIS_PORT = Integer.getInteger(GainServer.SYSPROP_REDIS_PORT, 6390);

	/**
	 * Null until the server has been started; set only under the class lock.
	 */
	private static String baseUrl;

	private TestGameServer() {
	}

	/**
	 * Synchronized so that tests running on several threads start only one server.
	 */
	public static synchronized String baseUrl() {
		if (baseUrl == null) {
			// These properties are set before defaults, persistence and the game definition are
			// set up, so that those steps see them.
			System.setProperty(GainServer.SYSPROP_GAME_CLASSNAME, "com.elnezo.gbd.server.GbdGame");
			System.setProperty(GainServer.SYSPROP_PERSISTENCE_TYPE, GainServer.SYSPROP_PERSISTENCE_TYPE_VALUE_INMEM);
			System.setProperty(GainServer.SYSPROP_SERVER_DATA, "gbd-server/server_data");
			System.setProperty("server.admin.key", ADMIN_KEY);
			GainServer.setDefaultProperties();
			GainServer.setupPersistence();
			GainServer.registerGameDefinition(com.elnezo.gbd.server.GbdGame.class);
			// Port 0 lets the system choose a free port; the URL carries the port actually bound.
			baseUrl = "http://127.0.0.1:" + GainServer.startRestService(0).getPort();
		}
		return baseUrl;
	}

	/** A client registered and logged in as the given user. */
	public static GainRestClient login(String user, String password) throws Exception {
		GainRestClient client = new GainRestClient(baseUrl());
		// The registration result is not checked, so logging in again as an existing user also
		// works.
		client.registerUser(user, password);
		client.login(user, password);
		return client;
	}
}
