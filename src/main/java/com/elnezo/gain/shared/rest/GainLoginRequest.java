/*
 * Login credentials carried under the JSON keys "username" and "password"; Jackson reads them
 * through the annotated constructor and writes them through the getters.
 */
package com.elnezo.gain.shared.rest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class GainLoginRequest implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String username;
	private final String password;

	@JsonCreator
	public GainLoginRequest(
			@JsonProperty("username") String username,
			@JsonProperty("password") String password)
	{
		this.username = username;
		this.password = password;
	}

	public String getUsername() { return username; }

	public String getPassword() { return password; }
}
