/*
 * Loads and saves the character list through LibGDX Preferences: a count key plus keys c0 to
 * c(count-1), each holding one tab-joined record of nine fields. load rebuilds the list in stored
 * order. save rewrites the whole preference set from the in-memory list, so changes made with add
 * and remove last only after save.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;

import java.util.ArrayList;
import java.util.List;

/**
 * The characters stored on this device, kept in the "characters" preferences, one record a key.
 */
public class CharacterStore {

    private final List<CharacterRecord> characters = new ArrayList<>();

    public static CharacterStore load() {
        CharacterStore store = new CharacterStore();
        Preferences prefs = Gdx.app.getPreferences("characters");
        // A record that splits into fewer than nine fields, or has a non-numeric world or level,
        // throws out of load.
        for (int i = 0; i < prefs.getInteger("count", 0); i++) {
            // The -1 limit keeps trailing empty fields, so a record ending in a tab still yields
            // nine entries, the last one empty.
            String[] f = prefs.getString("c" + i).split("\t", -1);
            store.add(new CharacterRecord(f[0], f[1], f[2], Integer.parseInt(f[3]), Integer.parseInt(f[4]), f[5], f[6], f[7], f[8]));
        }
        return store;
    }

    public static void save(CharacterStore store) {
        Preferences prefs = Gdx.app.getPreferences("characters");
        // Clearing first drops keys left by a longer list, such as c4 after five records shrink to
        // four.
        prefs.clear();
        prefs.putInteger("count", store.characters.size());
        for (int i = 0; i < store.characters.size(); i++) {
            CharacterRecord c = store.characters.get(i);
            prefs.putString("c" + i, String.join("\t", c.version, c.name, c.password, String.valueOf(c.world),
                    String.valueOf(c.level), c.experience, c.vocation, c.outfit, c.lastLogin));
        }
        prefs.flush();
    }

    public List<CharacterRecord> getCharacters() {
        // Returns the live list, not a copy; edits made through it are stored by the next save.
        return characters;
    }

    public void add(CharacterRecord character) {
        characters.add(character);
    }

    public void remove(CharacterRecord character) {
        // CharacterRecord does not override equals, so this removes that same instance, not an
        // equal record.
        characters.remove(character);
    }

    /** One stored character; the version is the record format's. */
    public static class CharacterRecord {
        public final String version;
        public final String name;
        public final String password;
        public final int world;
        public final int level;
        public final String experience;
        public final String vocation;
        public final String outfit;
        public final String lastLogin;

        public CharacterRecord(String version, String name, String password, int world, int level,
                String experience, String vocation, String outfit, String lastLogin) {
            this.version = version;
            this.name = name;
            this.password = password;
            this.world = world;
            this.level = level;
            this.experience = experience;
            this.vocation = vocation;
            this.outfit = outfit;
            this.lastLogin = lastLogin;
        }
    }
}
