package com.elnezo.hexgain.client.controller;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * A short, ascii-only phrase describing what is currently wrong with the
 * connection to the server, derived from a connection failure through
 * {@link #of(Throwable)}.
 *
 * Pure UI hint: it changes nothing about reconnect behavior.
 */
public enum ConnectionHint {

	/** the port is closed: the server process is not running */
	SERVER_DOWN("server down"),

	/** no route to the host at all: local network / DNS problem */
	NO_NETWORK("no network"),

	/** we do reach the host, but it did not answer (throttle / hang) */
	NO_ANSWER("no answer"),

	/** fallback for anything we cannot name */
	UNKNOWN("no connection");

	private final String text;

	ConnectionHint(String text) {
		this.text = text;
	}

	public String text() {
		return text;
	}

	/**
	 * derivation priority: 1. no dns/route, 2. port closed (refused), 3. reachable
	 * but no response, 4. other connect failures
	 */
	public static ConnectionHint of(Throwable error) {
		// unwrap to the root cause - the useful type/message is usually nested
		Throwable root = error;
		// Walks to the deepest cause, stopping when a cause is null or the exception itself.
		while (root.getCause() != null && root.getCause() != root) {
			root = root.getCause();
		}

		// A null message becomes empty, so only the type checks can match. Lower-casing makes the
		// phrase checks case-insensitive.
		String msg = root.getMessage() == null ? "" : root.getMessage().toLowerCase();

		// 1. bad host name, no route, or unreachable: the local network / dns is broken
		if (root instanceof UnknownHostException || msg.contains("unreachable")
				|| msg.contains("no route to host")) {
			return NO_NETWORK;
		}

		// 2. the host answers but the port is closed: the server process is not running
		if (msg.contains("refused")) {
			return SERVER_DOWN;
		}

		// 3. we reach the host, it just does not answer (throttle / hang)
		if (root instanceof SocketTimeoutException || msg.contains("timed out")
				|| msg.contains("timeout")) {
			return NO_ANSWER;
		}

		// Checked last, so a ConnectException whose message says "timed out" is reported as
		// NO_ANSWER, not SERVER_DOWN.
		if (root instanceof ConnectException) {
			// connection-level refusal reported without the word itself
			return SERVER_DOWN;
		}

		return UNKNOWN;
	}
}
