/*
 * Serializable base for plan steps whose toString returns the text each subclass supplies through
 * myToString.
 */
package com.elnezo.hexgain.shared.steps;

import java.io.Serializable;

public abstract class Step implements Serializable{
	private static final long serialVersionUID = 1L;

	@Override
	public String toString() {
		return myToString();
	}

	protected abstract String myToString();
}
