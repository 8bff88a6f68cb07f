/*
 * Calls GainServer.checkAllGames every 30 seconds for as long as it runs. A failed check is logged
 * and the loop goes on, but an interrupt during the sleep shuts the server down through
 * GainServer.exit.
 */
package com.elnezo.gain.server;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Periodically checks all games; exits the server when interrupted.
 */
public class ServerWatchdog implements Runnable {


    private static final Logger logger = LoggerFactory.getLogger(ServerWatchdog.class.getSimpleName());
	




	@Override
	public void run() {
		logger.info("started");
		while (true) {
			try {
				GainServer.checkAllGames();
			} catch (Exception e) {
				logger.warn("watchdog cycle failed", e);
			}
			try {
				Thread.sleep(30000);
			} catch (InterruptedException e) {
				logger.error("watchdog interrupted");
				GainServer.exit("watchdog terminated");
				break;
			}
		}
	}
	

}
