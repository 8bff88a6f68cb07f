package com.elnezo.gain.shared.rest.admin;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Response body for admin custom actions.
 *
 * 'status' is "OK" on success, "ERROR" on failure.
 * 'data' carries optional return values keyed by string; never null.
 */
public class GainAdminActionResponse implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String status;
	private final String message;
	private final Map<String, Object> data;

	/** Convenience factory for a successful response with no additional data. */
	public static GainAdminActionResponse ok(String message) {
		// A null data value becomes an empty map, as in the constructor.
		return new GainAdminActionResponse("OK", message, null);
	}

	/** Convenience factory for a successful response with return data. */
	public static GainAdminActionResponse ok(String message, Map<String, Object> data) {
		return new GainAdminActionResponse("OK", message, data);
	}

	/** Convenience factory for an error response. */
	public static GainAdminActionResponse error(String message) {
		return new GainAdminActionResponse("ERROR", message, null);
	}

	@JsonCreator
	public GainAdminActionResponse(
			@JsonProperty("status") String status,
			@JsonProperty("message") String message,
			@JsonProperty("data") Map<String, Object> data) {
		this.status = status;
		this.message = message;
		// Data is never null after construction. A map that is passed in is stored without
		// copying.
		this.data = data != null ? data : new HashMap<>();
	}

	public String getStatus() { return status; }
	/**
	 * The check ignores case, so "ok" also counts as success. Any other status, including null,
	 * reads as failure.
	 */
	public boolean isSuccess() { return "OK".equalsIgnoreCase(status); }
	public String getMessage() { return message; }
	public Map<String, Object> getData() { return data; }
}
