/*
 * Holds a game's chat history as a JSON envelope with a status and a game id; Jackson builds it
 * through the annotated constructor.
 */
package com.elnezo.gain.shared.rest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GainChatHistoryResponse implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String status;
	private final String gameId;
	private final List<GainChatMessage> messages;

	@JsonCreator
	public GainChatHistoryResponse(
			@JsonProperty("status") String status,
			@JsonProperty("gameId") String gameId,
			@JsonProperty("messages") List<GainChatMessage> messages)
	{
		this.status = status;
		this.gameId = gameId;
		// A missing or null "messages" key gives an empty list, so getMessages never returns null;
		// a given list is copied, so later changes to the caller's list do not reach this
		// response.
		this.messages = (messages != null) ? new ArrayList<>(messages) : new ArrayList<>();
	}

	public List<GainChatMessage> getMessages() { return messages; }
}
