/*
 * Maps each InputAction to a key code, loading saved codes from the "jtme_keybinds" preferences on
 * first use; every read goes through ensureLoaded, and each change is written back and flushed at
 * once, so the map and stored preferences stay in step.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Preferences;

import java.util.EnumMap;
import java.util.Map;

/**
 * Key bindings per input action, persisted in preferences.
 */
public class KeyBindings {
    public static Preferences prefs;
    public static final Map<InputAction, Integer> bindings = new EnumMap<>(InputAction.class);

    public static void ensureLoaded() {
        if (prefs == null) load();
    }

    /**
     * Falls back to the action's own default code when the map has no entry for it.
     */
    public static int getKeyCode(InputAction action) {
        ensureLoaded();
        return bindings.getOrDefault(action, action.getKeyCode());
    }

    public static String getKeyName(InputAction action) {
        return Input.Keys.toString(getKeyCode(action));
    }

    public static boolean isDown(InputAction action) {
        ensureLoaded();
        return Gdx.input.isKeyPressed(getKeyCode(action));
    }

    public static void load() {
        if (prefs != null) return;
        prefs = Gdx.app.getPreferences("jtme_keybinds");
        for (InputAction a : InputAction.values()) {
            int code = prefs.getInteger(a.name(), a.getKeyCode());
            bindings.put(a, code);
        }
    }

    public static void resetToDefaults() {
        ensureLoaded();
        // Each setKeyCode call flushes, so a reset writes the preferences once per action.
        for (InputAction a : InputAction.values()) setKeyCode(a, a.getKeyCode());
    }

    public static void setKeyCode(InputAction action, int keyCode) {
        ensureLoaded();
        bindings.put(action, keyCode);
        prefs.putInteger(action.name(), keyCode);
        prefs.flush();
    }
}
