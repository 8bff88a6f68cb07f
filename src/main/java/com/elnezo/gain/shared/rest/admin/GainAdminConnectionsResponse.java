/*
 * Wraps a list of connection records and an active count. A null or missing list is replaced by an
 * empty ArrayList, so callers can iterate without a null check.
 */
package com.elnezo.gain.shared.rest.admin;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Admin response listing user connections along with the active count.
 */
public class GainAdminConnectionsResponse implements Serializable {
	private static final long serialVersionUID = 1L;

	private final List<GainAdminConnectionInfo> connections;
	private final int activeCount;

	@JsonCreator
	public GainAdminConnectionsResponse(
			@JsonProperty("connections") List<GainAdminConnectionInfo> connections,
			@JsonProperty("activeCount") int activeCount) {
		this.connections = connections != null ? connections : new ArrayList<>();
		// activeCount is stored as sent and not recomputed from the list, so it can differ from
		// connections.size().
		this.activeCount = activeCount;
	}

	public List<GainAdminConnectionInfo> getConnections() { return connections; }
	public int getActiveCount() { return activeCount; }
}
