package app.ui;

import com.badlogic.gdx.assets.AssetDescriptor;
import com.badlogic.gdx.assets.AssetLoaderParameters;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.AsynchronousAssetLoader;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.assets.loaders.TextureLoader;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.model.data.ModelData;
import com.badlogic.gdx.graphics.g3d.model.data.ModelMaterial;
import com.badlogic.gdx.graphics.g3d.model.data.ModelTexture;
import com.badlogic.gdx.graphics.g3d.utils.TextureProvider;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.ObjectMap;

import java.util.Iterator;

/**
 * Asynchronous loader that parses a file via {@link #buildEffect}, queues the textures it refers to
 * as dependencies and builds the result once they are loaded.
 *
 * @param <P> loading parameters
 */
public abstract class EffectProvider<P extends EffectProvider.Defaults> extends AsynchronousAssetLoader<Model, P> {

    /** Loading parameters; also used as defaults when none are given. */
    public static class Defaults extends AssetLoaderParameters<Model> {
        /** Texture load settings applied to all texture dependencies. */
        public TextureLoader.TextureParameter tween;

        /**
         * Every texture dependency uses Linear for both filters and Repeat for both
         * wraps unless the caller passes its own parameter.
         */
        public Defaults() {
            tween = new TextureLoader.TextureParameter();
            tween.minFilter = Texture.TextureFilter.Linear;
            tween.magFilter = Texture.TextureFilter.Linear;
            tween.wrapU = Texture.TextureWrap.Repeat;
            tween.wrapV = Texture.TextureWrap.Repeat;
        }
    }

    /** Parsed data waiting for its dependencies, keyed by file name; guarded by its own lock. */
    public Array<ObjectMap.Entry<String, ModelData>> activeEntries;
    public Defaults defaults;

    /** Creates the provider using the given file resolver. */
    public EffectProvider(FileHandleResolver fileLookup) {
        super(fileLookup);
        activeEntries = new Array<>();
        defaults = new Defaults();
    }

    /** Parses the given file into the data used by {@link #loadSync}; may return null. */
    public abstract ModelData buildEffect(FileHandle particleFile, P parameter);

    /**
     * First loading step: parses the file, parks the result under fileName for loadSync, and returns one
     * texture dependency per emitter sprite. A null parse registers nothing and returns no
     * dependencies, so loadSync later returns null.
     */
    @Override
    public Array<AssetDescriptor> getDependencies(String fileName, FileHandle particleFile, P parameter) {

        Array<AssetDescriptor> dependencyList = new Array<>();

        ModelData effect = this.buildEffect(particleFile, parameter);

        if (effect == null) {
            return dependencyList;
        }

        ObjectMap.Entry<String, ModelData> entry = new ObjectMap.Entry<>();
        entry.key = fileName;
        entry.value = effect;

        // Every read and write of activeEntries holds this same lock.
        synchronized (this.activeEntries) {
            this.activeEntries.add(entry);
        }

        TextureLoader.TextureParameter pfxTweenParameter;

        if (parameter != null)
            pfxTweenParameter = parameter.tween;
        else
            pfxTweenParameter = this.defaults.tween;

        // Every texture referenced by the parsed data becomes a dependency.
        for (ModelMaterial emitter : effect.materials) {
            Array<ModelTexture> emitterSprites = emitter.textures;

            // Emitters without a sprite list add no dependencies.
            if (emitterSprites == null) {
                continue;
            }

            for (ModelTexture emitterSprite : emitterSprites) {
                dependencyList.add(new AssetDescriptor<Texture>(emitterSprite.fileName, Texture.class,
                        pfxTweenParameter));
            }
        }

        return dependencyList;
    }

    /**
     * No work in this step; parsing happens in getDependencies and building in loadSync.
     */
    @Override
    public void loadAsync(AssetManager manager, String fileName, FileHandle file, P parameter) {
    }

    @Override
    public Model loadSync(AssetManager manager, String fileName, FileHandle file, P parameter) {
        ModelData effect = null;

        synchronized (this.activeEntries) {
            // Takes the parsed data out of the list, so it is handed over only once; a later call
            // for the same name finds nothing and returns null.
            for (int i = 0; i < this.activeEntries.size; i++) {
                if (this.activeEntries.get(i).key.equals(fileName)) {
                    effect = this.activeEntries.get(i).value;
                    this.activeEntries.removeIndex(i);
                }
            }
        }

        if (effect == null) {
            return null;
        }

        Model managedParticleEffect = new Model(effect,
                new TextureProvider.AssetTextureProvider(manager));

        // Only Texture instances are dropped; other disposables stay with the result.
        Iterator<Disposable> iterator = managedParticleEffect.getManagedDisposables().iterator();
        // Textures are loaded as separate assets, so they are removed from the result's disposables.
        while (iterator.hasNext()) {
            Disposable disposable = iterator.next();

            if (disposable instanceof Texture) {
                iterator.remove();
            }
        }

        return managedParticleEffect;
    }
}
