/*
 * Abstract serializable base that forces every subclass to define its own value equality and
 * hashing.
 */
package com.elnezo.gain.shared.changes;

import java.io.Serializable;

public abstract class ViewChange implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public abstract boolean equals(Object other);
	
	public abstract int hashCode();
}
