/*
 * Loads a bitmap font through the asset manager in two phases. getDependencies parses the font
 * description, or takes ready parsed data from the parameter, and stores it in the data field. It
 * then queues either one atlas or one texture per font page. loadSync later reads that same field
 * and builds the font from the loaded atlas region or page textures, so both calls must come for
 * the same file and in that order.
 */
package app.ui;

import com.badlogic.gdx.assets.AssetDescriptor;
import com.badlogic.gdx.assets.AssetLoaderParameters;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.AsynchronousAssetLoader;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.assets.loaders.TextureLoader;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.BitmapFont.BitmapFontData;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.GdxRuntimeException;

public class BitmapFontLoader extends AsynchronousAssetLoader<BitmapFont, BitmapFontLoader.BitmapFontParameter> {
   /**
    * Parsed font description shared between getDependencies and loadSync; it holds only the most
    * recently prepared file.
    */
   public BitmapFontData data;

   public BitmapFontLoader(FileHandleResolver assetLookup) {
      super(assetLookup);
   }

   @Override
   public Array<AssetDescriptor> getDependencies(String fileName, FileHandle file, BitmapFontParameter parameter) {
      Array<AssetDescriptor> deps = new Array<>();
      if (parameter != null && parameter.data != null) {
         // Ready-made data skips parsing and queues no dependencies at all.
         this.data = parameter.data;
      } else {
         this.data = new BitmapFontData(file, parameter != null && parameter.flip);
         if (parameter != null && parameter.atlasPath != null) {
            deps.add(new AssetDescriptor<>(parameter.atlasPath, TextureAtlas.class));
         } else {
            // One texture dependency per page image, resolved through the loader's resolver; with
            // a null parameter the texture parameters keep their defaults.
            for(int i = 0; i < this.data.getImagePaths().length; ++i) {
               FileHandle imgFile = this.resolve(this.data.getImagePath(i));
               TextureLoader.TextureParameter params = new TextureLoader.TextureParameter();
               if (parameter != null) {
                  params.genMipMaps = parameter.genMipMaps;
                  params.minFilter = parameter.minFilter;
                  params.magFilter = parameter.magFilter;
               }

               deps.add(new AssetDescriptor<>(imgFile, Texture.class, params));
            }
         }
      }

      return deps;
   }

   /**
    * Nothing is prepared off the render thread; all construction happens in loadSync.
    */
   @Override
   public void loadAsync(AssetManager manager, String fileName, FileHandle file, BitmapFontParameter parameter) {
   }

   @Override
   public BitmapFont loadSync(AssetManager manager, String fileName, FileHandle file, BitmapFontParameter parameter) {
      Array<TextureRegion> regions = null;
      if (parameter != null && parameter.atlasPath != null) {
         TextureAtlas atlas = manager.get(parameter.atlasPath, TextureAtlas.class);
         // Only the first page is looked up, and its file name without extension is the region
         // name, so a page "fonts/ui.png" is expected as region "ui" in the atlas.
         String regionName = file.sibling(this.data.imagePaths[0]).nameWithoutExtension().toString();
         AtlasRegion region = atlas.findRegion(regionName);
         if (region == null) {
            throw new GdxRuntimeException("Could not find font region " + regionName + " in atlas " + parameter.atlasPath);
         }

         // This constructor reads the font file again rather than reusing the parsed data.
         return new BitmapFont(file, region);
      } else {
         int regionsLength = this.data.getImagePaths().length;
         regions = new Array<>(regionsLength);

         for(int i = 0; i < regionsLength; ++i) {
            // Textures are fetched by the same path strings that were queued, in page order, so
            // region i matches page i.
            regions.add(new TextureRegion(manager.get(this.data.getImagePath(i), Texture.class)));
         }

         // The final true rounds glyph positions to whole pixels.
         return new BitmapFont(this.data, regions, true);
      }
   }

   public static class BitmapFontParameter extends AssetLoaderParameters<BitmapFont> {
      public boolean flip = false;
      public boolean genMipMaps = false;
      public Texture.TextureFilter minFilter;
      public Texture.TextureFilter magFilter;
      public BitmapFontData data;
      public String atlasPath;

      public BitmapFontParameter() {
         this.minFilter = Texture.TextureFilter.Nearest;
         // Both filters default to Nearest, because magFilter copies minFilter.
         this.magFilter = this.minFilter;
         this.data = null;
         this.atlasPath = null;
      }
   }
}
