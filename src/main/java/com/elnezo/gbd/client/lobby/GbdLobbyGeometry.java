package com.elnezo.gbd.client.lobby;

import com.elnezo.gain.infra.GainDimension;
import com.elnezo.gain.infra.frame.GainCorner;
import com.elnezo.gain.infra.frame.GainEdge;
import com.elnezo.gain.infra.frame.GainFrameLayout;
import com.elnezo.gain.infra.frame.GainFrameSpec;

/**
 * The lobby page's screen-fraction layout, computed from the given screen dimensions. The frame ring
 * is resolved from {@link #FRAME}; the sign-board positions are plain fractions of the screen that
 * don't depend on the frame.
 */
public class GbdLobbyGeometry {

	/** The frame ring as an inset fraction of the screen, with even rounded corners. */
	public static final GainFrameSpec FRAME = new GainFrameSpec()
		.edge(GainEdge.TOP, 0.01, 0.2).edge(GainEdge.BOTTOM, 0.01, 0.2)
		.edge(GainEdge.LEFT, 0.01, 0.2).edge(GainEdge.RIGHT, 0.01, 0.2)
		.corner(GainCorner.TOP_LEFT, 0.06, GainFrameSpec.CornerShape.ROUND).corner(GainCorner.TOP_RIGHT, 0.06, GainFrameSpec.CornerShape.ROUND)
		.corner(GainCorner.BOTTOM_LEFT, 0.06, GainFrameSpec.CornerShape.ROUND).corner(GainCorner.BOTTOM_RIGHT, 0.06, GainFrameSpec.CornerShape.ROUND);

	public final GainFrameLayout frame;

	// ---- title board ----
	public final float titleY;
	public final float titleX;
	public final float titleW;
	public final float titleH;
	public final float lightX;
	public final float lightY;
	public final float lightW;
	public final float lightEffectScale;

	// ---- rope ----
	public final float ropeX1;
	public final float ropeX2;
	public final float ropeH;
	public final float ropeW;

	// ---- signs ----
	public final float signW;
	public final float signsX;
	public final float signsY;
	public final float signsH;
	public final int charsInSign;
	public final float signsSpacer;

	public final boolean isVertical;

	// ---- wait board ----
	public final float waitX;
	public final float waitY;
	public final float waitW;
	public final float waitH;

	// ---- popup slot ----
	public final float popupX;
	public final float popupY;

	public final int width;
	public final int height;

	public GbdLobbyGeometry(GainDimension screen) {
		frame = FRAME.resolve(screen);
		width = screen.getWidth();
		height = screen.getHeight();
		float h = screen.getHeight();
		float w = screen.getWidth();
		// Portrait only when strictly taller than wide; a square screen lays out as landscape.
		isVertical = h > w;

		float titleW2HAspectRatio = 3.11f;
		if (isVertical) {
			titleW = w;
			titleX = 0f;
		} else {
			// In landscape the title is a third of the width, centred horizontally.
			titleW = (w / 3f);
			titleX = w / 2f - titleW / 2f;
		}
		// For a 1200 x 800 landscape screen, titleW is 400 and titleH is about 128.6.
		titleH = titleW / titleW2HAspectRatio;
		titleY = h - titleH;

		lightY = h - titleH * 1.9f;
		lightW = w / 1.32f;
		lightX = titleX + titleW / 4f;
		// width / 300 is integer division before widening. 1000 gives 3.0, and any width under 300
		// gives 0.
		lightEffectScale = (width / 300);

		signsX = titleX + titleW / 12f;
		signsY = h / 20f;
		// The sign column runs from h/20 up to half a title height below the top, so it overlaps
		// the lower half of the title.
		signsH = h - titleH / 2f - signsY;
		signsSpacer = signsH / 40f;
		charsInSign = 8;

		ropeX1 = titleX + titleW / 6f;
		ropeX2 = titleX + titleW / 2f;
		signW = titleW / 1.8f;
		// The rope is one and a half screen heights tall, reaching past the top edge.
		ropeH = h * 1.5f;
		ropeW = signW / 13;

		waitW = w / 3f;
		waitY = h / 10f;
		waitX = w / 2f - waitW / 2f;
		// The wait board keeps an 8:1 width-to-height ratio.
		waitH = waitW / 8f;

		popupX = w / 2f - signW / 2f;
		popupY = h / 2f;
	}
}
