/*
 * Immutable serializable pair of a file name and an integer point offset, both fixed by the
 * constructor.
 */
package com.elnezo.hexgain.shared;

import com.elnezo.gain.infra.GainPointInt;

import java.io.Serializable;

public class GainTile implements Serializable {
	private static final long serialVersionUID = -3956665915585030260L;
	private final String fileName;
	public String getFileName() {
		return fileName;
	}
	public GainPointInt getOffset() {
		return offset;
	}
	private final GainPointInt offset;
	public GainTile(String fileName, GainPointInt offset) {
		this.fileName = fileName;
		this.offset = offset;
	}
}
