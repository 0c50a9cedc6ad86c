/*
 * Positions the platform text editor from a scene2d TextField. The field's corners are converted
 * from local to stage to screen coordinates, and the size, font height and packed colour go to
 * TextInputHost.updateEditorLayout.
 */
package app.ui;

import app.Game;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;

/**
 * Keeps the platform's native text editor laid over a game text field.
 */
public final class LoginSupport {

    private LoginSupport() {
    }

    /**
     * Places the native editor over the field's bounds on the screen, in the field's font size
     * and text colour. Does nothing without a text-input host or a field on a stage.
     */
    public static void attachKeyboard(Game game, Stage stage, TextField field) {
        TextInputHost host = game != null ? game.textInputHost : null;
        if (host == null || stage == null || field == null || field.getStage() == null) {
            return;
        }
        // Screen coordinates run down from the top, so the field's top-left corner maps to the
        // editor's margins.
        Vector2 topLeft = field.localToStageCoordinates(new Vector2(0.0f, field.getHeight()));
        Vector2 bottomRight = field.localToStageCoordinates(new Vector2(field.getWidth(), 0.0f));
        stage.stageToScreenCoordinates(topLeft);
        stage.stageToScreenCoordinates(bottomRight);
        // Screen pixels per stage unit; a stage of zero width would divide by zero, so the scale
        // falls back to 1.
        float screenScale = stage.getWidth() > 0.0f ? Gdx.graphics.getWidth() / stage.getWidth() : 1.0f;
        TextField.TextFieldStyle style = field.getStyle();
        // Line height divided by 1.2, then scaled to screen pixels: a 24-unit line on a stage
        // drawn at twice its size gives 24 / 1.2 * 2 = 40.
        float fontSize = style.font.getLineHeight() / 1.2f * screenScale;
        Color color = style.fontColor != null ? style.fontColor : Color.WHITE;
        host.updateEditorLayout(topLeft.x, topLeft.y, bottomRight.x - topLeft.x, bottomRight.y - topLeft.y, fontSize, Color.argb8888(color));
    }
}
