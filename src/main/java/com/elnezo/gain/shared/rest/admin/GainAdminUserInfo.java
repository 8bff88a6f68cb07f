/*
 * Admin view of one user, built by Jackson through the annotated constructor, holding a profile
 * Entity, a list of asset Entities and a list of connection records. Null inputs are normalized:
 * status falls back to "active", and the assets, connections and summary collections fall back to
 * new empty instances. Username and profile stay null when absent.
 */
package com.elnezo.gain.shared.rest.admin;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elnezo.gain.shared.entities.Entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Detailed information about a single user, as seen by the admin API.
 *
 * Additional summary values can be carried in the customMetagameSummary map.
 */
public class GainAdminUserInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String username;
	private final String status;                            // defaults to "active"
	/**
	 * assetCount is stored as sent and is not derived from the assets list, so it can be nonzero
	 * while assets is empty.
	 */
	private final int assetCount;
	private final Entity profile;
	private final List<Entity> assets;                       // empty if absent
	private final List<GainAdminConnectionInfo> connections;
	private final Map<String, Object> customMetagameSummary;

	@JsonCreator
	public GainAdminUserInfo(
			@JsonProperty("username") String username,
			@JsonProperty("status") String status,
			@JsonProperty("assetCount") int assetCount,
			@JsonProperty("profile") Entity profile,
			@JsonProperty("assets") List<Entity> assets,
			@JsonProperty("connections") List<GainAdminConnectionInfo> connections,
			@JsonProperty("customMetagameSummary") Map<String, Object> customMetagameSummary) {
		this.username = username;
		// Only null triggers the "active" default; an empty string or any other value is kept as
		// given.
		this.status = status != null ? status : "active";
		this.assetCount = assetCount;
		this.profile = profile;
		this.assets = assets != null ? assets : new ArrayList<>();
		this.connections = connections != null ? connections : new ArrayList<>();
		this.customMetagameSummary = customMetagameSummary != null ? customMetagameSummary : new HashMap<>();
	}

	public String getUsername() { return username; }
	public String getStatus() { return status; }
	public int getAssetCount() { return assetCount; }
	public Entity getProfile() { return profile; }
	public List<Entity> getAssets() { return assets; }
	public List<GainAdminConnectionInfo> getConnections() { return connections; }
	public Map<String, Object> getCustomMetagameSummary() { return customMetagameSummary; }
}
