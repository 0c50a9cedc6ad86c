/*
 * Checked exception that carries a message together with the throwable that caused it.
 */
package app.ui;

public class AudioLoadException extends Exception {
    public AudioLoadException(String message, Throwable cause) {
        super(message, cause);
    }
}
