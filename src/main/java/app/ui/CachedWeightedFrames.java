/*
 * Picks the animation frame and offset for a given time from per-frame durations, with the total
 * duration summed once at construction. getKeyFrame and getKeyPoint run the same looped walk over
 * durations, so frames, xs and ys must be index-aligned with that array.
 */
package app.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

public class CachedWeightedFrames {
   /**
    * Reused by every getKeyPoint call, so a caller that keeps an offset should copy it before the
    * next call.
    */
   public final Point scratch = new Point();
   public final int frameCount;
   public final TextureRegion[] frames;
   public final float[] durations;
   public final int[] xs;
   public final int[] ys;
   public final int playMode;
   public final Color tint;
   public final float totalDuration;

   public CachedWeightedFrames(int frameCount, TextureRegion[] regions, float[] durations, int[] xs, int[] ys, int playMode, Color tint) {
      this.frameCount = frameCount;
      this.frames = regions;
      this.durations = durations;
      this.xs = xs;
      this.ys = ys;
      this.playMode = playMode;
      this.tint = tint;
      float total = 0.0F;

      for(float d : durations) {
         total += d;
      }

      // Fixed at construction; the arrays are kept by reference, so later edits to durations do
      // not update this total.
      this.totalDuration = total;
   }

   public TextureRegion getKeyFrame(float state) {
      if (!this.isMultiFrame()) {
         return this.frames[0];
      } else {
         // Walk the frame durations to find the frame at the looped time
         state %= this.totalDuration;

         // With durations {0.1, 0.2} and state 0.45: 0.45 % 0.3 = 0.15, which passes frame 0 (0.15
         // ≥ 0.1) and lands in frame 1 with 0.05 left. A negative state stays negative after %, so
         // it lands in frame 0.
         for(int i = 0; i < this.durations.length; ++i) {
            float d = this.durations[i];
            if (state < d) {
               return this.frames[i];
            }

            state -= d;
         }

         // Reached when the walk finds no frame, for instance when a zero total turns state into
         // NaN, which fails every comparison.
         return this.frames[this.frames.length - 1];
      }
   }

   public Color getTint() {
      return this.tint;
   }

   public int getPlayMode() {
      return this.playMode;
   }

   public Point getKeyPoint(float state) {
      if (!this.isMultiFrame()) {
         return this.scratch.set(this.xs[0], this.ys[0]);
      } else {
         state %= this.totalDuration;

         for(int i = 0; i < this.durations.length; ++i) {
            float d = this.durations[i];
            if (state < d) {
               return this.scratch.set(this.xs[i], this.ys[i]);
            }

            state -= d;
         }

         return this.scratch.set(this.xs[this.xs.length - 1], this.ys[this.ys.length - 1]);
      }
   }

   /**
    * Single-frame sets ignore durations and always answer index 0.
    */
   public boolean isMultiFrame() {
      return this.frames.length > 1;
   }
}
