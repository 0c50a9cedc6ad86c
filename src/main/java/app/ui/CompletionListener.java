package app.ui;

/**
 * Only flags a rewind. The sequencer advances on its next update.
 */
public class CompletionListener implements MusicTrack.OnCompletionListener {
    public final SoundSequencer sequencer;

    public CompletionListener(SoundSequencer sequencer) {
        this.sequencer = sequencer;
    }

    @Override
    public void onComplete(MusicTrack music) {
        SoundSequencer.setRewind(sequencer, true);
    }
}
