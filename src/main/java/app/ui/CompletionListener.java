/*
 * Connects libGDX music completion to a SoundSequencer by setting its rewind flag, which that
 * sequencer's next update consumes to move on to the following item.
 */
package app.ui;

import com.badlogic.gdx.audio.Music;

public class CompletionListener implements Music.OnCompletionListener {
    public final SoundSequencer sequencer;

    public CompletionListener(SoundSequencer sequencer) {
        this.sequencer = sequencer;
    }

    @Override
    public void onCompletion(Music music) {
        SoundSequencer.setRewind(sequencer, true);
    }
}
