package com.elnezo.gain.shared.rest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Answer to a user registration or lookup. 'status' is "OK", "ALREADY_EXISTS" or "ERROR".
 */
public class GainRegisterUserResponse implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * isSuccess compares ignoring case, so "ok" counts as well; a null status counts as failure.
	 */
	public static final String STATUS_OK = "OK";
	public static final String STATUS_ALREADY_EXISTS = "ALREADY_EXISTS";
	/**
	 * Never tested directly: any status other than OK and ALREADY_EXISTS is a failure for
	 * isSuccess.
	 */
	public static final String STATUS_ERROR = "ERROR";

	private final String status;
	private final String username;
	private final String message;

	@JsonCreator
	public GainRegisterUserResponse(
			@JsonProperty("status") String status,
			@JsonProperty("username") String username,
			@JsonProperty("message") String message)
	{
		this.status = status;
		this.username = username;
		this.message = message;
	}

	public String getStatus() { return status; }

	/** True when the user exists after the call: newly registered or already registered. */
	public boolean isSuccess() { return STATUS_OK.equalsIgnoreCase(status) || STATUS_ALREADY_EXISTS.equalsIgnoreCase(status); }

	public String getMessage() { return message; }
}
