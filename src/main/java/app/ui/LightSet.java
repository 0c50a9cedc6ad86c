/*
 * Wraps a WeightedFrames animation built from per-frame regions, durations and x/y offsets, and
 * answers frame and offset queries by time, falling back to null or a zero offset when the set has
 * no frames.
 */
package app.ui;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

/**
 * A light (or effect) animation from a pack's "lum" or "fx" section: frames with durations and
 * offsets, keyed by the id that "lg" elements name.
 */
public class LightSet extends WeightedFrames {

    public LightSet(int id, TextureRegion[] frames, float[] durations, int[] xs, int[] ys) {
        super(id, frames, durations, xs, ys, 0, null);
    }

    /** Frame at the given time, or null for a set without frames. */
    public TextureRegion getRegion(float time) {
        return frames.length == 0 ? null : getKeyFrame(time);
    }

    /** Offset at the given time (0,0 for a set without frames); the next call overwrites it. */
    public Point getOffset(float time) {
        return frames.length == 0 ? scratch.set(0, 0) : getKeyPoint(time);
    }
}
