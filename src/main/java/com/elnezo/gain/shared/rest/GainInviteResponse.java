/*
 * Reports the result of an invite operation as a status string, the GainInviteInfo involved and an
 * optional message; the constructor marked @JsonCreator is the one Jackson calls.
 */
package com.elnezo.gain.shared.rest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class GainInviteResponse implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Expected status values; the status field itself is a plain String, and nothing here checks
	 * it against these.
	 */
	public static final String STATUS_OK = "OK";
	public static final String STATUS_ERROR = "ERROR";

	private String status;
	private GainInviteInfo invite;
	private String message;

	// jackson no-arg constructor
	public GainInviteResponse() {}

	/**
	 * Leaves message null.
	 */
	public GainInviteResponse(String status, GainInviteInfo invite)
	{
		this(status, invite, null);
	}

	@JsonCreator
	public GainInviteResponse(
			@JsonProperty("status") String status,
			@JsonProperty("invite") GainInviteInfo invite,
			@JsonProperty("message") String message)
	{
		this.status = status;
		this.invite = invite;
		this.message = message;
	}

	public String getStatus() { return status; }
	public void setStatus(String status) { this.status = status; }

	public GainInviteInfo getInvite() { return invite; }
	public void setInvite(GainInviteInfo invite) { this.invite = invite; }

	public String getMessage() { return message; }
	public void setMessage(String message) { this.message = message; }
}
