/*
 * A Runnable that drives the lobby's connection loop on the thread that runs it, while a daemon
 * thread watches whether the lobby should reactivate itself. While the context is active, each
 * pass, about one per second, either drops a connection held without authentication, polls the
 * game list, or after a failed poll reconnects if authenticated, reporting each step through the
 * lobby callbacks. Both loops end only once the package-visible done flag is set.
 */
package com.elnezo.hexgain.client.lobby;

import com.elnezo.gain.client.GainContext;
import com.elnezo.gain.client.lobby.GainLobbyClient;
import com.elnezo.gain.client.lobby.GainServerAddress;
import com.elnezo.gain.client.lobby.GuiLobby;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LobbyRefresh implements Runnable
{
	private static Logger logger = LoggerFactory.getLogger(LobbyRefresh.class.getSimpleName());
	private final GainContext context;
	private final GainLobbyClient lobbyClient;
	private final GuiLobby lobby;
	/**
	 * Setting this to true ends both loops at their next check.
	 */
	boolean done = false;
	/**
	 * Compared with the client's keep-alive age; going over it only logs a warning and never
	 * triggers a reconnect.
	 */
	private long keepAliveReconnectionThreshold = 30000L;

	public LobbyRefresh(GuiLobby lobby, GainContext context, GainLobbyClient lobbyClient)
	{
		super();
		this.lobby = lobby;
		this.context = context;
		this.lobbyClient = lobbyClient;
	}
	
	private void watchActivation()
	{
		while(!done)
		{
			try
			{
				// Checked every 50 ms; the lobby is activated only when the context is inactive
				// and the lobby asks for it.
				if(!context.isActive() && lobby.shouldSelfActivate())
				{
					lobby.activate();
				}
				Thread.sleep(50);
			}
			catch (InterruptedException e)
			{
				logger.info("interrupted");
			}
		}
		
	}

	@Override
	public void run()
	{
		Thread activation = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				watchActivation();
			}
		});
		activation.setName("LobbyActivation");
		activation.setDaemon(true);
		activation.start();

		// The loop starts as disconnected and tells the lobby so once up front; after that
		// onDisconnected fires only when a connected state is lost.
		boolean prevConnectionStatus = false;
		lobby.onDisconnected();
		
		while (!done)
		{
			try
			{
				if (context.isActive())
				{
					boolean connectionOk = false;
					// Without authentication no connection is kept; this pass counts as failed and
					// reaches the reconnect branch, which then does nothing.
					if (!lobby.authenticated() && lobbyClient.isConnected())
					{
						lobbyClient.disconnect();
					}
					else if (lobby.canPollGames())
					{
						connectionOk = tryListGames();
					}
					else
					{
						connectionOk = true; // not polling games anyway
					}

					if (connectionOk)
					{
						//
						// keep alive older than the threshold - warn only
						//
						long lastKeepAliveAge = lobbyClient.getKeepAliveAge();
						if (lastKeepAliveAge > keepAliveReconnectionThreshold)
						{
							logger.warn("last keep alive age :" + lastKeepAliveAge);
						}
					}
					else
					{
						if (prevConnectionStatus)
						{
							lobby.onDisconnected();
						}

						prevConnectionStatus = false;
						final boolean authenticated = lobby.authenticated();
						if (authenticated)
						{
							final GainServerAddress adminServer = lobby.getServer();
							lobby.onConnecting(adminServer);
							try
							{
								// Any existing connection is closed before connecting;
								// prevConnectionStatus turns true only if connect returns without
								// an IOException.
								lobbyClient.disconnect();
								logger.info("connecting user:" + lobby.getUser() + " at " + adminServer);
								lobbyClient.connect();
								lobby.onConnected();
								prevConnectionStatus = true;
							}
							catch (IOException e)
							{
								logger.info("failed to connect", e);
								lobby.onConnectionFailed(adminServer,e);
							}
						}
					}
					// Active passes run once a second, inactive ones every 50 ms.
					Thread.sleep(1000);
				}
				else
				{
					Thread.sleep(50);
				}
			}
			catch (InterruptedException e)
			{
				logger.info("interrupted");
			}
		}
	}

	private int consecutiveListFailures = 0;
	/**
	 * With a limit of 2, a first failed listing still reports OK and the second consecutive
	 * failure reports a broken connection; one success resets the count.
	 */
	private static final int MAX_LIST_FAILURES_BEFORE_DISCONNECT = 2; // 2 seconds of failures
	
	/**
	 * Try to list games. Returns true if connection seems OK.
	 * Only reports a broken connection after consecutive failures.
	 */
	private boolean tryListGames()
	{
		// Not being connected counts as failed at once and leaves the failure counter unchanged.
		if (lobbyClient.isConnected())
		{
			try
			{
				lobbyClient.listGames();
				consecutiveListFailures = 0; // Reset on success
				return true;
			}
			catch (IOException e)
			{
				consecutiveListFailures++;
				logger.warn("failed to list (failure " + consecutiveListFailures + "): " + e.getMessage());
				// Don't immediately trigger disconnection - allow a few failures
				if (consecutiveListFailures < MAX_LIST_FAILURES_BEFORE_DISCONNECT)
				{
					return true; // Pretend OK for now
				}
				return false; // Too many consecutive failures
			}
		}
		return false; // Not connected
	}
}
