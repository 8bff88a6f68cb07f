/*
 * Holds a player id, password and server address. All three are set once in the constructor, kept
 * in final fields and read back through plain getters.
 */
package com.elnezo.gain.client;

import com.elnezo.gain.client.lobby.GainServerAddress;

public class GameClientArgs {

	private final String playerID;
	/**
	 * Stored as given and returned unchanged by getPassword.
	 */
	private final String password;
	private final GainServerAddress server;
	
	public GameClientArgs(String playerID, String password, GainServerAddress server) {
		this.playerID = playerID;
		this.password = password;
		this.server = server;
	}

	public String getPlayerID() {
		return playerID;
	}

	public String getPassword() {
		return password;
	}

	public GainServerAddress getServer() {
		return server;
	}
}
