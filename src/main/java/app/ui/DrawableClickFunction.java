/*
 * Captures offset, visibility and scale so that icon-button creation can be passed as a BiFunction
 * of only a drawable and a click listener. Each apply forwards all six values to
 * ChatPanel.createIconButtonStatic.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;

import java.util.function.BiFunction;

public final class DrawableClickFunction implements BiFunction<Drawable, ClickListener, ImageButton> {
    public final float offsetX;
    public final float offsetY;
    public final boolean visible;
    public final float scale;

    public DrawableClickFunction(float offsetX, float offsetY, boolean visible, float scale) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.visible = visible;
        this.scale = scale;
    }

    @Override
    public final ImageButton apply(Drawable drawable, ClickListener clickListener) {
        return ChatPanel.createIconButtonStatic(offsetX, offsetY, visible, scale, drawable, clickListener);
    }
}
