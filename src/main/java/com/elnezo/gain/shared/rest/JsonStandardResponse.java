/*
 * Pairs a SUCCESS or ERROR status with a message; the constructor sets both, and neither changes
 * afterwards.
 */
package com.elnezo.gain.shared.rest;

public class JsonStandardResponse {

	public enum JsonStatusResponse {
		SUCCESS, ERROR
	};
	private final JsonStatusResponse status;
	private final String message;

	public JsonStandardResponse(JsonStatusResponse stat, String msg) {
		this.status = stat;
		this.message = msg;
	}

}
