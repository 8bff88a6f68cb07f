package com.elnezo.gain.shared.commands.game;

/**
 * En-route command announcing the client is 'ready' for the game.
 * 
 * Not to be confused with StartGameCommand. 
 */
public class GainPlayerReady implements GainConfigureCommand {

	/**
	 * Carries no fields; the message type alone announces readiness.
	 */
	private static final long serialVersionUID = 1L;

	@Override
	public String toString() {
		return "GainPlayerReady";
	}
}
