package app.ui;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Tocador de faixas de audio com cross-fade entre elas.
 */
public final class MusicPlayer {

    public final Random random = new Random();


    public AudioFileLoader   source;
    public Map<Integer, SoundConfig> tracks;

    /** Volume mestre aplicado a todas as faixas. */
    public float   volume    = 1f;

    /** ID da faixa atual, ou -1 se nenhuma estiver ativa. */
    public int     currentId = -1;
    public FadingTrack  currentTrack;

    /** Faixas em fade-out. */
    public final List<FadingTrack> fadingTracks = new ArrayList<>();

    /**
     * Starting at Float.MAX_VALUE means no cooldown applies before the first play. stopAll resets
     * it to the same value.
     */
    public float   elapsed = Float.MAX_VALUE; // tempo desde o ultimo play()
    public Integer pendingId;                 // faixa aguardando o cooldown

    /** Carrega as faixas e cria a fonte de audio. */
    public void load(String soundDir, String configFile) {
        this.source = new AudioFileLoader(soundDir);
        this.tracks = SoundConfigParser.loadSoundConfig(soundDir, configFile);
    }

    /** Define o volume mestre aplicado a todas as faixas. */
    public void setVolume(float vol) {
        this.volume = PercentValue.clamp(vol);
        if (currentTrack != null) currentTrack.setVolume(volume);
        for (FadingTrack t : fadingTracks) t.setVolume(volume);
    }

    /**
     * Solicita uma faixa. Durante o cooldown de troca, a faixa fica pendente
     * e eh tocada quando o cooldown terminar.
     */
    public void requestTrack(int id) {
        // Asking for the track that is already playing does nothing. Any request that is already
        // pending stays queued.
        if (id == currentId && currentTrack != null) return; // faixa ja ativa
        // Within 3 seconds of the last play, only the newest request is kept, because each one
        // overwrites pendingId.
        if (currentTrack != null && elapsed < 3f) {
            pendingId = id;
        } else {
            pendingId = null;
            play(id);
        }
    }

    /** Troca para a nova faixa fazendo cross-fade da atual. */
    public final void play(int id) {
        // An unknown id, or tracks not loaded yet, still fades out the current track and leaves
        // silence with currentId at -1.
        SoundConfig newTrack = tracks != null ? tracks.get(id) : null;

        // Cross-fade: desvanece a atual
        if (currentTrack != null) {
            currentTrack.fadeTo(0f, 3f);
            fadingTracks.add(currentTrack);
            currentTrack = null;
            currentId = -1;
        }
        // The cooldown restarts even when no new track starts.
        elapsed = 0f;

        if (newTrack == null) return;
        FadingTrack t = new FadingTrack(newTrack, source, random);
        t.setVolume(volume);
        // The level is set to zero before play so the track never sounds at full volume. It then
        // rises to full over 3 seconds.
        t.fadeTo(0f, 0f);    // silencioso...
        t.play();            // ...ja iniciando
        t.fadeTo(1f, 3f);
        currentTrack = t;
        currentId = id;
    }

    /** Avanca o fade e o cooldown das faixas. */
    public void update(float dt) {
        // Zero or negative steps are ignored and do not advance the cooldown.
        if (dt <= 0f) return;
        elapsed += dt;

        // Executa mudancas pendentes que esperavam o cooldown
        if (pendingId != null && elapsed >= 3f) {
            int next = pendingId;
            pendingId = null;
            play(next);
        }

        if (currentTrack != null) currentTrack.update(dt);
        Iterator<FadingTrack> it = fadingTracks.iterator();
        while (it.hasNext()) {
            FadingTrack t = it.next();
            t.update(dt);
            // Tracks are removed once their fade-out reaches 0.001 or below, which keeps the list
            // from growing.
            if (t.isFadingOut() && t.getFadeLevel() <= 0.001f) {
                t.stop();
                it.remove();
            }
        }
    }

    /** Para tudo imediatamente. */
    public void stopAll() {
        if (currentTrack != null) currentTrack.stop();
        for (FadingTrack t : fadingTracks) t.stop();
        fadingTracks.clear();
        currentTrack = null;
        currentId = -1;
        pendingId = null;
        // Resetting elapsed lets the next request play immediately instead of waiting for the
        // cooldown.
        elapsed = Float.MAX_VALUE;
    }

    public void release() {
        stopAll();
        if (source != null) source.dispose();
        if (tracks != null) tracks.clear();
    }
}
