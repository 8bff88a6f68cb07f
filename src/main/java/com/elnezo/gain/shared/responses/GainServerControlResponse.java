/*
 * Server reply to a control request: a ServerResponse signal kind plus one string argument, taken
 * from the constructor's playerToken parameter and returned by getArgs.
 */
package com.elnezo.gain.shared.responses;

import com.elnezo.gain.shared.GainMessage;

public class GainServerControlResponse implements GainMessage {
	private final ServerResponse response;
	private final String args;
	private static final long serialVersionUID = 1L;

	public GainServerControlResponse(ServerResponse response, String playerToken) {
		super();
		this.response = response;
		// May be null, as the list response passes.
		this.args = playerToken;
	}

	public String toString() {
		return "GainServerControlResponse [response=" + response + ", args=" + args + "]";
	}

	public static enum ServerResponse {
		LISTED_SIGNAL, JOINED_SIGNAL, FAIL_SIGNAL, GAMES_SIGNAL, OPENED_SIGNAL, STARTED_SIGNAL, CLOSED_SIGNAL, INVITE_SENT_SIGNAL, GET_PIECES_SIGNAl
	}

	public ServerResponse getResponse() {
		return response;
	}

	public String getArgs() {
		return args;
	}
}
