/*
 * Pairs a long seq with a String data payload as an immutable value that Jackson builds through
 * the annotated constructor; GainCommBatch holds lists of these.
 */
package com.elnezo.gain.shared.rest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class GainCommBlob implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final long seq;
	private final String data;

	@JsonCreator
	public GainCommBlob(@JsonProperty("seq") long seq, @JsonProperty("data") String data)
	{
		this.seq = seq;
		this.data = data;
	}

	public long getSeq()
	{
		return seq;
	}

	public String getData()
	{
		return data;
	}
}
