/*
 * Request to join a game, naming the user and the slot to take; Jackson reads it through the
 * annotated constructor and writes it through the two getters.
 */
package com.elnezo.gain.shared.rest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class GainJoinGameRequest implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String userName;
	private final String slotId;

	@JsonCreator
	public GainJoinGameRequest(
			@JsonProperty("userName") String userName,
			@JsonProperty("slotId") String slotId)
	{
		this.userName = userName;
		this.slotId = slotId;
	}

	public String getUserName() { return userName; }

	public String getSlotId() { return slotId; }
}
