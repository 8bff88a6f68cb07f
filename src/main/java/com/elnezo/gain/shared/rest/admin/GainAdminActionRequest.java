package com.elnezo.gain.shared.rest.admin;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Request body for admin custom actions.
 *
 * 'reason'  is an optional human-readable note.
 * 'params'  are key-value pairs for the action; never null.
 */
public class GainAdminActionRequest implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String action;
	private final String reason;
	private final Map<String, Object> params;

	/** Minimal constructor for actions with no parameters. */
	public GainAdminActionRequest(String action) {
		// The reason stays null and params becomes an empty map.
		this(action, null, null);
	}

	@JsonCreator
	public GainAdminActionRequest(
			@JsonProperty("action") String action,
			@JsonProperty("reason") String reason,
			@JsonProperty("params") Map<String, Object> params) {
		this.action = action;
		this.reason = reason;
		// A null params value is replaced by an empty HashMap, so readers never need a null check.
		// A map that is passed in is kept as is, not copied, so later changes by the caller show
		// through.
		this.params = params != null ? params : new HashMap<>();
	}

	public String getAction() { return action; }
	public String getReason() { return reason; }
	public Map<String, Object> getParams() { return params; }
}
