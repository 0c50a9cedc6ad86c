/*
 * An animated scene2d drawable: each draw advances its own clock and sets the region the function
 * returns before drawing.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

import java.util.function.Function;

/**
 * Draws an animated icon: each draw shows the frame the function gives for the time since this
 * drawable was made. The first region sets the drawable's size.
 */
public class ItemIconDrawable extends TextureRegionDrawable {
    public final Function<Float, TextureRegion> frames;
    public float time;

    public ItemIconDrawable(Function<Float, TextureRegion> frames, TextureRegion first) {
        super(first);
        this.frames = frames;
    }

    @Override
    public void draw(Batch batch, float x, float y, float width, float height) {
        // The clock grows by the frame delta on every draw call, so a drawable drawn twice in one
        // frame advances twice. A null function or null frame keeps the last region.
        time += Gdx.graphics.getDeltaTime();
        TextureRegion frame = frames != null ? frames.apply(time) : null;
        if (frame != null) {
            setRegion(frame);
        }
        super.draw(batch, x, y, width, height);
    }
}
