/*
 * Adapts CachedWeightedFrames to a Function from seconds to a region, so ItemIconDrawable can
 * animate items without knowing their frame type.
 */
package app.ui;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

import java.util.function.Function;

/**
 * An item's frame at a time in seconds (CachedWeightedFrames.getKeyFrame as a function).
 */
public class ItemFrameFunction implements Function<Float, TextureRegion> {
    public final CachedWeightedFrames frames;

    public ItemFrameFunction(CachedWeightedFrames frames) {
        this.frames = frames;
    }

    @Override
    public TextureRegion apply(Float time) {
        return frames.getKeyFrame(time);
    }
}
