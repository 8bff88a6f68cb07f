/*
 * Lobby command wrapping one GameConfiguration that is fixed at construction and returned by the
 * getter.
 */
package com.elnezo.gain.shared.commands.lobby;

import com.elnezo.gain.shared.game.GameConfiguration;

/**
 * En-route command declaring intent to open a game.
 */
public class OpenGameCommand implements LobbyCommand {
	private static final long serialVersionUID = 1L;

	/**
	 * Held by reference; no copy is made.
	 */
	private final GameConfiguration configuration;

	public GameConfiguration getConfiguration() {
		return configuration;
	}

	public OpenGameCommand(GameConfiguration configuration) {
		this.configuration = configuration;
	}
}
