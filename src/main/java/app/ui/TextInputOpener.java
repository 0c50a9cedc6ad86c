package app.ui;

import app.Game;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;

/**
 * Opens the platform's native text editor over a game text field (the forms' tap on mobile) and
 * mirrors what is typed back into the field.
 */
public class TextInputOpener {

    /**
     * Shows the native editor over the field with the field's text, limit and password mode;
     * letters-only (1) or digits-only (2) when the field's filter takes only letters or only
     * digits. Typed text goes through the field's own filter and limit; Enter/Send hides the
     * editor and runs onSubmit.
     */
    public static void openTextInput(Game game, Stage stage, final TextField field, final Runnable onSubmit) {
        final TextInputHost host = game != null ? game.textInputHost
                : ((Game) Gdx.app.getApplicationListener()).textInputHost;
        if (host == null) {
            return;
        }
        host.setTextListener(new TextInputHost.TextInputListener() {
            @Override
            public void onTextUpdate(final String text, final int cursor) {
                Gdx.app.postRunnable(() -> {
                    field.setText(text);
                    field.setCursorPosition(Math.min(cursor, field.getText().length()));
                });
            }

            @Override
            public void onSubmit(final String text) {
                Gdx.app.postRunnable(() -> {
                    field.setText(text);
                    host.hideEditor();
                    if (onSubmit != null) {
                        onSubmit.run();
                    }
                });
            }

            @Override
            public void onClose() {
            }
        });
        host.showEditor(field.getText(), field.getMaxLength(), modeOf(field), field.isPasswordMode());

        // The field's bounds in screen pixels (y down from the top) place the editor.
        Vector2 topLeft = stage.stageToScreenCoordinates(field.localToStageCoordinates(new Vector2(0, field.getHeight())));
        Vector2 bottomRight = stage.stageToScreenCoordinates(field.localToStageCoordinates(new Vector2(field.getWidth(), 0)));
        float screenScale = stage.getWidth() > 0 ? Gdx.graphics.getWidth() / stage.getWidth() : 1f;
        TextField.TextFieldStyle style = field.getStyle();
        Color color = style.fontColor != null ? style.fontColor : Color.WHITE;
        host.updateEditorLayout(topLeft.x, topLeft.y, bottomRight.x - topLeft.x, bottomRight.y - topLeft.y,
                style.font.getLineHeight() / 1.2f * screenScale, Color.argb8888(color));
    }

    /** 1 when the field's filter takes letters but no digits, 2 for the reverse, else 0. */
    public static int modeOf(TextField field) {
        TextField.TextFieldFilter filter = field.getTextFieldFilter();
        if (filter == null) {
            return 0;
        }
        TextField empty = new TextField("", field.getStyle());
        boolean letters = filter.acceptChar(empty, 'a');
        boolean digits = filter.acceptChar(empty, '1');
        return letters && !digits ? 1 : (digits && !letters ? 2 : 0);
    }
}
