/*
 * Connects a scene2d TextField to the platform's native editor. openTextInput registers a listener
 * that copies editor text back into the field, then shows the editor seeded with the field's
 * state. modeOf probes the field's filter with sample characters to pick the editor's input mode.
 */
package app.ui;

import app.Game;

import com.badlogic.gdx.Gdx;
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
        // A null game falls back to the running application listener, cast to Game.
        final Game owner = game != null ? game : (Game) Gdx.app.getApplicationListener();
        final TextInputHost host = owner.textInputHost;
        // Without a native editor nothing happens: no listener is set, no editor is shown and no
        // keyboard is attached.
        if (host == null) {
            return;
        }
        host.setTextListener(new TextInputHost.TextInputListener() {
            @Override
            public void onTextUpdate(final String text, final int cursor) {
                // Posting runs the update on the render thread, where scene2d actors are changed.
                Gdx.app.postRunnable(() -> {
                    field.setText(text);
                    // setText applies the field's filter and limit, so the text can end up shorter
                    // than the cursor position the editor reports.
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
        LoginSupport.attachKeyboard(owner, stage, field);
    }

    /** 1 when the field's filter takes letters but no digits, 2 for the reverse, else 0. */
    public static int modeOf(TextField field) {
        TextField.TextFieldFilter filter = field.getTextFieldFilter();
        if (filter == null) {
            return 0;
        }
        // The filter is called with a throwaway empty field, so the probe does not depend on the
        // real field's current text.
        TextField empty = new TextField("", field.getStyle());
        boolean letters = filter.acceptChar(empty, 'a');
        boolean digits = filter.acceptChar(empty, '1');
        return letters && !digits ? 1 : (digits && !letters ? 2 : 0);
    }
}
