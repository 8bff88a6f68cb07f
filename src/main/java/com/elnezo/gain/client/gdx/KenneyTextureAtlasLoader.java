/*
 * Loads a KenneySpriteSheet through the AssetManager in two steps. First, getDependencies parses
 * the XML, finds the texture named by the root's imagePath attribute beside the XML file, and
 * declares it as a dependency. Then, after the manager has loaded that texture, load fetches it
 * and builds the sheet. The texture file passes between the two calls in a field, so they must run
 * in that order for one sheet at a time.
 */
package com.elnezo.gain.client.gdx;

import com.badlogic.gdx.assets.AssetDescriptor;
import com.badlogic.gdx.assets.AssetLoaderParameters;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.assets.loaders.SynchronousAssetLoader;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.XmlReader;

import java.io.IOException;

public class KenneyTextureAtlasLoader
		extends SynchronousAssetLoader<KenneySpriteSheet, KenneyTextureAtlasLoader.KenneySpriteSheetParameter> {
	private FileHandle textureFile; // texture file found in getDependencies, used by load

	public KenneyTextureAtlasLoader(FileHandleResolver resolver) {
		super(resolver);
	}

	@Override
	public Array<AssetDescriptor> getDependencies(String s, FileHandle xmlFile,
			KenneySpriteSheetParameter parameters) {
		Array<AssetDescriptor> dependencies = new Array<>();

		XmlReader xmlReader = new XmlReader();
		XmlReader.Element root = null;
		root = xmlReader.parse(xmlFile);

		// Load the texture file
		FileHandle xmlParentDir = xmlFile.parent();
		String textureFileName = root.getAttribute("imagePath");
		textureFile = xmlParentDir.child(textureFileName);
		AssetDescriptor textureAssetDesc = new AssetDescriptor(textureFile, Texture.class);
		dependencies.add(textureAssetDesc);

		return dependencies;
	}

	@Override
	public KenneySpriteSheet load(AssetManager assetManager, String fileName, FileHandle xmlFile,
			KenneySpriteSheetParameter parameter) {
		KenneySpriteSheet kss = null;
		try {
			// Fetches the already loaded dependency, with its separators changed to forward
			// slashes first.
			Texture texture = assetManager.get(textureFile.path().replaceAll("\\\\", "/"), Texture.class);
			kss = new KenneySpriteSheet(xmlFile, texture);
		} catch (IOException e) {
			e.printStackTrace();
		}
		textureFile = null;
		return kss;
	}

	public static class KenneySpriteSheetParameter extends AssetLoaderParameters<KenneySpriteSheet> {
	}

}
