/*
 * Animates a bar fill as a scene2d actor: act() updates shown each frame, and draw() paints a
 * translucent black backing strip with the coloured fill on top, its width scaled by shown. A
 * timed bar turns act's seconds into milliseconds; an untimed bar eases toward progress.
 */
package app.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Actor;

/**
 * The bar along the bottom of a skill button. A timed bar (fadeOut milliseconds above 0) starts
 * full, empties over that time, then removes itself and runs onDone; an untimed bar shows
 * progress (0 to 1), moving smoothly to it from where it started.
 */
public class SkillBarActor extends Actor {
    /** Share of the timed bar's fill drawn per second of progress animation. */
    public static final float PROGRESS_SPEED = 2.0f;

    public final int type;
    public final Color barColor;
    public final float fadeOut;
    public final float progress;
    public final Runnable onDone;
    public float elapsed;
    /** The fill shown now, 0 to 1. */
    public float shown;
    /**
     * Set once a timed bar finishes, so removal and onDone run only once even if act is called
     * again.
     */
    public boolean done;

    public SkillBarActor(int type, Color color, float fadeOut, float progress, Runnable onDone) {
        this.type = type;
        // A copy, so later changes to the caller's Color do not recolour the bar.
        this.barColor = new Color(color);
        this.fadeOut = fadeOut;
        this.progress = progress;
        this.onDone = onDone;
        this.shown = fadeOut > 0.0f ? 1.0f : progress;
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        if (done) {
            return;
        }
        if (fadeOut > 0.0f) {
            // delta is in seconds and fadeOut in milliseconds. With fadeOut 500, after 0.25 s
            // shown is 1 - 250/500 = 0.5.
            elapsed += delta * 1000.0f;
            shown = Math.max(0.0f, 1.0f - elapsed / fadeOut);
            if (elapsed >= fadeOut) {
                done = true;
                remove();
                if (onDone != null) {
                    onDone.run();
                }
            }
        } else if (shown < progress) {
            // Moves PROGRESS_SPEED per second and is clamped so it never overshoots; going from 0
            // to a progress of 0.5 takes 0.25 s.
            shown = Math.min(progress, shown + delta * PROGRESS_SPEED);
        } else if (shown > progress) {
            shown = Math.max(progress, shown - delta * PROGRESS_SPEED);
        }
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        Color color = getColor();
        batch.setColor(0.0f, 0.0f, 0.0f, 0.6f * color.a * parentAlpha);
        batch.draw(Assets.getWhitePixel(), getX(), getY(), getWidth(), getHeight());
        batch.setColor(barColor.r, barColor.g, barColor.b, barColor.a * color.a * parentAlpha);
        batch.draw(Assets.getWhitePixel(), getX(), getY(), getWidth() * shown, getHeight());
        batch.setColor(Color.WHITE);
    }
}
