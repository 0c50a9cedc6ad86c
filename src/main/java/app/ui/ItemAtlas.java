package app.ui;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.utils.IntMap;

/**
 * The item graphics of the packs under baseDir, keyed by item id (Assets' ITEMS step). Only the
 * members Assets calls are here so far: the packs' item section is not read yet, so load leaves
 * the atlas empty.
 */
public class ItemAtlas {
    public final AssetManager manager;
    public final String baseDir;
    public final IntMap<CachedWeightedFrames> items = new IntMap<>();

    public ItemAtlas(AssetManager manager, String baseDir) {
        this.manager = manager;
        this.baseDir = baseDir;
    }

    public void load() {
        items.clear();
    }

    public void unload(AssetManager manager) {
        items.clear();
    }
}
