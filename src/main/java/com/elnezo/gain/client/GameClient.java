package com.elnezo.gain.client;

/**
 * common interface for all clients that can communicate with the server and enable
 * platform specific functionality
 *
 */
public interface GameClient {

	void activate();
	boolean isRunning();
	void terminate();
	void startGame();
	/**
	 * Reports the server connection apart from whether the client is running.
	 */
	boolean isConnected();
}
