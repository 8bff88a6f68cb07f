/*
 * Carries a list of user records with a total count; a null list is replaced by an empty ArrayList
 * before it is stored.
 */
package com.elnezo.gain.shared.rest.admin;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Admin response listing users with a total count.
 */
public class GainAdminUsersListResponse implements Serializable {
	private static final long serialVersionUID = 1L;

	private final List<GainAdminUserInfo> users;
	private final int totalCount;

	@JsonCreator
	public GainAdminUsersListResponse(
			@JsonProperty("users") List<GainAdminUserInfo> users,
			@JsonProperty("totalCount") int totalCount) {
		this.users = users != null ? users : new ArrayList<>();
		// totalCount is kept exactly as passed and is not derived from users.size().
		this.totalCount = totalCount;
	}

	public List<GainAdminUserInfo> getUsers() { return users; }
	public int getTotalCount() { return totalCount; }
}
