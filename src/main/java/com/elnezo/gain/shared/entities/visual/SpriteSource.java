/*
 * Immutable, serializable reference to a sprite asset by a source string, with value equality on
 * that string; subclasses mark the kind of asset. Equality also needs the exact same class, so a
 * plain SpriteSource never equals a subclass instance with the same string.
 */
package com.elnezo.gain.shared.entities.visual;

import java.io.Serializable;

public class SpriteSource implements Serializable
{
	private final String source;

	public String getSource() {
		return source;
	}

	@Override
	public String toString() {
		return "SpriteSource{" +
				"source='" + source + '\'' +
				'}';
	}

	public SpriteSource(String source) {
		super();
		this.source = source;
	}


	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		SpriteSource that = (SpriteSource) o;
		return com.google.common.base.Objects.equal(source, that.source);
	}

	@Override
	public int hashCode() {
		return com.google.common.base.Objects.hashCode(source);
	}
}
