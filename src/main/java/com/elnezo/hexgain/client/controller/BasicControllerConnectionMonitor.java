/*
 * Runs a background loop that waits two seconds between iterations. While the session is open,
 * each iteration sends a keep-alive request through the controller. While it is closed, it closes
 * the session, reconnects and asks the server to resync. Connection health goes into the shared
 * model. The loop ends when the game finishes, the session reports an end reason, stop sets the
 * flag, or the thread is interrupted.
 */
package com.elnezo.hexgain.client.controller;

import com.elnezo.gain.client.lobby.GainServerAddress;
import com.elnezo.gain.infra.platform.comm.client.ClientSession;
import com.elnezo.gain.shared.commands.game.GainGameControlCommand;
import com.elnezo.hexgain.client.model.ConnectionStatus;
import com.elnezo.hexgain.client.model.Model;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BasicControllerConnectionMonitor {
	private final Logger logger;
	private final ClientSession session;
	private final Model model;
	private final GainServerAddress server;
	private final BasicController controller;

	/**
	 * Sleep after each iteration, so at most one keep-alive request is sent per interval.
	 */
	public static final int keepAliveRateMsec = 2000;
	private volatile boolean terminate;
	private volatile boolean running;
	/**
	 * At one request per 2000 ms, 8000 ms is about four missed keep-alives before the session is
	 * closed.
	 */
	public static final long maxAgeKeepAliveBeforeDeclaringDisconnectionMsec = 8000;
	/**
	 * When true, the loop calls startGame as soon as the model reports that the game can start.
	 */
	private final boolean autoStart;
	/**
	 * Touched only by the loop thread; repeated identical connect errors are logged once.
	 */
	private String lastConnectError;

	public BasicControllerConnectionMonitor(BasicController controller, GainServerAddress server,
			ClientSession session, Model model, boolean autoStart) {
		this.session = session;
		this.model = model;
		this.server = server;
		this.autoStart = autoStart;
		this.controller = controller;
		this.logger = LoggerFactory.getLogger(BasicControllerConnectionMonitor.class.getSimpleName() + "_" + model.getMyPlayerName());
	}

	private class RefreshThread implements Runnable {

		/**
		 * -1 means no good keep-alive has been recorded, so no timeout applies. For example, last
		 * good at 10000 and now 18500 gives an age of 8500, over the limit, so the session is
		 * closed.
		 */
		private void checkCloseDueToTimeout() {
			long lastGoodKeepAlive = model.getLastGoodKeepAlive();
			if (lastGoodKeepAlive != -1) {
				long now = System.currentTimeMillis();
				long lastKeepAliveAgeMs = now - lastGoodKeepAlive;
				if (lastKeepAliveAgeMs > maxAgeKeepAliveBeforeDeclaringDisconnectionMsec) {
					// server away for too long -> close, so the next iteration reconnects
					logger.warn("closing gameClient due to timeout:" + lastKeepAliveAgeMs);
					model.setConnectionBad(ConnectionStatus.NO_RESPONSES, ConnectionHint.NO_ANSWER.text());
					// Closing sends the next iteration down the reconnect branch.
					session.close();
				}

			}
		}

		@Override
		public void run() {
			while (!terminate) {
				try {
					// if game finished or error - stop the connection monitor thread!
					String endReason = session.getEndReason();
					// Closes the session and leaves the loop, so after the game ends the monitor
					// no longer reconnects.
					if (model.isGameFinished() || endReason != null) {
						logger.info(
								"game over (" + (endReason != null ? endReason : "finished") + "), stopping the connection monitor");
						session.close();
						break;
					}
					// do one iteration
					if (session.isOpen()) {
						try {
							controller.controlCommand(GainGameControlCommand.Command.REQUEST_KEEPALIVE);
						} catch (IOException e) {
							model.setConnectionBad(ConnectionStatus.FAILED_TO_SEND, ConnectionHint.of(e).text());
						}
						// startGame clears canStart after sending START, so later iterations do
						// not start again.
						if (autoStart && model.canStart()) {
							logger.info("starting game");
							controller.startGame();
						}
						// lastGoodKeepAlive is only bumped when keep-alive messages are received.
						// A timeout closes the session; the next iteration reconnects.
						checkCloseDueToTimeout();
					} else {
						try {
							logger.info("no connection. verifying close and reconnecting (blocking)");
							session.close();
							session.connect(server.getHostName(), server.getPort());
							logger.info("reconnected, requesting sync");
							model.setConnectionOk(null, System.currentTimeMillis());
							// the view may have missed changes while the connection was down:
							// ask the server to resynchronize
							controller.controlCommand(GainGameControlCommand.Command.SYNC);
						} catch (IOException e) {
							// reconnecting frequently - avoid printing the same error repeatedly
							if (!String.valueOf(e.getMessage()).equals(lastConnectError)) {
								lastConnectError = String.valueOf(e.getMessage());
								logger.warn("failed to connect: " + lastConnectError);
							}
							model.setConnectionBad(ConnectionStatus.FAILED_TO_CONNECT, ConnectionHint.of(e).text());
						} catch (InterruptedException e) {
							// from connect(blocking)
							model.setConnectionBad(ConnectionStatus.FAILED_TO_CONNECT);
						}
					}
					// An interrupt here or in connect ends the thread; stop only takes effect at
					// the next loop check.
					Thread.sleep(keepAliveRateMsec);
				} catch (InterruptedException e1) {
					logger.warn("game keep alive thread interrupted - exiting");
					break;
				}
			}
			// Cleared on every exit path of the loop, so isRunning turns false only after the
			// thread finishes.
			running = false;
			logger.info("keep alive thread exited");
		}
	}

	public void start() {
		logger.info("starting game client keep alive thread");
		terminate = false;
		// Set before the thread starts, so isRunning is true at once.
		running = true;
		Thread t = new Thread(new RefreshThread());
		t.setName("contConMon" + "_" + model.getMyPlayerName());
		t.start();
	}

	/**
	 * whether the keep alive thread is still running
	 * 
	 * @return true until the keep alive thread exits
	 */
	public boolean isRunning() {
		return running;
	}

	public void stop() {
		logger.info("stopping game client keep alive thread");
		terminate = true;
	}
}
