/*
 * Stores the user name, password, scenario and server address for a lobby; GainLobbyClient reads
 * the user, password and server to connect and act. The constants name system properties for a
 * default host, port and password.
 */
package com.elnezo.gain.client.lobby;

public	interface ILobby {
	public	static	final String							SYSPROP_DEFAULT_CLIENT_HOST					= "client.host";
	public	static	final String							SYSPROP_DEFAULT_CLIENT_PORT					= "client.port";
	public	static	final String							SYSPROP_CLIENT_PASSWORD						= "client.password";
	
	public	String													getUser();
	public	void													setUser(String userName);


	public	String													getPassword();
	public void														setPassword(String _password);

	public String													getScenario();
	public	void													setScenario(String _scenario);

	public	GainServerAddress 								getServer();
	public	void													setServer(GainServerAddress _server);

}
