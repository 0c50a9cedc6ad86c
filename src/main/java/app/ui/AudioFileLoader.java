package app.ui;

import java.util.concurrent.ConcurrentHashMap;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.GdxRuntimeException;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Resolves sound and music files under basePath and caches the results. Music loads on one daemon
 * thread. Each missing or failing key is logged only once, through reportedKeys.
 */
public final class AudioFileLoader {
    public AudioFileLoader(String basePath) {
        this.basePath = basePath;
    }
    public interface MusicCallback {
        void onLoaded(Music loaded);
    }
    public final String basePath;
    /**
     * Decides which thread runs music callbacks and music release.
     */
    public final boolean isAndroid = Gdx.app.getType() == Application.ApplicationType.Android;
    public final Set<String> reportedKeys = ConcurrentHashMap.newKeySet();
    /**
     * Only getSound and dispose use this plain map. The concurrent maps and sets are also reached
     * from the loader thread, through loadMusic.
     */
    public final Map<String, Sound> soundCache = new HashMap<>();
    public final Map<String, FileHandle> resolvedFiles = new ConcurrentHashMap<>();
    public final Set<String> missingNames = ConcurrentHashMap.newKeySet();
    /**
     * The daemon thread cannot keep the process alive. Being single-threaded, it handles loads and
     * Android releases in the order they were submitted.
     */
    public final ExecutorService loaderThread = Executors.newSingleThreadExecutor(AudioFileLoader::newLoaderThread);
    public static Thread newLoaderThread(Runnable r) {
        Thread t = new Thread(r, "AudioFiles-MusicLoader");
        t.setDaemon(true);
        return t;
    }
    public void dispose() {
        // shutdown still runs tasks that are already queued; later submissions are rejected. Each
        // Sound disposal error is swallowed so the rest still get disposed.
        loaderThread.shutdown();
        for (Sound sound : soundCache.values()) {
            try {
                sound.dispose();
            } catch (Exception ignored) {
            }
        }
        soundCache.clear();
        reportedKeys.clear();
        resolvedFiles.clear();
        missingNames.clear();
    }
    public void releaseMusic(Music music) {
        if (music == null) {
            return;
        }
        // On Android the music is released on the loader thread, unless dispose has shut it down
        if (isAndroid && !loaderThread.isShutdown()) {
            loaderThread.execute(() -> disposeSafely(music));
        } else {
            // Off Android, or after dispose, the music is released on the calling thread.
            disposeSilently(music);
        }
    }
    public Sound getSound(String name) {
        Sound cached = soundCache.get(name);
        if (cached != null) {
            return cached;
        }
        FileHandle handle = findSoundFile(name);
        if (handle == null) {
            // The "sound:" and "music:" prefixes keep the two kinds of report apart for the same
            // name.
            if (reportedKeys.add("sound:" + name)) {
                Gdx.app.error("AudioFiles", "Arquivo de som não encontrado: " + name);
            }
            return null;
        }
        try {
            Sound created = Gdx.audio.newSound(handle);
            soundCache.put(name, created);
            return created;
        } catch (Throwable t) {
            if (reportedKeys.add("sound:" + name)) {
                Gdx.app.error("AudioFiles", "Falha criando Sound para: " + handle.path(), t);
            }
            return null;
        }
    }
    /**
     * The listener is always called, with null when loading fails, so it must not be null.
     * onLoaded is called only for a non-null result.
     */
    public void loadMusicAsync(String name, MusicCallback onLoaded, MusicListener listener) {
        loaderThread.execute(() -> loadAndDeliver(name, onLoaded, listener));
    }
    public final void loadAndDeliver(String name, MusicCallback onLoaded, MusicListener listener) {
        Music music = loadMusic(name);
        // On Android, onLoaded runs here on the loader thread, before the handoff to
        // Gdx.app.postRunnable. Elsewhere deliverMusic runs it just before the listener.
        if (music != null && onLoaded != null && isAndroid) {
            notifyQuietly(onLoaded, music);
        }
        Gdx.app.postRunnable(() -> deliverMusic(music, onLoaded, listener));
    }
    public final void deliverMusic(Music music, MusicCallback onLoaded, MusicListener listener) {
        if (music != null && onLoaded != null && !isAndroid) {
            notifyQuietly(onLoaded, music);
        }
        listener.onFinished(music);
    }
    public final Music loadMusic(String name) {
        FileHandle handle = findSoundFile(name);
        Music created = createMusic(handle);
        // A .ogg that fails to load, such as a non-Vorbis one, falls back to the same-named .mp3,
        // then .wav, as createMusic's warning advises.
        if (created == null && handle != null && handle.extension().equals("ogg")) {
            created = createMusic(Gdx.files.absolute(basePath + name + ".mp3"));
            if (created == null) {
                created = createMusic(Gdx.files.absolute(basePath + name + ".wav"));
            }
        }
        if (created != null) {
            return created;
        }
        // Only a missing file is logged here. createMusic logs its own failures, keyed by file
        // path.
        if (handle == null && reportedKeys.add("music:" + name)) {
            Gdx.app.error("AudioFiles", "Arquivo de música não encontrado: " + name);
        }
        return null;
    }
    // Tries .ogg, .mp3 and .wav in that order and remembers names that were not found
    public FileHandle findSoundFile(String name) {
        FileHandle cached = resolvedFiles.get(name);
        if (cached != null) {
            return cached;
        }
        // A name recorded as missing stays missing, even if the file appears later, until dispose
        // clears the set.
        if (missingNames.contains(name)) {
            return null;
        }
        // For example, basePath "sfx/" and name "hit" try "sfx/hit.ogg", then ".mp3", then ".wav".
        FileHandle ogg = Gdx.files.absolute(basePath + name + ".ogg");
        if (ogg.exists()) {
            resolvedFiles.put(name, ogg);
            return ogg;
        }
        FileHandle mp3 = Gdx.files.absolute(basePath + name + ".mp3");
        if (mp3.exists()) {
            resolvedFiles.put(name, mp3);
            return mp3;
        }
        FileHandle wav = Gdx.files.absolute(basePath + name + ".wav");
        if (wav.exists()) {
            resolvedFiles.put(name, wav);
            return wav;
        }
        missingNames.add(name);
        return null;
    }
    /**
     * Returns null for a null handle or when handle.exists() is false. Failures are keyed by full path,
     * so each extension of a name is reported separately.
     */
    public final Music createMusic(FileHandle handle) {
        if (handle == null || !handle.exists()) {
            return null;
        }
        try {
            return Gdx.audio.newMusic(handle);
        } catch (GdxRuntimeException e) {
            // Only a .ogg file (any case) whose cause chain mentions Vorbis gets the conversion
            // warning. Every other GdxRuntimeException is logged as an error.
            boolean isVorbis = handle.extension().equalsIgnoreCase("ogg") && isVorbisError(e);
            if (reportedKeys.add("music:" + handle.path())) {
                if (isVorbis) {
                    Gdx.app.log("AudioFiles", "OGG não-Vorbis (não suportado pelo libGDX): " + handle.path() + " — forneça .mp3/.wav com o mesmo nome ou converta para OGG Vorbis.");
                } else {
                    Gdx.app.error("AudioFiles", "Falha criando Music para: " + handle.path(), e);
                }
            }
            return null;
        } catch (Throwable t) {
            if (reportedKeys.add("music:" + handle.path())) {
                Gdx.app.error("AudioFiles", "Falha inesperada criando Music para: " + handle.path(), t);
            }
            return null;
        }
    }
    /**
     * Callback exceptions are swallowed so they cannot stop delivery or kill a loader task.
     */
    public static void notifyQuietly(MusicCallback onLoaded, Music music) {
        try {
            onLoaded.onLoaded(music);
        } catch (Exception ignored) {
        }
    }
    public static void disposeSafely(Music music) {
        disposeSilently(music);
    }
    /**
     * Walks the whole cause chain and matches lowercased messages, so a wrapped decoder error is
     * still recognised.
     */
    public static boolean isVorbisError(Throwable e) {
        Throwable current = e;
        while (current != null) {
            String msg = current.getMessage();
            if (msg != null) {
                String lower = msg.toLowerCase();
                if (lower.contains("does not contain vorbis") || lower.contains("vorbis audio data")) {
                    return true;
                }
            }
            current = current.getCause();
        }
        return false;
    }
    /**
     * dispose is still attempted if stop() throws, and errors from both calls are ignored.
     */
    public static void disposeSilently(Music music) {
        try {
            music.stop();
        } catch (Exception ignored) {
        }
        try {
            music.dispose();
        } catch (Exception ignored) {
        }
    }
    public interface MusicListener {
        void onFinished(Music loaded);
    }
}
