/*
 * Checked exception carrying only a reason message for server errors.
 */
package com.elnezo.gain.server.game;

public class GainServerException extends Exception {

	private static final long serialVersionUID = 1L;

	public GainServerException(String reason) {
		super(reason);
	}
}
