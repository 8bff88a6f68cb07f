/*
 * Holds one batch of GainCommBlob entries together with a lastSeq value and a gap flag. Jackson
 * builds it through the annotated constructor, and it is read back only through getters.
 */
package com.elnezo.gain.shared.rest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GainCommBatch implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final List<GainCommBlob> blobs;
	private final long lastSeq;
	private final boolean gap;

	@JsonCreator
	public GainCommBatch(@JsonProperty("blobs") List<GainCommBlob> blobs,
						 @JsonProperty("lastSeq") long lastSeq,
						 @JsonProperty("gap") boolean gap)
	{
		// A missing or null blobs list becomes an empty list, so getBlobs never returns null.
		this.blobs = blobs != null ? blobs : new ArrayList<>();
		this.lastSeq = lastSeq;
		this.gap = gap;
	}

	public List<GainCommBlob> getBlobs()
	{
		return blobs;
	}

	public long getLastSeq()
	{
		return lastSeq;
	}

	public boolean isGap()
	{
		return gap;
	}
}
