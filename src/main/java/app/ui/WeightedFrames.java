/*
 * Looks up the frame, offset, total duration and tint of a looping animation. It works like
 * CachedWeightedFrames, except that the total is summed again on every getKeyFrame, getKeyPoint
 * and getTotalDuration call. Durations edited after construction therefore take effect right away.
 */
package app.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

/**
 * Frames with per-frame durations and offsets. frames, durations, xs and ys are parallel arrays
 * stored without copying; lookups always loop. lightSetId names the light drawn with them.
 */
public class WeightedFrames {
   /**
    * Shared across getKeyPoint calls, so copy the offset before calling again.
    */
   public final Point scratch = new Point();
   public final int id;
   public final TextureRegion[] frames;
   public final float[] durations;
   public final int[] xs;
   public final int[] ys;
   public final int lightSetId;
   public final Color tint;

   public WeightedFrames(int id, TextureRegion[] regions, float[] durations, int[] xs, int[] ys, int lightSetId, Color tint) {
      this.id = id;
      this.frames = regions;
      this.durations = durations;
      this.xs = xs;
      this.ys = ys;
      this.lightSetId = lightSetId;
      this.tint = tint;
   }

   public TextureRegion getKeyFrame(float state) {
      if (!this.isMultiFrame()) {
         return this.frames[0];
      } else {
         // Recomputed on each call, adding a pass over durations to every lookup.
         float total = 0.0F;

         for(float d : this.durations) {
            total += d;
         }

         // Walk the frame durations to find the frame at the looped time
         state %= total;

         // With durations {0.1, 0.2, 0.3} and state 0.75: 0.75 % 0.6 = 0.15, which passes frame 0
         // and stops in frame 1 with 0.05 left.
         for(int i = 0; i < this.durations.length; ++i) {
            float d = this.durations[i];
            if (state < d) {
               return this.frames[i];
            }

            state -= d;
         }

         // Reached when no frame matches, for instance when all durations are zero and state
         // becomes NaN.
         return this.frames[this.frames.length - 1];
      }
   }

   public Color getTint() {
      return this.tint;
   }

   public int getLightSetId() {
      return this.lightSetId;
   }

   public Point getKeyPoint(float state) {
      if (!this.isMultiFrame()) {
         return this.scratch.set(this.xs[0], this.ys[0]);
      } else {
         float total = 0.0F;

         for(float d : this.durations) {
            total += d;
         }

         state %= total;

         for(int i = 0; i < this.durations.length; ++i) {
            float d = this.durations[i];
            if (state < d) {
               return this.scratch.set(this.xs[i], this.ys[i]);
            }

            state -= d;
         }

         // Same last-entry fallback as getKeyFrame, so the offset stays aligned with the frame
         // shown.
         return this.scratch.set(this.xs[this.xs.length - 1], this.ys[this.ys.length - 1]);
      }
   }

   public float getTotalDuration() {
      float total = 0.0F;

      for(float d : this.durations) {
         total += d;
      }

      return total;
   }

   /**
    * A single frame ignores durations, so its frame and offset never change with time.
    */
   public boolean isMultiFrame() {
      return this.frames.length > 1;
   }
}
