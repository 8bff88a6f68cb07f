package com.elnezo.gbd.client.looks;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Pixmap.Blending;
import com.badlogic.gdx.graphics.Pixmap.Filter;
import com.badlogic.gdx.graphics.Pixmap.Format;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.elnezo.gbd.shared.entities.aspects.GbdPlayerInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * One goblin look: the six part layers plus its rig.json (where each piece goes). It assembles
 * the parts into a standing figure and paints the body layer in the dress's colors and badge.
 *
 * Disposing it disposes the part and tunic textures.
 */
public class RigGoblin implements Disposable {

	/**
	 * Each part needs its own png; a missing one throws in the constructor.
	 */
	private static final String[] PARTS = new String[] {"leg_l", "leg_r", "arm_l", "arm_r", "body", "head"};

	private final String lookId;
	private final JsonValue rig;
	private final LookStyle style;
	private final FileHandle dir;
	/** the part textures by part name. */
	private final Map<String, Texture> parts = new HashMap<String, Texture>();
	/** finished tunics (body layers in the dress's colors) by dress spec: built once, shared. */
	private final Map<String, Texture> tunics = new HashMap<String, Texture>();
	/** the body box in rig space. */
	private final float x0, y0, x1, y1;

	/** The look dir holds rig.json and the part pngs. */
	public RigGoblin(String lookId, FileHandle dir, LookStyle style) {
		this.lookId = lookId;
		this.dir = dir;
		this.style = style;
		rig = new JsonReader().parse(file("rig.json"));
		float[] box = rig.get("box").asFloatArray();
		x0 = box[0];
		y0 = box[1];
		x1 = box[2];
		y1 = box[3];
		for (String p : PARTS) {
			Texture t = new Texture(file(p + ".png"), true);
			t.setFilter(TextureFilter.MipMapLinearLinear, TextureFilter.Linear);
			parts.put(p, t);
		}
	}

	public String getLookId() {
		return lookId;
	}

	public String getSize() {
		return rig.getString("size");
	}

	private FileHandle file(String name) {
		FileHandle f = dir.child(name);
		if (!f.exists()) {
			throw new IllegalStateException("look " + lookId + " has no " + name + " in " + dir.path());
		}
		return f;
	}

	/**
	 * Builds a standing figure. The result is sized like a medium goblin whose pixel height is
	 * mediumHeight, its feet on the group's origin, centered horizontally: the size class scales
	 * against medium so sizes keep their relative size.
	 */
	public Group standing(GbdPlayerInfo dress, float mediumHeight) {
		// Example: box height 200, mediumHeight 100, sL 1.2, sM 1.0 gives k = 1.2 / 1.0 * 100 /
		// 200 = 0.6. The body box must have a nonzero height.
		float k = style.sizeScale(getSize()) / style.value("sM") * mediumHeight / (y1 - y0);
		Group figure = new Group();
		figure.setTouchable(Touchable.disabled);
		figure.setTransform(true);
		Group rigSpace = new Group();
		// Shifts the box's horizontal center onto the figure's origin.
		rigSpace.setPosition(-(x0 + x1) / 2f, 0f);
		figure.addActor(rigSpace);
		// setScale grows around the origin: feet and centerline stay put.
		figure.setScale(k);
		// Painter order: legs, arms, tunic, head.
		rigSpace.addActor(layer("leg_l", parts.get("leg_l")));
		rigSpace.addActor(layer("leg_r", parts.get("leg_r")));
		rigSpace.addActor(arm("l"));
		rigSpace.addActor(arm("r"));
		rigSpace.addActor(layer("body", tunic(dress)));
		rigSpace.addActor(layer("head", parts.get("head")));
		return figure;
	}

	// ---------------- assembly ----------------------------------------------------------------

	private float[] offset(String part) {
		return rig.get("offsets").get(part).asFloatArray();
	}

	/** A part at its rest place (rig-space y grows downward, scene2d y upward). */
	private Image layer(String part, Texture t) {
		float[] o = offset(part);
		Image img = new Image(t);
		// Flips y so rig y1 lands on scene y 0. With y1 = 200, offset y 50 and a 100-pixel-high
		// part, the image spans scene y 50 to 150.
		img.setBounds(o[0], y1 - o[1] - t.getHeight(), t.getWidth(), t.getHeight());
		return img;
	}

	/**
	 * An arm at its rest pose: turned about a pivot between the shoulder midpoint and the
	 * shoulder, and shifted toward the body by a part of the arm width. The constants come
	 * from viewer_params.json.
	 */
	private Image arm(String side) {
		String part = "arm_" + side;
		Image img = layer(part, parts.get(part));
		// The left arm turns by +restIn, the right by -restIn, mirroring the pose.
		int sign = "l".equals(side) ? 1 : -1;
		float[] mid = rig.get("shoulder_mid_" + side).asFloatArray();
		float[] sh = rig.get("shoulder_" + side).asFloatArray();
		float t = style.value("pivotInner");
		float px = mid[0] + (sh[0] - mid[0]) * t;
		float py = mid[1] + (sh[1] - mid[1]) * t;
		// Lifts the pivot by how far the arm line's top lies below the shoulder top.
		float armTop = rig.get("arm_line_" + side).get(0).getFloat(1);
		py -= style.value("shoulderUp") * Math.max(0f, armTop - rig.get("shoulder_top_" + side).getFloat(1));
		float rot = sign * style.value("restIn");
		// An outward turn adds to the tuck, up to tuckDeg.
		float out = Math.max(0f, -sign * rot);
		float dx = sign * rig.getFloat("arm_width_" + side)
				* (style.value("tuckRest") + style.value("tuck") * Math.min(1f, out / style.value("tuckDeg")));
		// The origin is local to the image and converted from rig y to scene y, so the later
		// moveBy carries the pivot with the arm.
		img.setOrigin(px - img.getX(), y1 - py - img.getY());
		img.setRotation(rot);
		img.moveBy(dx, 0f);
		return img;
	}

	// ---------------- the dressed body layer --------------------------------------------------

	private Texture tunic(GbdPlayerInfo dress) {
		// Same colors and symbol reuse one texture; every texture in tunics is disposed with this
		// rig.
		String key = dress.color1 + "/" + dress.color2 + "/" + dress.color3 + "/" + dress.symbol;
		Texture done = tunics.get(key);
		if (done != null) {
			return done;
		}
		Pixmap light = new Pixmap(file("body_light.png"));
		Pixmap trimMap = new Pixmap(file("body_trim.png"));
		Pixmap canvas = style.canvas();
		// color3 dyes the cloth, color2 the trim, color1 the badge.
		float[] cloth = style.dye(dress.color3);
		float[] trim = style.dye(dress.color2);
		float[] off = offset("body");
		float[] badge = rig.get("badge").asFloatArray();
		// At least 8 pixels, so the badge's center sample is not empty.
		int d = Math.max(8, Math.round(badge[2]));
		// The badge, d pixels wide, is centered on the rig's badge point.
		Pixmap b = dress.symbol == null ? null : badge(dress, d);
		// The body layer's pixels are rig coordinates minus the body offset.
		int b0x = Math.round(badge[0] - off[0] - d / 2f);
		int b0y = Math.round(badge[1] - off[1] - d / 2f);
		int w = light.getWidth();
		int h = light.getHeight();
		Pixmap out = new Pixmap(w, h, Format.RGBA8888);
		// None makes drawPixel write the value instead of blending it with what is already there.
		out.setBlending(Blending.None);
		boolean trimAlpha = trimMap.getFormat() == Format.Alpha;
		Color L = new Color();
		Color c = new Color();
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				Color.rgba8888ToColor(L, light.getPixel(x, y));
				// Pixels that are transparent in the light map are skipped, so the tunic keeps the
				// body layer's outline.
				if (L.a == 0f) {
					continue;
				}
				// Cloth and trim, trim over cloth by the trim map.
				Color.rgba8888ToColor(c, trimMap.getPixel(x, y));
				// The trim weight comes from alpha in an Alpha pixmap, from red otherwise.
				float tw = trimAlpha ? c.a : c.r;
				float r = cloth[0] * (1f - tw) + trim[0] * tw;
				float g = cloth[1] * (1f - tw) + trim[1] * tw;
				float bl = cloth[2] * (1f - tw) + trim[2] * tw;
				// The badge over the cloth, by its alpha.
				int u = x - b0x;
				int v = y - b0y;
				if (b != null && u >= 0 && v >= 0 && u < d && v < d) {
					Color.rgba8888ToColor(c, b.getPixel(u, v));
					r = r * (1f - c.a) + c.r * c.a;
					g = g * (1f - c.a) + c.g * c.a;
					bl = bl * (1f - c.a) + c.b * c.a;
				}
				// Canvas grain (128 is neutral), times the light, capped at 1.
				Color.rgba8888ToColor(c, canvas.getPixel(x % canvas.getWidth(), y % canvas.getHeight()));
				// 128 gives 1.0, 255 about 1.99, 0 gives black.
				float det = (canvas.getFormat() == Format.Alpha ? c.a : c.r) * 255f / 128f;
				out.drawPixel(x, y, Color.rgba8888(
						Math.min(1f, r * L.r * det), Math.min(1f, g * L.g * det), Math.min(1f, bl * L.b * det), L.a));
			}
		}
		Texture t = new Texture(out, true);
		t.setFilter(TextureFilter.MipMapLinearLinear, TextureFilter.Linear);
		light.dispose();
		trimMap.dispose();
		out.dispose();
		if (b != null) {
			b.dispose();
		}
		tunics.put(key, t);
		return t;
	}

	/**
	 * The badge as it is on the tunic: the disc's inner area tinted to the dye, keeping the
	 * disc's shading relative to its center average, with a feathered edge, and the glyph on
	 * top. A disc without center pixels is broken art, not a case for a fallback.
	 */
	private Pixmap badge(GbdPlayerInfo dress, int d) {
		FileHandle symbols = style.symbolsDir();
		// scaled consumes the loaded pixmap; the returned disc is owned here and then by tunic.
		Pixmap disc = scaled(new Pixmap(symbols.child("disc.png")), d, d);
		FileHandle glyphFile = symbols.child(dress.symbol.name() + ".png");
		if (!glyphFile.exists()) {
			throw new IllegalStateException("no badge glyph " + glyphFile.path());
		}
		Pixmap glyph = new Pixmap(glyphFile);
		float[] dye = style.dye(dress.color1);
		// The average color of the disc's center, the reference for the tint.
		float cx = (d - 1) / 2f;
		float half = d / 2f;
		Color c = new Color();
		float cr = 0f, cg = 0f, cb = 0f;
		int n = 0;
		for (int y = 0; y < d; y++) {
			for (int x = 0; x < d; x++) {
				// Samples within 0.42 of the radius: at d = 64, a 13.44-pixel circle.
				if (Math.hypot(x - cx, y - cx) < LookStyle.BADGE_INNER * half * 0.5f) {
					Color.rgba8888ToColor(c, disc.getPixel(x, y));
					cr += c.r;
					cg += c.g;
					cb += c.b;
					n++;
				}
			}
		}
		// Without this the averages below would divide by zero.
		if (n == 0) {
			throw new IllegalStateException("the badge disc has no center pixels at " + d + " px");
		}
		cr /= n;
		cg /= n;
		cb /= n;
		// t is 0.5 on the inner edge and falls from 1 to 0 across one feather width: at d = 64 the
		// edge is 26.88 px out, the feather 1.28 px.
		float feather = 0.04f * half;
		disc.setBlending(Blending.None);
		for (int y = 0; y < d; y++) {
			for (int x = 0; x < d; x++) {
				float t = Math.max(0f, Math.min(1f, (LookStyle.BADGE_INNER * half - (float) Math.hypot(x - cx, y - cx)) / feather + 0.5f));
				if (t <= 0f) {
					continue;
				}
				Color.rgba8888ToColor(c, disc.getPixel(x, y));
				float r = c.r * (1f - t) + Math.min(1f, c.r / cr * dye[0]) * t;
				float g = c.g * (1f - t) + Math.min(1f, c.g / cg * dye[1]) * t;
				float b = c.b * (1f - t) + Math.min(1f, c.b / cb * dye[2]) * t;
				disc.drawPixel(x, y, Color.rgba8888(r, g, b, c.a));
			}
		}
		// The glyph, scaled so its longer side is BADGE_GLYPH of the disc, centered.
		float k = LookStyle.BADGE_GLYPH * d / Math.max(glyph.getWidth(), glyph.getHeight());
		int gw = Math.max(1, Math.round(glyph.getWidth() * k));
		int gh = Math.max(1, Math.round(glyph.getHeight() * k));
		Pixmap g = scaled(glyph, gw, gh);
		disc.setBlending(Blending.SourceOver);
		disc.drawPixmap(g, Math.round((d - gw) / 2f), Math.round((d - gh) / 2f));
		g.dispose();
		return disc;
	}

	/** A bilinearly scaled copy; the source is disposed, the caller owns the result. */
	private static Pixmap scaled(Pixmap src, int w, int h) {
		Pixmap out = new Pixmap(w, h, Format.RGBA8888);
		out.setBlending(Blending.None);
		out.setFilter(Filter.BiLinear);
		out.drawPixmap(src, 0, 0, src.getWidth(), src.getHeight(), 0, 0, w, h);
		src.dispose();
		return out;
	}

	@Override
	public void dispose() {
		for (Texture t : parts.values()) {
			t.dispose();
		}
		for (Texture t : tunics.values()) {
			t.dispose();
		}
		// Clearing the maps keeps a second dispose from disposing the textures again.
		parts.clear();
		tunics.clear();
	}

}
