/*
 * Sprite source subtype with no added state; its class alone marks an SVG source.
 */
package com.elnezo.gain.shared.entities.visual;

public class SpriteSourceSvg extends SpriteSource
{
	public SpriteSourceSvg(String source) {
		super(source);
	}
}
