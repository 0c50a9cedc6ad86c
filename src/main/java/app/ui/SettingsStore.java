/*
 * Turns GameSettings into a JSON string stored under one preferences key, and back again. save
 * writes and flushes at once. load returns a new default GameSettings when the key is absent and
 * otherwise a parsed one.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.utils.Json;

/**
 * Keeps GameSettings across starts: the settings' fields are written as JSON into the
 * "jtme_settings" preferences, and load reads them back over a fresh GameSettings.
 */
public class SettingsStore {
    public static final String PREFERENCES = "jtme_settings";
    public static final String KEY = "settings";

    public static GameSettings load() {
        String stored = Gdx.app.getPreferences(PREFERENCES).getString(KEY, null);
        // Nothing saved yet gives the defaults.
        if (stored == null) {
            return new GameSettings();
        }
        // Fields absent from the stored JSON keep the values the GameSettings constructor gives
        // them.
        return json().fromJson(GameSettings.class, stored);
    }

    public static void save(GameSettings settings) {
        Preferences prefs = Gdx.app.getPreferences(PREFERENCES);
        prefs.putString(KEY, json().toJson(settings));
        // flush writes the preferences to storage; without it the value may be lost when the app
        // exits.
        prefs.flush();
    }

    public static Json json() {
        // A new Json on every call, set up the same way for load and for save.
        Json json = new Json();
        // A field saved by another version of the settings is skipped rather than failing.
        json.setIgnoreUnknownFields(true);
        return json;
    }

    /**
     * One entry of the settings' list (GameSettings.add, getEntries).
     */
    public static class Entry {
    }
}
