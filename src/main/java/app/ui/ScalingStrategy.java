/*
 * Each shared singleton applies one rule to compute the size at which a source rectangle is drawn
 * inside a target area. Every implementation writes its result into the one static scratch point
 * and returns that same object. A caller must copy x and y before calling scale again on any
 * strategy, and callers on different threads would overwrite each other's result. Ratios are
 * height divided by width, so a zero width gives infinity or NaN rather than an exception.
 */
package app.ui;

public abstract class ScalingStrategy {
    /**
     * One mutable point is shared by all strategies and is overwritten on every scale call.
     */
    public static final Point scratch = new Point();
    public abstract Point scale (float sourceWidth, float sourceHeight, float targetWidth, float targetHeight);

    /** Scales texture so that it fits within viewport. */
    public static final ScalingStrategy fit = new ScalingStrategy() {
        @Override
        public Point scale(float sourceWidth, float sourceHeight, float targetWidth, float targetHeight) {
            // The aspect ratios are compared, and the axis that runs out of room first decides the
            // scale. For example, a 200x100 source (ratio 0.5) in a 100x100 target (ratio 1): 1 >
            // 0.5, so scale = 100/200 = 0.5 and the result is 100x50.
            float limitHeight = targetHeight/targetWidth;
            float textureHeight = sourceHeight/sourceWidth;
            float scale;

            if (limitHeight > textureHeight) {
                scale = targetWidth/sourceWidth;
            } else {
                scale = targetHeight/sourceHeight;
            }

            scratch.x = sourceWidth * scale;
            scratch.y = sourceHeight * scale;
            return scratch;
        }
    };

    /** Scales texture so that it does not take more space than viewport, never scaling up. */
    public static final ScalingStrategy fitDown = new ScalingStrategy() {
        @Override
        public Point scale(float sourceWidth, float sourceHeight, float targetWidth, float targetHeight) {
            float limitHeight = targetHeight/targetWidth;
            float textureHeight = sourceHeight/sourceWidth;
            float scale;

            if (limitHeight > textureHeight) {
                scale = targetWidth/sourceWidth;
            } else {
                scale = targetHeight/sourceHeight;
            }

            // Only enlargement is clamped: a 50x50 source in a 100x100 target would get scale 2,
            // which becomes 1, so the result stays 50x50.
            if (scale > 1) {
                scale = 1;
            }

            scratch.x = sourceWidth * scale;
            scratch.y = sourceHeight * scale;
            return scratch;
        }
    };

    /**
     * Covers the whole target while keeping the aspect ratio, so one axis may overflow it.
     */
    public static final ScalingStrategy fill = new ScalingStrategy() {
        @Override
        public Point scale(float sourceWidth, float sourceHeight, float targetWidth, float targetHeight) {
            float limitHeight = targetHeight/targetWidth;
            float textureHeight = sourceHeight/sourceWidth;
            float scale;

            // The comparison is the reverse of fit's, so the larger of the two scales is picked.
            // For example, a 200x100 source in a 100x100 target: 1 < 0.5 is false, so scale =
            // 100/100 = 1 and the result is 200x100, wider than the target.
            if (limitHeight < textureHeight) {
                scale = targetWidth/sourceWidth;
            } else {
                scale = targetHeight/sourceHeight;
            }

            scratch.x = sourceWidth * scale;
            scratch.y = sourceHeight * scale;
            return scratch;
        }
    };

    /**
     * Scales texture to fit the viewport width.
     *
     * Keeps aspect ratio of the texture.
     */
    public static final ScalingStrategy fillX = new ScalingStrategy() {
        @Override
        public Point scale(float sourceWidth, float sourceHeight, float targetWidth, float targetHeight) {
            // The result height is not checked against targetHeight and can exceed it.
            float scale = targetWidth/sourceWidth;
            scratch.x = sourceWidth * scale;
            scratch.y = sourceHeight * scale;
            return scratch;
        }
    };

    /**
     * Scales texture to fit the viewport height.
     *
     * Keeps aspect ratio of the texture.
     */
    public static final ScalingStrategy fillY = new ScalingStrategy() {
        @Override
        public Point scale(float sourceWidth, float sourceHeight, float targetWidth, float targetHeight) {
            float scale = targetHeight/sourceHeight;
            scratch.x = sourceWidth * scale;
            scratch.y = sourceHeight * scale;
            return scratch;
        }
    };

    /** Does not keep the aspect ratio, fills the entire target. */
    public static final ScalingStrategy stretch = new ScalingStrategy() {
        @Override
        public Point scale(float sourceWidth, float sourceHeight, float targetWidth, float targetHeight) {
            // The source size is ignored entirely, so the aspect ratio is lost.
            scratch.x = targetWidth;
            scratch.y = targetHeight;
            return scratch;
        }
    };

    /** Keeps same width than target. */
    public static final ScalingStrategy stretchX = new ScalingStrategy() {
        @Override
        public Point scale(float sourceWidth, float sourceHeight, float targetWidth, float targetHeight) {
            // The source height is passed through unscaled.
            scratch.x = targetWidth;
            scratch.y = sourceHeight;
            return scratch;
        }
    };

    /** Keeps the source width and takes the target height. */
    public static final ScalingStrategy stretchY = new ScalingStrategy() {
        @Override
        public Point scale(float sourceWidth, float sourceHeight, float targetWidth, float targetHeight) {
            scratch.x = sourceWidth;
            scratch.y = targetHeight;
            return scratch;
        }
    };

    /** Does not scale the texture. */
    public static final ScalingStrategy none = new ScalingStrategy() {
        @Override
        public Point scale(float sourceWidth, float sourceHeight, float targetWidth, float targetHeight) {
            // Both target arguments are ignored.
            scratch.x = sourceWidth;
            scratch.y = sourceHeight;
            return scratch;
        }
    };
}
