package com.elnezo.gain.shared.rest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Answer to a login: on "OK" it carries the session token and its lifetime in seconds;
 * on "ERROR" the token is null and 'message' says why.
 */
public class GainLoginResponse implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String status;
	private final String username;
	private final String token;
	/**
	 * A missing "ttlSeconds" reads as 0.
	 */
	private final long ttlSeconds;
	private final String message;

	@JsonCreator
	public GainLoginResponse(
			@JsonProperty("status") String status,
			@JsonProperty("username") String username,
			@JsonProperty("token") String token,
			@JsonProperty("ttlSeconds") long ttlSeconds,
			@JsonProperty("message") String message)
	{
		this.status = status;
		this.username = username;
		this.token = token;
		this.ttlSeconds = ttlSeconds;
		this.message = message;
	}

	/**
	 * Null on "ERROR". With no status getter, a null token signals a failed login, and getMessage
	 * says why.
	 */
	public String getToken() { return token; }

	public String getMessage() { return message; }
}
