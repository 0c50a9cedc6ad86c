package app.ui;

public class TextureAtlasLoader extends AssetLoaderBase<com.badlogic.gdx.graphics.g2d.d, TextureAtlasLoader.TextureAtlasParameter> {
	public com.badlogic.gdx.graphics.g2d.d.c atlasData;

	public static class TextureAtlasParameter extends AssetLoaderParameters<com.badlogic.gdx.graphics.g2d.d> {
		public boolean flip = false;
	}

	public TextureAtlasLoader(AssetLookup resolver) {
		super(resolver);
	}

	@Override
	public DependencyList<AssetDescriptor> getDependencies(String fileName, FileHandle file, TextureAtlasParameter parameter) {
		FileHandle imgDir = file.parent();
		if (parameter != null)
			atlasData = new com.badlogic.gdx.graphics.g2d.d.c(file, imgDir, parameter.flip);
		else
			atlasData = new com.badlogic.gdx.graphics.g2d.d.c(file, imgDir, false);

		DependencyList<AssetDescriptor> dependencies = new DependencyList<AssetDescriptor>();
		for (com.badlogic.gdx.graphics.g2d.d.c.p page : atlasData.a()) {
			TextureLoader.TextureParameter params = new TextureLoader.TextureParameter();
			params.minFilter = page.g;
			params.magFilter = page.f;
			params.uWrap = page.h;
			params.vWrap = page.i;
			// Each page becomes a texture dependency, so its texture is loaded before load runs.
			dependencies.add(new AssetDescriptor<Texture>(page.b_2, Texture.class, params));
		}

		return dependencies;
	}

	@Override
	public com.badlogic.gdx.graphics.g2d.d load(AssetManager assetManager, String fileName, FileHandle file, TextureAtlasParameter parameter) {
		for (com.badlogic.gdx.graphics.g2d.d.c.p page : atlasData.a())
			page.c_3 = assetManager.get(page.b_2.path().replaceAll("\\\\", "/"), Texture.class);

		com.badlogic.gdx.graphics.g2d.d atlas = new com.badlogic.gdx.graphics.g2d.d(atlasData);
		// Released after the atlas is built. A later load needs a fresh getDependencies call.
		atlasData = null;
		return atlas;
	}
}
