/*
 * Logging contract with one method per level, each taking a tag and a message; warn and error also
 * take a throwable.
 */
package app.ui;

public interface AppLogger {

    void debug(String tag, String message);

    void info(String tag, String message);

    void warn(String tag, String message, Throwable throwable);

    void verbose(String tag, String message);

    void error(String tag, String message, Throwable throwable);
}
