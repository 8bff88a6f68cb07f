/*
 * Reads composite templates from an inline svg through CompositeActorFactory.readSvg and checks
 * which templates come out, and how many parts one of them holds.
 */
package com.elnezo.gain.shared.entities.composites;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Reading the composite templates of an svg: a group sized by its main part and a group with a reference rectangle.
 */
class CompositeActorFactoryTest {

	@Test
	void groupWithoutReferenceRectangleKeepsTheFileReadable() {
		String svg = "<svg xmlns:xlink='http://www.w3.org/1999/xlink'>"
				+ "<g id='g_badge'><image id='main_badge' x='0' y='0' width='10' height='10' xlink:href='badge.png'/>"
				+ "<rect id='a_pin' x='2' y='2' width='2' height='2'/></g>"
				+ "<g id='g_frame'><rect id='r_frame' x='0' y='0' width='20' height='20'/>"
				+ "<image id='corner' x='0' y='0' width='5' height='5' xlink:href='corner.png'/></g></svg>";
		// The svg is passed as UTF-8 bytes, so readSvg parses a stream as it would a file.
		Map<String, CompositeTemplate> templates = CompositeActorFactory.readSvg("sp_",
				new ByteArrayInputStream(svg.getBytes(StandardCharsets.UTF_8)));
		// Both groups must yield a template, keyed by the group id without its g_ prefix.
		assertEquals(Set.of("badge", "frame"), templates.keySet());
		// The frame group holds one rectangle and one image, and two parts are expected from it.
		assertEquals(2, templates.get("frame").getParts().size());
	}
}
