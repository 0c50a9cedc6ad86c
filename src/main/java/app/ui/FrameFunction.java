/*
 * Adapts a WeightedFrames to a Function from Float to TextureRegion: apply passes the time in
 * seconds to getKeyFrame and returns that frame.
 */
package app.ui;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

import java.util.function.Function;

/**
 * An icon's frame at a time in seconds (WeightedFrames.getKeyFrame as a function).
 */
public class FrameFunction implements Function<Float, TextureRegion> {
    public final WeightedFrames frames;

    public FrameFunction(WeightedFrames frames) {
        this.frames = frames;
    }

    @Override
    public TextureRegion apply(Float time) {
        return frames.getKeyFrame(time);
    }
}
