/*
 * Adds nothing to WeightedFrames; the constructor hands its id, frames, durations, offsets, light
 * set id and tint straight to it.
 */
package app.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

/**
 * A sub-outfit strip from a pack's "sub" section: frames with durations and offsets, the light
 * set id and colour of its "lg" element.
 */
public class OutfitData extends WeightedFrames {

    public OutfitData(int id, TextureRegion[] frames, float[] durations, int[] xs, int[] ys, int lightSetId, Color tint) {
        super(id, frames, durations, xs, ys, lightSetId, tint);
    }
}
