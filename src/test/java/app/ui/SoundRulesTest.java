/*
 * Builds a sounds.xml and one-byte audio files in a temporary folder, then drives a SoundSequencer
 * made from the parsed config through Robolectric's shadow MediaPlayer. The media-info provider
 * set in setUp records each file the player opens, so the tests read the order of played tracks
 * from the loaded list. A track ends through the completion listener followed by one small update.
 * A break is passed by updating with a time just past its length. The last tests call
 * AudioFileLoader directly for missing names and for the order in which extensions are tried.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import device.Device;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The sound rules: the sequencer's order, repetitions, breaks and random choice; the loader's files. */
@RunWith(RobolectricTestRunner.class)
public class SoundRulesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Device device;
    private String dir;
    /**
     * Filled from inside the media-info provider and read by the test thread, so it is wrapped as
     * a synchronized list.
     */
    private final List<String> loaded = Collections.synchronizedList(new ArrayList<>());

    /**
     * Must run before sequencer(), which reads dir; the xml is wrapped in a <sounds> root so each
     * test passes only its settings.
     */
    private void setUp(String xml, String... files) throws IOException {
        dir = folder.getRoot().getPath() + "/";
        for (String name : files) {
            // A single byte is enough because the shadow player never decodes the file; the
            // duration comes from the provider below.
            Files.write(new File(dir + name).toPath(), new byte[] {1});
        }
        Files.write(new File(dir + "sounds.xml").toPath(), ("<sounds>" + xml + "</sounds>").getBytes("UTF-8"));
        device = new Device(System.out);
        // The provider is asked about every data source the shadow player opens. A source matching
        // one of the written paths records that file's name without its extension, e.g. "b.ogg"
        // gives "b". Every source reports 60 s of duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            for (String name : files) {
                if (source.equals(DataSource.toDataSource(dir + name))) {
                    loaded.add(name.substring(0, name.indexOf('.')));
                }
            }
            return new ShadowMediaPlayer.MediaInfo(60000, 0);
        });
    }

    /**
     * Takes setting 7's first client and first channel; the seed makes random choices repeatable,
     * which the first test relies on to replay them.
     */
    private SoundSequencer sequencer(long seed) {
        Map<Integer, SoundConfig> configs = SoundConfigParser.loadSoundConfig(dir, "sounds.xml");
        SoundConfig.ChannelEntry entry = configs.get(7).clients.get(0).channels.get(0);
        return new SoundSequencer(entry, new AudioFileLoader(dir), new Random(seed));
    }

    /** Waits until the sequencer plays a track and gives its file's name. */
    private String playing(SoundSequencer sequencer) throws InterruptedException {
        // Polls up to 200 frames with 5 ms sleeps until the player exists; the last name recorded
        // by the provider is then the track being played.
        for (int i = 0; i < 200 && sequencer.player == null; i++) {
            device.frame();
            Thread.sleep(5);
        }
        assertTrue(sequencer.player.isPlaying());
        return loaded.get(loaded.size() - 1);
    }

    /** The track ends as MediaPlayer's completion reports it. */
    private static void end(SoundSequencer sequencer) {
        // The small update lets the sequencer act on the completion, which in the first test
        // leaves player null and a break's length in delayRemaining.
        new CompletionListener(sequencer).onCompletion(sequencer.player);
        sequencer.update(0.01f);
    }

    @Test
    public void theSequencePlaysInOrderWithBreaksRepetitionsAndWeightedRandomChoice() throws Exception {
        // "a" fades in over 2 s; the first list plays "b" looping, then a 2 s break; the second
        // list repeats forever, picking b or c with weights 1 and 3, then a 0.5 s break.
        setUp("<setting id=\"7\"><client><channel>"
                + "<sound file=\"a\" fadeInDuration=\"2\"/>"
                + "<list><sound file=\"b\" repetitions=\"infinite\"/><break length=\"2\"/></list>"
                + "<list repetitions=\"infinite\">"
                + "<randomize><sound file=\"b\" probability=\"1\"/><sound file=\"c\" probability=\"3\"/></randomize>"
                + "<break length=\"0.5\"/></list>"
                + "</channel></client></setting>", "a.ogg", "b.ogg", "c.ogg");
        SoundSequencer sequencer = sequencer(42L);
        sequencer.start();

        assertEquals("a", playing(sequencer));
        // The fade starts at 0; after 0.5 s of the 2 s fade the volume is 0.5 / 2 = 0.25.
        assertEquals(0f, sequencer.player.getVolume(), 0.001f);
        sequencer.update(0.5f);
        assertEquals(0.25f, sequencer.player.getVolume(), 0.001f);
        end(sequencer);

        assertEquals("b", playing(sequencer));
        // Infinite repetitions of a single sound map to MediaPlayer looping, yet a reported
        // completion still moves on to the list's break.
        assertTrue(sequencer.player.isLooping());
        end(sequencer);
        assertNull(sequencer.player);
        assertEquals(2f, sequencer.delayRemaining, 0.001f);
        // 1.9 of the 2 s break leaves 0.1 s, so nothing new is loaded beyond "a" and "b".
        sequencer.update(1.9f);
        assertEquals(2, loaded.size());

        Random twin = new Random(42L);
        StringBuilder picks = new StringBuilder();
        StringBuilder expected = new StringBuilder();
        // 0.2 s passes the remaining 0.1 s of the break and starts the random list.
        sequencer.update(0.2f);
        for (int pass = 0; pass < 12; pass++) {
            // The twin Random replays the draw the sequencer is expected to make: nextInt over the
            // total weight 4, plus 1, against b's weight 1. A roll of 1 picks b; rolls of 2 to 4
            // pick c.
            expected.append(twin.nextInt(4) + 1 <= 1 ? "b" : "c");
            picks.append(playing(sequencer));
            assertTrue(!sequencer.player.isLooping());
            end(sequencer);
            // Every pick is followed by the 0.5 s break, and the 0.6 s update passes it before the
            // next pick.
            assertEquals(0.5f, sequencer.delayRemaining, 0.001f);
            sequencer.update(0.6f);
        }
        assertEquals(expected.toString(), picks.toString());
        // Guards that the 12 passes exercised both weights, not just c.
        assertTrue(picks.indexOf("b") >= 0 && picks.indexOf("c") >= 0);
    }

    @Test
    public void aMissingFileIsSkippedAndTheNextOnePlays() throws Exception {
        setUp("<setting id=\"7\"><client><channel><sound file=\"gone\"/><sound file=\"c\"/>"
                + "</channel></client></setting>", "c.wav");
        AudioFileLoader loader = new AudioFileLoader(dir);
        // A name with no file gives null from both loaders and is recorded in missingNames.
        assertNull(loader.getSound("gone"));
        assertNull(loader.loadMusic("gone"));
        assertTrue(loader.missingNames.contains("gone"));

        SoundSequencer sequencer = sequencer(1L);
        sequencer.start();
        // Skipping "gone" does not play "c" at once; it leaves a short delay, which 0.02 s of
        // update is enough to pass.
        for (int i = 0; i < 200 && sequencer.delayRemaining <= 0f; i++) {
            device.frame();
            Thread.sleep(5);
        }
        assertNull(sequencer.player);
        sequencer.update(0.02f);
        assertEquals("c", playing(sequencer));
        end(sequencer);
        // "c" is the channel's last entry and nothing repeats, so one play finishes the sequencer.
        assertTrue(sequencer.isFinished());
    }

    @Test
    public void theLoaderTriesOggThenMp3ThenWav() throws Exception {
        setUp("", "x.wav");
        // A fresh loader each time, so each lookup sees the folder as it is then: wav alone, then
        // mp3 beats wav, then ogg beats both.
        assertEquals("wav", new AudioFileLoader(dir).findSoundFile("x").extension());
        Files.write(new File(dir + "x.mp3").toPath(), new byte[] {1});
        assertEquals("mp3", new AudioFileLoader(dir).findSoundFile("x").extension());
        Files.write(new File(dir + "x.ogg").toPath(), new byte[] {1});
        assertEquals("ogg", new AudioFileLoader(dir).findSoundFile("x").extension());
    }

    @Test
    public void musicWhoseOggFailsLoadsTheSameNamedMp3() throws Exception {
        setUp("", "x.ogg", "x.mp3");
        // The shadow player throws while preparing the ogg; loadMusic still returns music, from
        // the mp3 of the same name.
        ShadowMediaPlayer.addException(DataSource.toDataSource(dir + "x.ogg"), new IOException("Prepare failed."));
        assertNotNull(new AudioFileLoader(dir).loadMusic("x"));
    }
}
