/*
 * Carries the invitee, inviter and optional scenario sent to ask for an invite; Jackson uses the
 * three-argument constructor, while the shorter constructors let callers omit trailing fields.
 */
package com.elnezo.gain.shared.rest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class GainInviteRequest implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String invitee;
	private String inviter;
	private String scenario;

	// jackson no-arg constructor
	public GainInviteRequest() {}

	/**
	 * Leaves inviter and scenario null.
	 */
	public GainInviteRequest(String invitee)
	{
		this(invitee, null, null);
	}

	/**
	 * Leaves scenario null, so a request built here has no scenario.
	 */
	public GainInviteRequest(String invitee, String inviter)
	{
		this(invitee, inviter, null);
	}

	/**
	 * Takes fields in invitee, inviter, scenario order, which differs from the
	 * inviter-then-invitee order of GainInviteInfo.
	 */
	@JsonCreator
	public GainInviteRequest(
			@JsonProperty("invitee") String invitee,
			@JsonProperty("inviter") String inviter,
			@JsonProperty("scenario") String scenario)
	{
		this.invitee = invitee;
		this.inviter = inviter;
		this.scenario = scenario;
	}

	public String getInvitee() { return invitee; }
	public void setInvitee(String invitee) { this.invitee = invitee; }

	public String getInviter() { return inviter; }
	public void setInviter(String inviter) { this.inviter = inviter; }

	public String getScenario() { return scenario; }
	public void setScenario(String scenario) { this.scenario = scenario; }
}
