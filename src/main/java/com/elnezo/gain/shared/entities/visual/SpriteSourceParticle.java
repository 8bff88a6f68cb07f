/*
 * Sprite source subtype with no added state; its class alone marks a particle source.
 */
package com.elnezo.gain.shared.entities.visual;

public class SpriteSourceParticle extends SpriteSource
{
	public SpriteSourceParticle(String source) {
		super(source);
	}
}
