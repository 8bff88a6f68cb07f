/*
 * Describes one invite between an inviter and an invitee for a given gameId, with a timestamp and
 * an optional scenario. Jackson can fill it either through the annotated constructor or through
 * the no-arg constructor and setters, and value equality covers all five fields.
 */
package com.elnezo.gain.shared.rest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

public class GainInviteInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String gameId;
	private String inviter;
	private String invitee;
	private long timestamp;
	private String scenario;  // nullable

	// jackson no-arg constructor
	public GainInviteInfo() {}

	@JsonCreator
	public GainInviteInfo(
			@JsonProperty("gameId") String gameId,
			@JsonProperty("inviter") String inviter,
			@JsonProperty("invitee") String invitee,
			@JsonProperty("timestamp") long timestamp,
			@JsonProperty("scenario") String scenario)
	{
		this.gameId = gameId;
		this.inviter = inviter;
		this.invitee = invitee;
		this.timestamp = timestamp;
		this.scenario = scenario;
	}

	public String getGameId() { return gameId; }
	public void setGameId(String gameId) { this.gameId = gameId; }

	public String getInviter() { return inviter; }
	public void setInviter(String inviter) { this.inviter = inviter; }

	public String getInvitee() { return invitee; }
	public void setInvitee(String invitee) { this.invitee = invitee; }

	public long getTimestamp() { return timestamp; }
	public void setTimestamp(long timestamp) { this.timestamp = timestamp; }

	public String getScenario() { return scenario; }
	public void setScenario(String scenario) { this.scenario = scenario; }

	/**
	 * Compares every field, using Objects.equals so that null gameId, inviter, invitee or scenario
	 * values match each other; because getClass is compared, an instance of a subclass never
	 * equals an instance of this class.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		GainInviteInfo that = (GainInviteInfo) o;
		return timestamp == that.timestamp &&
				Objects.equals(gameId, that.gameId) &&
				Objects.equals(inviter, that.inviter) &&
				Objects.equals(invitee, that.invitee) &&
				Objects.equals(scenario, that.scenario);
	}

	/**
	 * Hashes the same five fields that equals compares; changing one through a setter while the
	 * object sits in a hash-based collection changes its hash.
	 */
	@Override
	public int hashCode()
	{
		return Objects.hash(gameId, inviter, invitee, timestamp, scenario);
	}

	@Override
	public String toString()
	{
		// A null scenario prints as 'null' inside quotes.
		return "GainInviteInfo{" +
				"gameId='" + gameId + '\'' +
				", inviter='" + inviter + '\'' +
				", invitee='" + invitee + '\'' +
				", timestamp=" + timestamp +
				", scenario='" + scenario + '\'' +
				'}';
	}
}
