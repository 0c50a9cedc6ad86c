/*
 * Static helpers that the login flow calls. recordResult overwrites one shared code and message
 * pair, so only the latest result is kept. saveLast writes the name and slot into the settings,
 * and report logs under the tag Login.
 */
package app.ui;

import com.badlogic.gdx.Gdx;

/**
 * What the login screen does with the login server's results and notices: it keeps the last
 * result, remembers the character that logged in, tells which notice codes wait for OK, and logs
 * what it was told.
 */
public class LoginHelper {
    public static int lastResultCode;
    public static String lastResult;

    public static void recordResult(int code, String message) {
        lastResultCode = code;
        lastResult = message;
    }

    /** The settings save at once: the name and the slot of the character last logged in. */
    public static void saveLast(GameSettings settings, String userName, int slot) {
        settings.setPlayerName(userName);
        settings.setSelectedIndex(slot);
    }

    /** Every code but 0 is a notice to show with OK; 0 only lets the login go on. */
    public static boolean isInfoCode(int code) {
        return code != 0;
    }

    /**
     * Logs the current language, the code and the text on one line, e.g. language en, code 3 and
     * text t give en aviso 3: t.
     */
    public static void report(GameSettings settings, int code, String text) {
        Gdx.app.log("Login", settings.getLanguage() + " aviso " + code + ": " + text);
    }
}
