/*
 * Holds a layered outfit's animations keyed by animation id, each one a Group of per-frame part
 * arrays. A Group turns a time into a frame index through MobSet.frameIndex, using its durations
 * and its loop and pingPong flags. Its getters then return that frame's row from each parallel
 * array. OutfitPreview reads one group's frames, positions, depths and variants to order and tint
 * the parts.
 */
package app.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

import java.util.Map;

/**
 * A layered outfit from a pack's "gar" section: one group per animation (state) id.
 */
public class OutfitSet {
    public final int id;
    public final Map<Integer, Group> animations;

    public OutfitSet(int id, Map<Integer, Group> animations) {
        this.id = id;
        this.animations = animations;
    }

    public boolean hasAnimation(int animation) {
        return animations.containsKey(animation);
    }

    /**
     * One animation: per frame, its parts (regions, positions, "t" strings, depths and colour
     * variants) and the frame's duration (0 for an empty frame).
     */
    public static class Group {
        /**
         * The arrays are parallel: the first index is the frame and the second the part. Each
         * needs as many frames as durations for getFrameIndex's result to stay in range.
         */
        public final TextureRegion[][] regions;
        public final IntPair[][] positions;
        public final String[][] transforms;
        public final int[][] depths;
        public final int[][] variants;
        public final float[] durations;
        public final boolean loop;
        public final boolean pingPong;
        public final int lightSetId;
        public final Color tint;

        public Group(TextureRegion[][] regions, IntPair[][] positions, String[][] transforms, int[][] depths,
                     int[][] variants, float[] durations, boolean loop, boolean pingPong,
                     int lightSetId, Color tint) {
            this.regions = regions;
            this.positions = positions;
            this.transforms = transforms;
            this.depths = depths;
            this.variants = variants;
            this.durations = durations;
            this.loop = loop;
            this.pingPong = pingPong;
            this.lightSetId = lightSetId;
            this.tint = tint;
        }

        public int getFrameIndex(float time) {
            // Delegates to MobSet, so mob and outfit animations step through their frames the same
            // way.
            return MobSet.frameIndex(durations, loop, pingPong, time);
        }

        /** Length of the animation in seconds. */
        public float getWeight() {
            return MobSet.duration(durations, pingPong);
        }

        /** Parts of the frame at the given time, or null without frames. */
        public TextureRegion[] getFrames(float time) {
            // An empty regions array gives null rather than an index error; OutfitPreview then
            // draws no parts for this group.
            return regions.length == 0 ? null : regions[getFrameIndex(time)];
        }

        public Point[] getOffsets(float time) {
            // Each getter checks only its own array's length, so one empty array nulls just that
            // field and leaves the others as they are.
            return positions.length == 0 ? null : positions[getFrameIndex(time)];
        }

        /** Depths of the parts, by which they were sorted. */
        public int[] getLayers(float time) {
            return depths.length == 0 ? null : depths[getFrameIndex(time)];
        }

        /** Colour variants ("m") of the parts. */
        public int[] getZIndices(float time) {
            return variants.length == 0 ? null : variants[getFrameIndex(time)];
        }
    }
}
