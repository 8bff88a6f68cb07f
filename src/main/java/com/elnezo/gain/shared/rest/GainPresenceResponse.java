/*
 * Tells whether a user is online and when they were last seen, in milliseconds, as a JSON answer;
 * only the online flag has a getter.
 */
package com.elnezo.gain.shared.rest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class GainPresenceResponse implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String status;
	private final String userId;
	private final boolean online;
	private final long lastSeenMillis;

	/**
	 * Missing "online" or "lastSeenMillis" keys read as false and 0, the defaults Jackson gives to
	 * primitive parameters.
	 */
	@JsonCreator
	public GainPresenceResponse(
			@JsonProperty("status") String status,
			@JsonProperty("userId") String userId,
			@JsonProperty("online") boolean online,
			@JsonProperty("lastSeenMillis") long lastSeenMillis)
	{
		this.status = status;
		this.userId = userId;
		this.online = online;
		this.lastSeenMillis = lastSeenMillis;
	}

	public boolean isOnline() { return online; }
}
