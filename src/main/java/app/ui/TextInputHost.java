/*
 * Separates the game from the platform's native text editor: the game shows, positions, hides and
 * clears it, and receives typed text, submits and closes through a registered listener.
 */
package app.ui;

/**
 * The native text editor that the platform lays over a game text field.
 */
public interface TextInputHost {

    void showEditor(String text, int maxLength, int mode, boolean secure);

    void updateEditorLayout(float x, float y, float width, float height, float fontSize, int textColor);

    void hideEditor();

    void setTextListener(TextInputListener listener);

    void clearText();

    /**
     * Receives what is typed into the native editor.
     */
    interface TextInputListener {

        void onTextUpdate(String text, int cursor);

        void onSubmit(String text);

        void onClose();
    }
}
