package app.ui;

import android.media.AudioManager;
import android.media.SoundPool;

import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.utils.IntArray;

/** A sound effect played through a {@link SoundPool}; keeps the ids of the most recent streams. */
public abstract class SoundEffect implements Sound {
    public final SoundPool soundPool;
    public final AudioManager audioManager;
    public final int soundId;
    public final IntArray streamIds = new IntArray(8);

    public SoundEffect(SoundPool soundPool, AudioManager audioManager, int soundId) {
        this.soundPool = soundPool;
        this.audioManager = audioManager;
        this.soundId = soundId;
    }

    /** Unloads the sound from the pool. */
    @Override
    public void dispose() {
        soundPool.unload(soundId);
    }

    /** Plays the sound; returns the stream id or -1 on failure. */
    @Override
    public long play (float volume) {
        // Keeps the queue at eight entries at most before a new id is added.
        if (streamIds.size == 8)
            streamIds.pop();
        // Priority 1, no loop, normal rate. SoundPool returns 0 when the sound cannot be played.
        int id = soundPool.play(soundId, volume, volume, 1, 0, 1);
        if (id == 0)
            return -1;
        streamIds.insert(0, id);
        return id;
    }

    /** Stops the stream with the given id. */
    @Override
    public void stop (long soundId) {
        // Narrowed back to int, because SoundPool stream ids are ints.
        soundPool.stop((int)soundId);
    }
}
