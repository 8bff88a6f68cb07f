/*
 * Returns a list of GainInviteInfo entries with a status string and an optional message, mirroring
 * GainInviteResponse but for many invites. Both the no-arg constructor and the @JsonCreator
 * constructor start invites as an empty list rather than null.
 */
package com.elnezo.gain.shared.rest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GainInvitesListResponse implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static final String STATUS_OK = "OK";
	public static final String STATUS_ERROR = "ERROR";

	private String status;
	private List<GainInviteInfo> invites;
	private String message;

	// jackson no-arg constructor
	public GainInvitesListResponse() 
	{
		this.invites = new ArrayList<>();
	}

	/**
	 * Delegates with a null message; a null invites list is still replaced by an empty one.
	 */
	public GainInvitesListResponse(String status, List<GainInviteInfo> invites)
	{
		this(status, invites, null);
	}

	@JsonCreator
	public GainInvitesListResponse(
			@JsonProperty("status") String status,
			@JsonProperty("invites") List<GainInviteInfo> invites,
			@JsonProperty("message") String message)
	{
		this.status = status;
		this.invites = invites != null ? invites : new ArrayList<>();
		this.message = message;
	}

	public String getStatus()
	{
		return status;
	}

	public void setStatus(String status)
	{
		this.status = status;
	}

	public List<GainInviteInfo> getInvites()
	{
		return invites;
	}

	/**
	 * Stores the list as given, without the null-to-empty replacement the constructors apply.
	 */
	public void setInvites(List<GainInviteInfo> invites)
	{
		this.invites = invites;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}
}
