/*
 * Runs one sound setting as a group of SoundSequencers, one per channel entry of every client in
 * the config, and keeps them in step. Volume and fade level are stored here and pushed to all of
 * the sequencers. fadeTo starts a linear fade, and update advances it before updating each
 * sequencer, so update must be called regularly for a fade to progress.
 */
package app.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Plays one sound setting: a SoundSequencer for each channel of each client. A fade level runs
 * linearly towards a target and reaches the sequencers through their setFadeLevel, a second gain factor.
 */
public final class FadingTrack {
    /**
     * Kept in config order: all channels of the first client, then those of the next.
     */
    public final List<SoundSequencer> sequencers = new ArrayList<>();
    public float volume = 1f;
    public float fadeLevel = 1f;
    public float fadeFrom = 1f;
    public float fadeTarget = 1f;
    public float fadeDuration;
    public float fadeElapsed;
    /**
     * Set by fadeTo and left true after the level reaches zero, until the next fadeTo.
     */
    public boolean fadingOut;

    public FadingTrack(SoundConfig config, AudioFileLoader source, Random random) {
        for (SoundConfig.ClientConfig client : config.clients) {
            for (SoundConfig.ChannelEntry entry : client.channels) {
                sequencers.add(new SoundSequencer(entry, source, random));
            }
        }
    }

    public void setVolume(float volume) {
        this.volume = volume;
        for (SoundSequencer s : sequencers) s.setVolume(volume);
    }

    /** Fades from the current level to target over secs; 0 seconds sets it at once. */
    public void fadeTo(float target, float secs) {
        fadeFrom = fadeLevel;
        fadeTarget = target;
        fadeDuration = secs;
        fadeElapsed = 0f;
        // Example: fadeTo(0, 2) sets it, but fadeTo(0, 0) does not, since that cut is instant.
        fadingOut = target <= 0f && secs > 0f;
        if (secs <= 0f) {
            setFadeLevel(target);
        }
    }

    public void play() {
        for (SoundSequencer s : sequencers) {
            s.setVolume(volume);
            // Both gains are pushed before start so each sequencer begins at the current levels.
            s.setFadeLevel(fadeLevel);
            s.start();
        }
    }

    public void update(float dt) {
        if (fadeLevel != fadeTarget) {
            fadeElapsed = Math.min(fadeDuration, fadeElapsed + dt);
            // Example: fading from 1 to 0 over 2 s, update(0.5) gives 1 - 0.25 = 0.75. The last
            // step assigns the target itself, so the equality check above ends the fade.
            setFadeLevel(fadeElapsed >= fadeDuration ? fadeTarget : fadeFrom + (fadeTarget - fadeFrom) * (fadeElapsed / fadeDuration));
        }
        for (SoundSequencer s : sequencers) s.update(dt);
    }

    public void setFadeLevel(float level) {
        fadeLevel = level;
        for (SoundSequencer s : sequencers) s.setFadeLevel(level);
    }

    public void stop() {
        for (SoundSequencer s : sequencers) s.stop();
    }

    public boolean isFadingOut() {
        return fadingOut;
    }

    public float getFadeLevel() {
        return fadeLevel;
    }
}
