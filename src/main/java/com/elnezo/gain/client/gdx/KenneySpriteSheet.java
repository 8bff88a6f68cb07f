/*
 * Builds a TextureAtlas from an XML sheet whose SubTexture elements each give a name and integer
 * x, y, width and height; each element becomes a region of the one given texture.
 */
package com.elnezo.gain.client.gdx;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.XmlReader;
import com.badlogic.gdx.utils.XmlReader.Element;

import java.io.IOException;

public class KenneySpriteSheet {

	TextureAtlas atlas;

	public KenneySpriteSheet(FileHandle xmlFile, Texture t) throws IOException {

		atlas = new TextureAtlas();

		XmlReader xmlReader = new XmlReader();

		// Load the subtexture data
		Element root = xmlReader.parse(xmlFile);
		Array<Element> subtextures = root.getChildrenByName("SubTexture");
		// A non-integer attribute throws NumberFormatException. Repeated names are all added, so
		// findRegions returns each of them.
		for (Element subtexture : subtextures) {
			String name = subtexture.getAttribute("name");
			TextureRegion textureRegion = new TextureRegion(t, Integer.parseInt(subtexture.getAttribute("x")),
					Integer.parseInt(subtexture.getAttribute("y")), Integer.parseInt(subtexture.getAttribute("width")),
					Integer.parseInt(subtexture.getAttribute("height")));
			atlas.addRegion(name, textureRegion);
		}

	}
}
