package com.elnezo.gain.shared.rest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * One line of a game's chat. The server assigns 'id' and 'timestamp'; a client sends only
 * game, sender and text.
 */
public class GainChatMessage implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String id;  // null until stored by the server
	private final String gameId;
	private final String sender;
	private final String text;
	/**
	 * Primitive: a JSON body without "timestamp" reads as 0, the same as the client form.
	 */
	private final long timestamp;

	/** Client form: a message to send. */
	public GainChatMessage(String gameId, String sender, String text)
	{
		// A null id and a 0 timestamp mark a message the server has not stored yet; the server
		// assigns both.
		this(null, gameId, sender, text, 0L);
	}

	@JsonCreator
	public GainChatMessage(
			@JsonProperty("id") String id,
			@JsonProperty("gameId") String gameId,
			@JsonProperty("sender") String sender,
			@JsonProperty("text") String text,
			@JsonProperty("timestamp") long timestamp)
	{
		this.id = id;
		this.gameId = gameId;
		this.sender = sender;
		this.text = text;
		this.timestamp = timestamp;
	}

	public String getId() { return id; }

	public String getSender() { return sender; }

	public String getText() { return text; }
}
