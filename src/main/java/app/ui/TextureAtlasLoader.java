/*
 * Loads a TextureAtlas through libGDX's AssetManager in two calls that share the atlasData field.
 * getDependencies parses the atlas file, resolving page images against the atlas file's directory.
 * It then asks for one Texture per page, using that page's format, mipmap, filter and wrap
 * settings. load runs once those textures are loaded: it attaches them to the pages, builds the
 * atlas and clears atlasData, so it depends on the preceding getDependencies call for the same
 * file.
 */
package app.ui;

import com.badlogic.gdx.assets.AssetDescriptor;
import com.badlogic.gdx.assets.AssetLoaderParameters;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.assets.loaders.SynchronousAssetLoader;
import com.badlogic.gdx.assets.loaders.TextureLoader;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.utils.Array;

public class TextureAtlasLoader extends SynchronousAssetLoader<TextureAtlas, TextureAtlasLoader.TextureAtlasParameter> {
	public TextureAtlas.TextureAtlasData atlasData;

	public static class TextureAtlasParameter extends AssetLoaderParameters<TextureAtlas> {
		public boolean flip = false;
	}

	public TextureAtlasLoader(FileHandleResolver resolver) {
		super(resolver);
	}

	@Override
	public Array<AssetDescriptor> getDependencies(String fileName, FileHandle file, TextureAtlasParameter parameter) {
		FileHandle imgDir = file.parent();
		// With no parameter the pages are not flipped.
		if (parameter != null)
			atlasData = new TextureAtlas.TextureAtlasData(file, imgDir, parameter.flip);
		else
			atlasData = new TextureAtlas.TextureAtlasData(file, imgDir, false);

		Array<AssetDescriptor> dependencies = new Array<AssetDescriptor>();
		for (TextureAtlas.TextureAtlasData.Page page : atlasData.getPages()) {
			TextureLoader.TextureParameter params = new TextureLoader.TextureParameter();
			params.format = page.format;
			params.genMipMaps = page.useMipMaps;
			params.minFilter = page.minFilter;
			params.magFilter = page.magFilter;
			params.wrapU = page.uWrap;
			params.wrapV = page.vWrap;
			dependencies.add(new AssetDescriptor<Texture>(page.textureFile, Texture.class, params));
		}

		return dependencies;
	}

	@Override
	public TextureAtlas load(AssetManager assetManager, String fileName, FileHandle file, TextureAtlasParameter parameter) {
		for (TextureAtlas.TextureAtlasData.Page page : atlasData.getPages())
			page.texture = assetManager.get(page.textureFile.path().replaceAll("\\\\", "/"), Texture.class);

		TextureAtlas atlas = new TextureAtlas(atlasData);
		// Clearing the field drops the parsed data once the atlas has been built from it.
		atlasData = null;
		return atlas;
	}
}
