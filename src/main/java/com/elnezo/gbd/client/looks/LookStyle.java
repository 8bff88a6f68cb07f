package com.elnezo.gbd.client.looks;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.elnezo.gbd.shared.entities.aspects.PieceGbdShared.GbdColor;

import java.util.EnumMap;
import java.util.Map;

/**
 * The shared look material of the client: dye colors (dyes.json), calibrated numbers
 * (viewer_params.json) and the cloth canvas (canvas.png) from one directory, plus the directory
 * of badge disc and glyph pngs.
 *
 * Disposing it disposes the canvas pixmap.
 */
public class LookStyle implements Disposable {

	/**
	 * Near-black dyes are lifted, never bleached: the lift keeps each channel's difference and
	 * raises the Rec.601 luminance of the dye up to this floor.
	 */
	public static final float ALBEDO_FLOOR = 0.16f;
	/** The badge disc's inner edge as a fraction of its radius. */
	public static final float BADGE_INNER = 0.84f;
	/** The glyph's fit target inside the disc, as a fraction of its diameter. */
	public static final float BADGE_GLYPH = 0.48f;

	/**
	 * Read on every value() call; numbers are not cached.
	 */
	private final JsonValue values;
	private final Map<GbdColor, float[]> dyes = new EnumMap<GbdColor, float[]>(GbdColor.class);
	private final Pixmap canvas;
	private final FileHandle symbolsDir;

	public LookStyle(FileHandle dir, FileHandle symbolsDir) {
		this.symbolsDir = symbolsDir;
		values = new JsonReader().parse(file(dir, "viewer_params.json"));
		JsonValue d = new JsonReader().parse(file(dir, "dyes.json"));
		// Every GbdColor needs a dye, so dye() never meets a missing entry.
		for (GbdColor c : GbdColor.values()) {
			String hex = d.getString(c.name(), null);
			if (hex == null || !hex.matches("[0-9A-Fa-f]{6}")) {
				throw new IllegalStateException("dyes.json has no dye for " + c + ": " + hex);
			}
			// "FF8000" becomes 1.0, 0.502, 0.0.
			dyes.put(c, new float[] { Integer.parseInt(hex.substring(0, 2), 16) / 255f,
					Integer.parseInt(hex.substring(2, 4), 16) / 255f,
					Integer.parseInt(hex.substring(4, 6), 16) / 255f });
		}
		canvas = new Pixmap(file(dir, "canvas.png"));
	}

	private static FileHandle file(FileHandle dir, String name) {
		FileHandle f = dir.child(name);
		if (!f.exists()) {
			throw new IllegalStateException("no look data " + f.path() + ": gen/goblins/goblins.py upload writes it");
		}
		return f;
	}

	/** A calibrated number; throws on a missing name. */
	public float value(String name) {
		JsonValue v = values.get(name);
		if (v == null || !v.isNumber()) {
			throw new IllegalStateException("viewer_params.json has no number " + name);
		}
		return v.asFloat();
	}

	/** The body scale of a size class (sS/sM/sL). */
	public float sizeScale(String size) {
		// "S", "M" and "L" map to the keys sS, sM and sL; any other size throws.
		if ("S".equals(size)) return value("sS");
		if ("M".equals(size)) return value("sM");
		if ("L".equals(size)) return value("sL");
		throw new IllegalArgumentException("unknown look size " + size);
	}

	/** A dye as floats; near-black dyes get the perceived-luminance albedo floor. */
	public float[] dye(GbdColor color) {
		float[] c = dyes.get(color);
		// The Rec.601 weights sum to 1, so an equal lift on each channel raises the luminance by
		// exactly the lift: black 000000 becomes 0.16, 0.16, 0.16, and a dye already at or above
		// the floor is returned unchanged.
		float lift = Math.max(0f, ALBEDO_FLOOR - (0.299f * c[0] + 0.587f * c[1] + 0.114f * c[2]));
		return new float[] { c[0] + lift, c[1] + lift, c[2] + lift };
	}

	/** The directory of the badge disc and glyph pngs, glyphs named by symbol name. */
	public FileHandle symbolsDir() {
		return symbolsDir;
	}

	/** The cloth grain map, tiled over the tunic; 128 is neutral. */
	public Pixmap canvas() {
		// The shared pixmap itself; users must not dispose it, dispose() here does.
		return canvas;
	}

	@Override
	public void dispose() {
		canvas.dispose();
	}

}
