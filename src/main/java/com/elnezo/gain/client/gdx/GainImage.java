/*
 * Turns an image descriptor into a scene2d Image or an array of Sprites loaded through the shared
 * GdxUtils instance. A descriptor of the form SpriteSheet:sheet:region picks a region from a
 * texture atlas; any other descriptor is loaded as a single texture region. createSprites also
 * records the largest frame width and height, which getWidth and getHeight return afterwards.
 */
package com.elnezo.gain.client.gdx;

import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.Array;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GainImage {
	
	public float getHeight() {
		return height;
	}

	public float getWidth() {
		return width;
	}

	private final String name;
	/**
	 * Both stay 0 until createSprites handles a sheet descriptor; the single-file path never sets
	 * them.
	 */
	private float height;
	private float width;
	
	static Logger logger = LoggerFactory.getLogger(GainImage.class.getSimpleName());
	public static final String regionSuffix = "-";
	private GdxUtils utils() {
		return GdxUtils.instance;
	}
	
	public GainImage(String filename) {
		super();
		this.name = filename;
	}
	
	/**
	 * A name with the prefix tested here is stripped of it and resolved as a GdxUtils sprite
	 * sheet, and that sheet's atlas is returned; any other name goes straight to the atlas lookup.
	 */
	private TextureAtlas createAtlas(String sheetName) {
		TextureAtlas textureAtlas;			
		if (sheetName.startsWith("Kenney_")) {
			KenneySpriteSheet kss = utils().getKenneySpriteSheetByName(sheetName.substring("Kenney_".length()));
			textureAtlas = kss.atlas;
		}
		else {
			textureAtlas = utils().getTextureAtlasByName(sheetName);			
		}
		return textureAtlas;
	}
	
	public Image createImage() {
		if (name.startsWith("SpriteSheet:"))
		{
			String[] parts = name.split(":");
			
			// Exactly three colon-separated parts are required, so a sheet or region name
			// containing a colon is rejected.
			if (parts.length != 3) {
				throw new RuntimeException("bad sprite sheet descriptor");
			}
			
			TextureAtlas textureAtlas = createAtlas(parts[1]);
			String regionName = parts[2];
			TextureAtlas.AtlasRegion region = textureAtlas.findRegion(regionName);
			// A missing region returns null, whereas a malformed descriptor throws.
			if (region == null) {
				logger.error("cant find region:" + regionName);
				return null;
			}
			return new Image(region);
		}
		else {
			TextureRegion region = utils().loadSingleTextureRegion(name);
			return new Image(region);
		}
	}
	
	public Sprite[] createSprites() {
		if (name.startsWith("SpriteSheet:")) {
			String[] parts = name.split(":");
			if (parts.length != 3) {
			    throw new RuntimeException("bad sprite sheet descriptor");
			}
			TextureAtlas textureAtlas = createAtlas(parts[1]);
			String regionName = parts[2];
			// Returns every region with this name as a separate sprite, so an animation yields
			// several frames. An empty result is only logged and leaves width and height at -1.
			Array<Sprite> atlasSprites = textureAtlas.createSprites(regionName);
			if (atlasSprites.size == 0) {
			    logger.error("no sprites for region:"+ regionName + " in " + textureAtlas);
			}
			// Example: frames of 32x40 and 48x36 give width 48 and height 40, taken from different
			// frames.
			float w = -1, h = -1;
			for (Sprite s : atlasSprites) {
                if (s.getWidth() > w) {
                    w = s.getWidth();
                }
                if (s.getHeight() > h) {
                    h = s.getHeight();
                }
			}
			this.width = w;
			this.height = h;
			Sprite[] result = atlasSprites.toArray(Sprite.class);
			logger.trace("created sprties from textureAtlas " + textureAtlas + " name " + name);
			return result;
		}
		else {
			TextureRegion region = utils().loadSingleTextureRegion(name);
			return new Sprite[] { new Sprite(region) };
		}
	}
	
}
