/*
 * Loads and sizes client images, sounds, music, atlases and particle effects, and provides pixel,
 * color and actor-sizing helpers. A single shared AssetManager uses a resolver that first rewrites
 * names through the registered symbolic directories and then opens internal files. The constructor
 * registers custom loaders for KenneySpriteSheet and ParticleEffectPool. Each asset getter
 * normalizes the name, queues the asset if it is not yet loaded, and blocks in finishLoading, so a
 * later call with the same name gets the cached asset.
 */
package com.elnezo.gain.client.gdx;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.assets.loaders.ParticleEffectLoader;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.TextureData;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.ParticleEffectPool;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Array;
import com.elnezo.gain.infra.GainColor;
import com.elnezo.gain.infra.GainPoint;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GdxUtils {

	/**
	 * Dividing lineHeight by scaleY gives the unscaled line height, so calling this again on the
	 * same font sets an absolute scale instead of compounding the previous one.
	 */
	public static void setFontSize(Skin skin, String font, float lengthPixels, int numChars) {
		float fontSize = skin.getFont(font).getData().lineHeight / skin.getFont(font).getData().scaleY;
		float scale = getFontScale(fontSize, lengthPixels, numChars);
		skin.getFont(font).getData().setScale(scale);
	}

	/**
	 * The scale makes numChars glyphs of size fontSize fill lengthPixels. For example, 200 pixels
	 * for 10 chars needs 20 per char, so a 40-pixel font gets scale 0.5.
	 */
	public static float getFontScale(float fontSize, float lengthPixels, int numChars) {
		float reqSize = lengthPixels / numChars;
		float scale = reqSize / fontSize;

		return scale;
	}

	public static enum GainWidgetType {
		TEXTBOX, BUTTON, SLIDER;
	}

	public static Vector2 pt2vector(GainPoint gp) {
		return new Vector2((float) gp.getX(), (float) gp.getY());
	}

	/**
	 * This is an inner, non-static class, so creating one needs an enclosing GdxUtils instance.
	 */
	public class GainWidgetDesc {

		public GainWidgetDesc(GainWidgetType type2, String skin2) {
			type = type2;
			skin = skin2;
		}

		GainWidgetType type;
		String skin;

		public String getSkin() {
			return skin;
		}

		public GainWidgetType getType() {
			return type;
		}
	}

	static Logger logger = LoggerFactory.getLogger(GdxUtils.class.getSimpleName());
	/**
	 * Maps source substrings to replacement paths; the resolver applies these to every asset and
	 * file name.
	 */
	private final Map<String, String> symbolicDirectories = new HashMap<>();
	private final GainFileHandleResolver resolver = new GainFileHandleResolver();
	private final AssetManager manager = new AssetManager(resolver);
	public static final GdxUtils instance = new GdxUtils();
	public final static String regionSuffix = "-";

	/**
	 * Both custom loaders share the symbolic resolver, so their files and dependencies are
	 * rewritten the same way.
	 */
	public GdxUtils() {

		manager.setLoader(KenneySpriteSheet.class, new KenneyTextureAtlasLoader(resolver));
		manager.setLoader(ParticleEffectPool.class, new GainParticleEffectPoolLoader(resolver));
	}

	public void registerSymbolicDir(String source, String target) {
		symbolicDirectories.put(source, target);
	}

	public Image createImageByWidth(String name, float w) {
		return new Image(createTextureWithWidth(name, w));
	}

	/**
	 * Keeps the region's aspect ratio. For example, a 100x50 region with w=200 gives wRatio 0.5
	 * and a height of 100, truncated to int.
	 */
	public TextureRegionDrawable createTextureWithWidth(String name, float w) {

		TextureRegionDrawable d = new TextureRegionDrawable(loadSingleTextureRegion(name));

		float wRatio = d.getMinWidth() / w;
		int h = (int) (d.getMinHeight() / wRatio);
		d.setMinWidth((int) w);
		d.setMinHeight(h);

		return d;
	}

	/**
	 * Same as createTextureWithWidth but driven by height; only the computed width is truncated to
	 * int.
	 */
	public TextureRegionDrawable createTextureWithHeight(String name, float h) {

		TextureRegionDrawable d = new TextureRegionDrawable(loadSingleTextureRegion(name));

		float hRatio = d.getMinHeight() / h;
		int w = (int) (d.getMinWidth() / hRatio);
		d.setMinWidth(w);
		d.setMinHeight(h);

		return d;
	}

	/**
	 * Throws when the name yields no region or several, since an atlas lookup returns every
	 * indexed region that shares a name.
	 */
	public TextureRegion loadSingleTextureRegion(String name) {

		Array<TextureRegion> all = loadTextureRegions(name);

		if (all.size != 1) {
			throw new RuntimeException("unable to load single texture:" + name);
		}

		return all.get(0);
	}

	/**
	 * Names starting with "SpriteSheet:" are split on colons. "SpriteSheet:units" looks up regions
	 * "units-" in atlas "units", and "SpriteSheet:units:tank" looks up "tank". Any other name is a
	 * file loaded as one full-size texture, outside the AssetManager, so it is not cached.
	 */
	public Array<TextureRegion> loadTextureRegions(String name) {
		Array<TextureRegion> ret = new Array<TextureRegion>();
		if (name.startsWith("SpriteSheet:")) {

			String[] parts = name.split(":");

			// "SpriteSheet:" alone is rejected, because split drops the trailing empty string and
			// leaves a single part.
			if (parts.length < 2)
				throw new RuntimeException("bad sprite sheet descriptor");

			String sheetName = parts[1];
			TextureAtlas textureAtlas = getTextureAtlasByName(sheetName);
			String regionName;
			if (parts.length > 2)
				regionName = parts[2];
			else
				regionName = parts[1] + regionSuffix;

			ret.addAll(textureAtlas.findRegions(regionName));

		} else {
			// loading a single file!

			FileHandle handle = getHandleForName(name);
			// Logs the missing file and returns null, not an empty array.
			if (handle == null) {
				logger.error("cant find file " + name);
				return null;
			}
			Texture t = new Texture(handle);

			TextureRegion region = new TextureRegion(t, 0, 0, t.getWidth(), t.getHeight());
			ret.add(region);
		}
		return ret;
	}

	/**
	 * Converts 0-255 channels to the 0-1 floats libGDX colors use; for example, 255 becomes 1.0
	 * and 128 becomes about 0.502.
	 */
	public static Color gainColorToGDXColor(GainColor _color) {
		Color c = new Color(_color.getRed() / 255f, _color.getGreen() / 255f, _color.getBlue() / 255f,
				_color.getAlpha() / 255f);
		return c;
	}

	/**
	 * Scales the height by the same factor as the width; for example, a 100x50 actor with reqW 200
	 * becomes 200x100.
	 */
	public static void setSizeByWidthKeepRatio(Actor i, float reqW) {
		float w = i.getWidth();
		float r = reqW / w;
		float newH = i.getHeight() * r;
		i.setSize(reqW, newH);
	}

	/**
	 * When the width-driven height would exceed maxH, sizes by height instead. For example, 100x50
	 * with reqW 200 and maxH 80 ends as 160x80.
	 */
	public static void setSizeByWidthKeepRatioMaxHeight(Actor i, float reqW, float maxH) {
		float w = i.getWidth();
		float r = reqW / w;
		float newH = i.getHeight() * r;
		if (newH > maxH)
			setSizeByHeightKeepRatio(i, maxH);
		else
			i.setSize(reqW, newH);
	}

	public static void setSizeByHeightKeepRatio(Actor i, float reqH) {
		float h = i.getHeight();
		if (h == 0)
			throw new RuntimeException("zero original actor height");
		float r = reqH / h;
		float newW = i.getWidth() * r;
		i.setWidth(newW);
		i.setHeight(reqH);
	}

	class GainFileHandleResolver implements FileHandleResolver {

		@Override
		public FileHandle resolve(String fileName) {
			String newName = fileName;
			// Each mapping replaces every occurrence of its source. HashMap iteration order is
			// unspecified, so overlapping sources may be applied in any order.
			for (Map.Entry<String, String> symbolicDirEntry : symbolicDirectories.entrySet()) {
				newName = newName.replace(symbolicDirEntry.getKey(), symbolicDirEntry.getValue());
			}
			return Gdx.files.internal(newName);
		}

	}

	public FileHandleResolver getResolver() {
		return resolver;
	}

	public FileHandle getHandleForName(String name) {
		return resolver.resolve(name);
	}

	/**
	 * finishLoading blocks until the whole queue is loaded, including any other assets queued
	 * earlier.
	 */
	public Sound getSound(String name) {
		name = canonicalize(name);
		if (!manager.isLoaded(name)) {
			manager.load(name, Sound.class);
			manager.finishLoading();
		}
		return manager.get(name);
	}

	public Music getMusic(String name) {
		name = canonicalize(name);
		if (!manager.isLoaded(name)) {
			manager.load(name, Music.class);
			manager.finishLoading();
		}
		return manager.get(name);
	}

	public TextureAtlas getTextureAtlasByName(String name) {
		name = canonicalize(name);
		if (!manager.isLoaded(name)) {
			manager.load(name, TextureAtlas.class);
			manager.finishLoading();
		}
		return manager.get(name);
	}

	public KenneySpriteSheet getKenneySpriteSheetByName(String name) {
		name = canonicalize(name);
		if (!manager.isLoaded(name)) {
			manager.load(name, KenneySpriteSheet.class);
			manager.finishLoading();
		}
		return manager.get(name);
	}

	/**
	 * Turns backslashes into forward slashes, so names written with either separator become the
	 * same asset key.
	 */
	private String canonicalize(String name) {
		return name.replace('\\', '/');
	}

	/**
	 * atlasFile takes effect only on the first load of this name. Every caller then receives the
	 * same managed ParticleEffect instance, so its state is shared.
	 */
	public ParticleEffect getNonPooledParticleEffectByName(String name, String atlasName) {
		name = canonicalize(name);
		if (!manager.isLoaded(name)) {
			ParticleEffectLoader.ParticleEffectParameter param = new ParticleEffectLoader.ParticleEffectParameter();
			param.atlasFile = atlasName;
			manager.load(name, ParticleEffect.class, param);
			manager.finishLoading();
		}
		return manager.get(name);
	}

	/**
	 * The pool is created once per name using the first call's atlas, maxUsage and expectedUsage;
	 * later arguments for that name are ignored. Each call obtains an effect from that pool, and a
	 * null sheetName passes a null atlas.
	 */
	public ParticleEffect getPooledParticleEffectByName(String name, String sheetName, int maxUsage,
			int expectedUsage) {
		name = canonicalize(name);
		if (!manager.isLoaded(name)) {
			TextureAtlas textureAtlas = sheetName == null ? null : getTextureAtlasByName(sheetName);
			manager.load(name, ParticleEffectPool.class,
					new GainParticleEffectPoolLoader.GainParticleEffectPoolLoaderParameter(textureAtlas, maxUsage,
							expectedUsage));
			manager.finishLoading();
		}

		ParticleEffectPool pool = manager.get(name);

		return pool.obtain();
	}

	/**
	 * Draws texture2's pixels over texture1's at x, y and uploads the result as a new texture,
	 * which the caller must dispose.
	 */
	public static Texture combineTextures(Texture texture1, Texture texture2, int x, int y) {
		if (!texture1.getTextureData().isPrepared())
			texture1.getTextureData().prepare();
		Pixmap pixmap1 = texture1.getTextureData().consumePixmap(); // fills
																	// pixmap
																	// with the
																	// texture
																	// data

		if (!texture2.getTextureData().isPrepared())
			texture2.getTextureData().prepare();
		Pixmap pixmap2 = texture2.getTextureData().consumePixmap();

		pixmap1.drawPixmap(pixmap2, x, y);
		Texture textureResult = new Texture(pixmap1);

		// dispose the Pixmaps to free native memory
		pixmap1.dispose();
		pixmap2.dispose();

		return textureResult;
	}

	public static void drawImageTint(Pixmap destination, Pixmap source, int dx, int dy, int sx, int sy, int width,
			int height, Color c) {

		// A missing or all-white tint is a plain copy with no per-pixel work; on this path the
		// tint alpha is not applied.
		if (c == null || (c.r >= 1 && c.g >= 1 && c.b >= 1)) {
			destination.drawPixmap(source, dx, dy, sx, sy, width, height);
			return;
		}

		// For each pixel, the source RGB is multiplied by the tint, clamped to 0-255, then blended
		// with the destination by tint alpha. For example, source red 200 with tint r 0.5 and a
		// 0.5 over destination red 40 gives 100*0.5 + 40*0.5 = 70. The source alpha is written
		// unchanged.
		for (int x = 0; x < width; x++)
			for (int y = 0; y < height; y++) {

				int sourceColorInt = source.getPixel(x + sx, y + sy);
				int currentColorInt = destination.getPixel(x + dx, y + dy);

				// Pixels are RGBA8888 ints, so red is in the top byte and alpha in the lowest.
				int rd = (0xff & (currentColorInt >> 24));
				int gd = (0xff & (currentColorInt >> 16));
				int bd = (0xff & (currentColorInt >> 8));

				int a, r, g, b;
				r = (0xff & (sourceColorInt >> 24));
				g = (0xff & (sourceColorInt >> 16));
				b = (0xff & (sourceColorInt >> 8));
				a = (0xff & (sourceColorInt >> 0));

				r = (int) (r * c.r);
				g = (int) (g * c.g);
				b = (int) (b * c.b);

				r = Math.max(Math.min(r, 255), 0);
				g = Math.max(Math.min(g, 255), 0);
				b = Math.max(Math.min(b, 255), 0);

				r = (int) (r * c.a + (rd) * (1 - c.a));
				g = (int) (g * c.a + (gd) * (1 - c.a));
				b = (int) (b * c.a + (bd) * (1 - c.a));

				destination.setColor((r << 24) + (g << 16) + (b << 8) + (a << 0));
				destination.drawPixel(x + dx, y + dy);

			}

	}

	/**
	 * Returns a new pixmap holding just the region's pixels; the caller owns it and must dispose
	 * it.
	 */
	public static Pixmap extractPixmapFromTextureRegion(TextureRegion textureRegion) {
		TextureData textureData = textureRegion.getTexture().getTextureData();
		if (!textureData.isPrepared()) {
			textureData.prepare();
		}
		Pixmap pixmap = new Pixmap(textureRegion.getRegionWidth(), textureRegion.getRegionHeight(),
				textureData.getFormat());
		Pixmap source = textureData.consumePixmap();
		pixmap.drawPixmap(source, 0, // The target x-coordinate (top left corner)
				0, // The target y-coordinate (top left corner)
				textureRegion.getRegionX(), // The source x-coordinate (top left corner)
				textureRegion.getRegionY(), // The source y-coordinate (top left corner)
				textureRegion.getRegionWidth(), // The width of the area from the other Pixmap in pixels
				textureRegion.getRegionHeight() // The height of the area from the other Pixmap in pixels
		);
		// The source pixmap is freed only when the texture data allows it.
		if (textureData.disposePixmap())
			source.dispose();
		return pixmap;
	}

	/**
	 * Low-saturation colors get white or black by luminance. Saturated colors get the primary of
	 * their weakest channel, checked blue, then red, then green on ties. For example, (1, 0.8,
	 * 0.2) has saturation 0.8 and blue is lowest, so the result is BLUE.
	 */
	public static com.badlogic.gdx.graphics.Color contrast(com.badlogic.gdx.graphics.Color c) {

		if (saturation(c) < 0.5f) {
			return (luminance(c) < 0.5) ? com.badlogic.gdx.graphics.Color.WHITE
					: com.badlogic.gdx.graphics.Color.BLACK;
		}

		if (c.b == min(c))
			return com.badlogic.gdx.graphics.Color.BLUE;

		if (c.r == min(c))
			return com.badlogic.gdx.graphics.Color.RED;
		if (c.g == min(c))
			return com.badlogic.gdx.graphics.Color.GREEN;

		logger.warn("cant find proper contrast");
		return com.badlogic.gdx.graphics.Color.PURPLE;

	}

	/**
	 * A weighted channel sum with green counted most, used to pick white or black.
	 */
	private static float luminance(com.badlogic.gdx.graphics.Color c) {
		return 0.2126f * c.r + 0.7152f * c.g + 0.0722f * c.b;
	}

	private static float max(com.badlogic.gdx.graphics.Color c) {
		return Math.max(c.r, Math.max(c.g, c.b));
	}

	private static float min(com.badlogic.gdx.graphics.Color c) {
		return Math.min(c.r, Math.min(c.g, c.b));
	}

	/**
	 * Computed as (max - min) / max; for example, (0.5, 0.25, 0.25) gives 0.5.
	 */
	public static float saturation(com.badlogic.gdx.graphics.Color c) {
		float maxValue = max(c);
		// black has no saturation
		if (maxValue == 0)
			return 0;
		return (maxValue - min(c)) / maxValue;
	}

}
