/*
 * Result of submitting a turn: a status, the turn number, whether the turn got resolved, and a
 * message that may be null.
 */
package com.elnezo.gain.shared.rest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Answer to a turn submission; 400 answers use the same envelope.
 */
public class GainSubmitTurnResponse implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Jackson matches the JSON "status" string to these constants by name, so any other value
	 * fails to parse.
	 */
	public enum Status
	{
		SUCCESS, REJECTED, ERROR
	}

	private final Status status;
	private final int turn;
	/**
	 * A plain boolean, so an answer without "turnResolved" reads as false.
	 */
	private final boolean turnResolved;
	private final String message;  // nullable

	@JsonCreator
	public GainSubmitTurnResponse(
			@JsonProperty("status") Status status,
			@JsonProperty("turn") int turn,
			@JsonProperty("turnResolved") boolean turnResolved,
			@JsonProperty("message") String message)
	{
		this.status = status;
		this.turn = turn;
		this.turnResolved = turnResolved;
		this.message = message;
	}

	public Status getStatus() { return status; }

	public String getMessage() { return message; }
}
