/*
 * Asynchronous AssetManager loader that produces a Sound from a file. loadAsync creates the Sound
 * and parks it in the model field; loadSync returns it and clears the field. The loader declares
 * no dependencies, and ModelParameters adds no options.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetDescriptor;
import com.badlogic.gdx.assets.AssetLoaderParameters;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.AsynchronousAssetLoader;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Array;

public class ModelLoader extends AsynchronousAssetLoader<Sound, ModelLoader.ModelParameters> {
    public static class ModelParameters extends AssetLoaderParameters<Sound> {
        public ModelParameters () {
        }
    }

    /**
     * Holds only one pending Sound between the two phases; loadSync called without a preceding
     * loadAsync returns null.
     */
    public Sound model;

    public ModelLoader (FileHandleResolver resolver) {
        super(resolver);
    }

    @Override
    public void loadAsync (AssetManager manager, String fileName, FileHandle file, ModelParameters parameter) {
        model = Gdx.audio.newSound(file);
    }

    @Override
    public Sound loadSync (AssetManager manager, String fileName, FileHandle file, ModelParameters parameter) {
        Sound model = this.model;
        this.model = null;
        return model;
    }

    @Override
    public Array<AssetDescriptor> getDependencies (String fileName, FileHandle file, ModelParameters parameter) {
        return null;
    }
}
