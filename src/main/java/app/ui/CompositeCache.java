/*
 * Caches pre-composited outfit frames. build renders a list of tinted layers into an offscreen
 * 128x128 buffer and stores the resulting region under a string key, and get returns that region
 * later. All state is static and shared by every caller, including one lazily created SpriteBatch.
 */
package app.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Outfit frames composed once into a 128x128 texture, keyed by appearance, state and frame.
 * Off unless enabled: then WorldEntity and PlayerSprite draw their layers one by one. No option
 * implies it (Performance Mode only freezes the map's tile animations), so nothing sets it and it
 * stays off.
 */
public class CompositeCache {
    /**
     * Only read through isEnabled; build and get work whatever its value.
     */
    public static boolean enabled = false;
    /**
     * A second build with the same key replaces the earlier region.
     */
    public static final Map<String, TextureRegion> regions = new HashMap<>();
    public static SpriteBatch batch;

    public static TextureRegion get(String key) {
        return regions.get(key);
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Draws the entries at 64 plus their offsets, tinted by zIndex 1-4 with c1-c4, and keeps the
     * result under the key. The region is upright; callers draw it with a negative height.
     */
    public static TextureRegion build(String key, List<WorldEntity.RenderEntry> entries, Color c1, Color c2, Color c3, Color c4) {
        FrameBuffer fbo = new FrameBuffer(Pixmap.Format.RGBA8888, 128, 128, false);
        if (batch == null) batch = new SpriteBatch();
        // Y grows downward from the top left, from 0 to 128 on both axes.
        batch.getProjectionMatrix().setToOrtho(0, 128, 128, 0, -1, 1);
        fbo.begin();
        batch.begin();
        for (WorldEntity.RenderEntry entry : entries) {
            // Layers with a zIndex outside 1-4 are drawn untinted.
            Color tint = entry.zIndex == 1 ? c1 : entry.zIndex == 2 ? c2 : entry.zIndex == 3 ? c3 : entry.zIndex == 4 ? c4 : Color.WHITE;
            batch.setColor(tint);
            // Example: a 32-pixel-high layer with offset (-16, 8) is drawn at x 48, y 104 with
            // height -32, so it covers y 72 to 104 around the centre at 64.
            batch.draw(entry.region, 64 + entry.offset.x, 64 + entry.offset.y + entry.region.getRegionHeight(),
                entry.region.getRegionWidth(), -entry.region.getRegionHeight());
        }
        batch.end();
        fbo.end();
        TextureRegion region = new TextureRegion(fbo.getColorBufferTexture());
        regions.put(key, region);
        return region;
    }
}
