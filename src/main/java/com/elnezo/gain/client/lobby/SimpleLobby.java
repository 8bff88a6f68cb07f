package com.elnezo.gain.client.lobby;

/*
 * the plain lobby model for clients without a lobby gui (robots, console).
 * unless set, the server is the one named by the client.host / client.port settings.
 */
public class SimpleLobby implements ILobby {

	private static final String DEFAULT_HOST = "localhost";
	private static final int DEFAULT_PORT = 8080;

	private String user;
	private String password;
	private String scenario;
	private GainServerAddress server;

	@Override
	public String getUser() {
		return user;
	}

	@Override
	public void setUser(String userName) {
		this.user = userName;
	}

	@Override
	public String getPassword() {
		return password;
	}

	@Override
	public void setPassword(String _password) {
		this.password = _password;
	}

	@Override
	public String getScenario() {
		return scenario;
	}

	@Override
	public void setScenario(String _scenario) {
		this.scenario = _scenario;
	}

	@Override
	public GainServerAddress getServer() {
		// An address set with setServer wins; otherwise the settings are read on every call, so
		// later changes to them take effect.
		if (server != null)
			return server;
		String host = System.getProperty(SYSPROP_DEFAULT_CLIENT_HOST, DEFAULT_HOST);
		String port = System.getProperty(SYSPROP_DEFAULT_CLIENT_PORT);
		// A port setting that is not an integer throws NumberFormatException here.
		return new GainServerAddress(host, port == null ? DEFAULT_PORT : Integer.valueOf(port));
	}

	@Override
	public void setServer(GainServerAddress _server) {
		this.server = _server;
	}
}
