package com.elnezo.gain.client.rest;

import java.io.IOException;

/**
 * The server refused a request with a client error (HTTP 4xx): the request reached the server and
 * was understood, so retrying it unchanged will not help.
 */
public class GainRestRejectedException extends IOException {

	private static final long serialVersionUID = 1L;

	private final int code;
	/**
	 * Null when the server gave no explanation.
	 */
	private final String reason;

	/**
	 * @param httpCode the HTTP status code of the refusal
	 * @param message  the full description, for logs
	 * @param reason   the server's own explanation, suitable for showing to a user (may be null)
	 */
	public GainRestRejectedException(final int httpCode, final String message, final String reason) {
		// As an IOException it is also caught by handlers for network failures; getCode and
		// getReason tell a refusal apart.
		super(message);
		this.code = httpCode;
		this.reason = reason;
	}

	/**
	 * @return the HTTP status code of the refusal
	 */
	public int getCode() {
		return this.code;
	}

	/**
	 * @return the server's explanation of the refusal (may be null)
	 */
	public String getReason() {
		return this.reason;
	}
}
