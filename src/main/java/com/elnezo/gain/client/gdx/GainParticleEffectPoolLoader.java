/*
 * AssetManager loader that reads a particle effect file synchronously, taking its images from the
 * atlas in the parameter, and returns the effect wrapped in a pool.
 */
package com.elnezo.gain.client.gdx;

import com.badlogic.gdx.assets.AssetDescriptor;
import com.badlogic.gdx.assets.AssetLoaderParameters;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.assets.loaders.SynchronousAssetLoader;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.ParticleEffectPool;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.utils.Array;

public class GainParticleEffectPoolLoader
		extends
		SynchronousAssetLoader<ParticleEffectPool, GainParticleEffectPoolLoader.GainParticleEffectPoolLoaderParameter> {

	public GainParticleEffectPoolLoader(FileHandleResolver resolver) {
		super(resolver);
	}

	@Override
	public ParticleEffectPool load(AssetManager assetManager, String fileName,
			FileHandle file, GainParticleEffectPoolLoaderParameter parameter) {
		ParticleEffect effect = new ParticleEffect();
		// A parameter is required, since its atlas and usage counts are read directly.
		effect.load(file, parameter.atlas);
		// expectedUsage becomes the pool's initial capacity and maxUsage its maximum, the reverse
		// of the order the parameter constructor takes them in.
		ParticleEffectPool pool = new ParticleEffectPool(effect,
				parameter.expectedUsage, parameter.maxUsage);
		return pool;
	}

	@Override
	public Array<AssetDescriptor> getDependencies(String fileName,
			FileHandle file, GainParticleEffectPoolLoaderParameter parameter) {
		// Null reports no dependencies, so nothing is loaded before this asset.
		return null;
	}

	public static class GainParticleEffectPoolLoaderParameter extends
			AssetLoaderParameters<ParticleEffectPool> {
		private final TextureAtlas atlas;
		private final int maxUsage;
		private final int expectedUsage;

		public GainParticleEffectPoolLoaderParameter(TextureAtlas atlas,
				int maxUsage, int expectedUsage) {
			super();
			this.atlas = atlas;
			this.maxUsage = maxUsage;
			this.expectedUsage = expectedUsage;
		}
	}
}
