/*
 * Looks up a creature animation by id and turns a time into a frame index with the static
 * frameIndex, so getFrame and getOffset pick the same frame for the same time. getOffset copies
 * the chosen Vector2 into the shared scratch Point.
 */
package app.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;

import java.util.Map;

/**
 * A creature's animations from a pack's "ent" section, keyed by animation (state) id.
 */
public class MobSet {
    public final int id;
    public final Map<Integer, MobAnimation> animations;
    /** Shared by getOffset; the next call overwrites it. */
    public final Point scratch = new Point();

    public MobSet(int id, Map<Integer, MobAnimation> animations) {
        this.id = id;
        this.animations = animations;
    }

    /** Frame of the animation at the given time, or null without that animation or frames. */
    public TextureRegion getFrame(int animation, float time) {
        MobAnimation anim = animations.get(animation);
        if (anim == null || anim.regions.length == 0) return null;
        // The index is computed from the times array but used on regions and offsets, so those
        // arrays need at least as many entries as times.
        return anim.regions[anim.getFrameIndex(time)];
    }

    /** Offset of the frame at the given time, or null without that animation or frames. */
    public Point getOffset(int animation, float time) {
        MobAnimation anim = animations.get(animation);
        if (anim == null || anim.regions.length == 0) return null;
        Vector2 offset = anim.offsets[anim.getFrameIndex(time)];
        return scratch.set(offset.x, offset.y);
    }

    /**
     * Frame index at the given time for frames with the given durations. Looping animations wrap;
     * the others stay on their last frame. Ping-pong runs forward, then back to the second frame.
     */
    public static int frameIndex(float[] times, boolean loop, boolean pingPong, float time) {
        int n = times.length;
        if (n <= 1) return 0;
        // Ping-pong walks 2n-2 steps, mapping step i past n back to frame 2n-2-i: for three frames
        // the order is 0, 1, 2, 1, so the end frames are not shown twice in a row.
        int steps = pingPong ? 2 * n - 2 : n;
        float total = 0f;
        for (int i = 0; i < steps; i++) total += times[i < n ? i : 2 * n - 2 - i];
        // A zero total gives frame 0 rather than a NaN from time % total.
        if (total <= 0f) return 0;
        if (loop) time %= total;
        // Trace for times 0.1, 0.2, 0.3 with ping-pong and loop at 0.75: the total is 0.8, so 0.75
        // stays; subtracting 0.1, 0.2 and 0.3 leaves 0.15, which falls inside step 3, frame 1.
        for (int i = 0; i < steps; i++) {
            int frame = i < n ? i : 2 * n - 2 - i;
            if (time < times[frame]) return frame;
            time -= times[frame];
        }
        // Reached only when time runs past the end without looping: a plain animation stays on
        // frame n-1, a ping-pong one on frame 1, its last step.
        int last = steps - 1;
        return last < n ? last : 2 * n - 2 - last;
    }

    /** Total time of one run through the frames with the given durations. */
    public static float duration(float[] times, boolean pingPong) {
        int n = times.length;
        float total = 0f;
        for (int i = 0; i < n; i++) total += times[i];
        // Adds the middle frames a second time for the way back, matching frameIndex: 0.1, 0.2,
        // 0.3 give 0.6 + 0.2 = 0.8.
        if (pingPong && n > 2) for (int i = 1; i < n - 1; i++) total += times[i];
        return total;
    }

    /** One animation: frames, per-frame times and offsets, the "t" strings, light set and tint. */
    public static class MobAnimation {
        public final TextureRegion[] regions;
        public final float[] times;
        public final Vector2[] offsets;
        public final String[] transforms;
        public final boolean loop;
        public final boolean pingPong;
        public final int lightSetId;
        public final Color tint;

        public MobAnimation(TextureRegion[] regions, float[] times, Vector2[] offsets, String[] transforms,
                            boolean loop, boolean pingPong, int lightSetId, Color tint) {
            this.regions = regions;
            this.times = times;
            this.offsets = offsets;
            this.transforms = transforms;
            this.loop = loop;
            this.pingPong = pingPong;
            this.lightSetId = lightSetId;
            this.tint = tint;
        }

        public int getFrameIndex(float time) {
            return frameIndex(times, loop, pingPong, time);
        }

        /** Length of the animation in seconds. */
        public float getWeight() {
            return duration(times, pingPong);
        }

        public int getLightSetId() {
            return lightSetId;
        }

        public Color getTint() {
            return tint;
        }
    }
}
