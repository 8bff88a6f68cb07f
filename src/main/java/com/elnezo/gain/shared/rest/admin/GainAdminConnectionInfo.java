/*
 * Per-user connection record for the admin API. Jackson builds it through the annotated
 * constructor, matching each JSON property name to one parameter. The getters return the stored
 * values unchanged.
 */
package com.elnezo.gain.shared.rest.admin;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Connection information for a single user.
 *
 * Used in GainAdminConnectionsResponse and GainAdminUserInfo.
 * Shows the user's last seen time, remote address, and platform.
 * This is immutable.
 */
public class GainAdminConnectionInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String user;
	private final String remoteAddress;
	private final String clientPlatform;
	private final String activeGameId;
	/**
	 * Both long timing fields are primitives, so they become 0 when the JSON omits them; nothing
	 * here checks that the age agrees with the timestamp.
	 */
	private final long lastSeenTimestamp;
	private final long lastSeenAgeMs;
	/**
	 * Preformatted text kept next to the raw timestamp so it can be shown without parsing; it is
	 * stored as given and may be null.
	 */
	private final String lastSeenFormatted;
	private final boolean connected;

	@JsonCreator
	public GainAdminConnectionInfo(
			@JsonProperty("user") String user,
			@JsonProperty("remoteAddress") String remoteAddress,
			@JsonProperty("clientPlatform") String clientPlatform,
			@JsonProperty("activeGameId") String activeGameId,
			@JsonProperty("lastSeenTimestamp") long lastSeenTimestamp,
			@JsonProperty("lastSeenAgeMs") long lastSeenAgeMs,
			@JsonProperty("lastSeenFormatted") String lastSeenFormatted,
			@JsonProperty("connected") boolean connected) {
		// No null defaults are applied in this constructor, so any of the string fields may come
		// back null from its getter.
		this.user = user;
		this.remoteAddress = remoteAddress;
		this.clientPlatform = clientPlatform;
		this.activeGameId = activeGameId;
		this.lastSeenTimestamp = lastSeenTimestamp;
		this.lastSeenAgeMs = lastSeenAgeMs;
		this.lastSeenFormatted = lastSeenFormatted;
		this.connected = connected;
	}

	public String getUser() { return user; }
	public String getRemoteAddress() { return remoteAddress; }
	public String getClientPlatform() { return clientPlatform; }
	public String getActiveGameId() { return activeGameId; }
	public long getLastSeenTimestamp() { return lastSeenTimestamp; }
	public long getLastSeenAgeMs() { return lastSeenAgeMs; }
	public String getLastSeenFormatted() { return lastSeenFormatted; }
	public boolean isConnected() { return connected; }
}
