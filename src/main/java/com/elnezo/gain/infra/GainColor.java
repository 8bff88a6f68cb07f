/*
 * Immutable RGBA colour with a table of seventeen opaque named colours, filled once by the static
 * block and shared by every caller of fromColorName; withAlpha and interpolateWith always return
 * new instances.
 */
package com.elnezo.gain.infra;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** an RGBA colour, each channel 0-255 */
public class GainColor implements Serializable {
	private static final long serialVersionUID = 1L;

	private static final Map<String, GainColor> namedColors = new HashMap<>();
	static {
		named("Black", 0, 0, 0);
		named("Silver", 192, 192, 192);
		named("Gray", 128, 128, 128);
		named("White", 255, 255, 255);
		named("Maroon", 128, 0, 0);
		named("Red", 255, 0, 0);
		named("Purple", 128, 0, 128);
		named("Fuchsia", 255, 0, 255);
		named("Green", 0, 128, 0);
		named("Lime", 0, 255, 0);
		named("Olive", 128, 128, 0);
		named("Yellow", 255, 255, 0);
		named("Navy", 0, 0, 128);
		named("Blue", 0, 0, 255);
		named("Teal", 0, 128, 128);
		named("Aqua", 0, 255, 255);
		named("Orange", 255, 165, 0);
	}

	private static void named(String name, int r, int g, int b) {
		// Keys are lowercased with Locale.ROOT so that any capitalisation matches, e.g. "NAVY" and
		// "navy" find the same entry; a name whose lowercase form is already present replaces the
		// earlier entry.
		namedColors.put(name.toLowerCase(Locale.ROOT), new GainColor(r, g, b, 255));
	}

	private final int red;
	private final int green;
	private final int blue;
	private final int alpha;

	/**
	 * Channels are stored as given with no range check, so values outside 0-255 are kept.
	 */
	public GainColor(int red, int green, int blue, int alpha) {
		this.red = red;
		this.green = green;
		this.blue = blue;
		this.alpha = alpha;
	}

	/** an opaque colour by its (case-insensitive) name, e.g. "Red" or "Navy" */
	public static GainColor fromColorName(String name) {
		// A null name throws NullPointerException from toLowerCase before the lookup happens.
		GainColor ret = namedColors.get(name.toLowerCase(Locale.ROOT));
		if (ret == null) {
			throw new IllegalArgumentException("unknown color name: " + name);
		}
		return ret;
	}

	public int getRed() {
		return red;
	}

	public int getGreen() {
		return green;
	}

	public int getBlue() {
		return blue;
	}

	public int getAlpha() {
		return alpha;
	}

	/** the same colour with the given alpha, 0 (transparent) to 1 (opaque) */
	public GainColor withAlpha(float alpha) {
		// The 0-1 alpha is scaled and rounded, e.g. 0.5 gives Math.round(127.5) = 128; values
		// outside 0-1 are not clamped.
		return new GainColor(red, green, blue, Math.round(alpha * 255));
	}

	/** the colour at pct of the way from this colour (pct 0) to other (pct 1) */
	public GainColor interpolateWith(GainColor other, float pct) {
		// Each channel moves linearly and is rounded, e.g. red 0 to 255 at pct 0.5 gives 128; a
		// pct outside 0-1 extrapolates past either end.
		return new GainColor(
				Math.round(red + (other.red - red) * pct),
				Math.round(green + (other.green - green) * pct),
				Math.round(blue + (other.blue - blue) * pct),
				Math.round(alpha + (other.alpha - alpha) * pct));
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		GainColor that = (GainColor) o;
		return red == that.red && green == that.green && blue == that.blue && alpha == that.alpha;
	}

	@Override
	public int hashCode() {
		return ((31 * red + green) * 31 + blue) * 31 + alpha;
	}

	@Override
	public String toString() {
		return "GainColor{" + red + "," + green + "," + blue + "," + alpha + "}";
	}
}
