/*
 * Static state shared by every caller: one MusicPlayer, one Random and a map of running effects
 * keyed by setting id. load must run before play has anything to play. play, stop and setSfxVolume
 * work on the map, and update must be called every frame to move the music and the effects along.
 * reset stops and drops everything, after which load is needed again.
 */
package app.ui;

import com.badlogic.gdx.Gdx;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * The sound facade the screens and Assets call. load reads the sound configuration from the sound
 * pack folder into the MusicPlayer, whose AudioFileLoader also serves the effects; play(id) runs the
 * setting with that id (UI sounds: 1 open, 2 close, 3 click) at the SFX volume, and the ambient
 * volume goes to the MusicPlayer.
 */
public final class Sfx {
    /** The sound configuration file in the sound pack folder. */
    public static final String CONFIG_FILE = "sounds.xml";

    public static boolean initialized;
    public static final MusicPlayer music = new MusicPlayer();
    public static final Random random = new Random();
    /** The effect playing for each setting id; a new play of the same id replaces it. */
    public static final Map<Integer, FadingTrack> effects = new HashMap<>();
    public static float sfxVolume = 1f;

    /** Loads the sound configuration from dir, which ends in "/". */
    public static void load(String dir) {
        music.load(dir, CONFIG_FILE);
        // Stays false while the pack has no configuration, so Assets loads it again once the pack is downloaded.
        initialized = !music.tracks.isEmpty();
    }

    /** Stops every sound and releases the loaded files and configuration. */
    public static void reset() {
        for (FadingTrack t : effects.values()) t.stop();
        effects.clear();
        music.release();
        initialized = false;
    }

    public static void play(int id) {
        // A null tracks map or an unknown id makes play do nothing and leaves any effect already
        // running under that id.
        SoundConfig config = music.tracks != null ? music.tracks.get(id) : null;
        if (config == null) return;
        // Each play builds a new track over the shared audio source, so repeated plays of one id
        // share no state.
        FadingTrack track = new FadingTrack(config, music.source, random);
        track.setVolume(sfxVolume);
        track.play();
        Gdx.app.log("Sfx", "Tocando som " + id + " no volume de efeitos " + sfxVolume);
        // The new track replaces the old one in the map before the old one is stopped, so a
        // playing id always has an entry.
        FadingTrack previous = effects.put(id, track);
        if (previous != null) previous.stop();
    }

    public static void stop(int id) {
        FadingTrack track = effects.remove(id);
        if (track != null) track.stop();
    }

    public static void setSfxVolume(float volume) {
        // Clamped to 0..1, so 1.5 becomes 1; the new volume is also applied to effects that are
        // already playing.
        sfxVolume = PercentValue.clamp(volume);
        Gdx.app.log("Sfx", "Volume de efeitos " + sfxVolume);
        for (FadingTrack t : effects.values()) t.setVolume(sfxVolume);
    }

    public static void setAmbientVolume(float volume) {
        music.setVolume(volume);
        // Logs music.volume rather than the argument, showing whatever MusicPlayer kept after
        // setVolume.
        Gdx.app.log("Sfx", "Volume ambiente " + music.volume);
    }

    /** Advances the effects' sequences and the music's fades. */
    public static void update(float delta) {
        music.update(delta);
        for (FadingTrack t : effects.values()) t.update(delta);
    }
}
