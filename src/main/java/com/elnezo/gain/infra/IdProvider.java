/*
 * Source of integer identifiers, handed out one at a time through nextId.
 */
package com.elnezo.gain.infra;

public interface IdProvider {

	public int nextId();
}
