/*
 * Starts the game on a Robolectric device, copies the pack5 sound files into the external JTME
 * folder and reloads the SOUND asset group, which is what initializes Sfx. The test then checks UI
 * sound playbacks recorded by the shadow SoundPool, the lines Sfx logs under its tag, and how the
 * ambient volume scales a music track that is fading in. The helpers reach into the libGDX audio
 * backend by reflection and read Robolectric's captured log.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;

import app.Game;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;

import device.Device;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;

/** Sound from the start: the stand-in's sound pack in the external game folder, UI sounds, volumes, music. */
@RunWith(RobolectricTestRunner.class)
public class SoundTest {

    /** Copies the login server stand-in's sound pack into the external game folder's pack5/. */
    static String writeSoundPack() throws IOException {
        // mkdirs and REPLACE_EXISTING let the copy run again over files left in the same folder.
        String dir = Gdx.files.getExternalStoragePath() + "JTME/pack5/";
        File target = new File(dir);
        target.mkdirs();
        for (File f : new File("stubs/data/login/pack5").listFiles()) {
            Files.copy(f.toPath(), new File(target, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return dir;
    }

    static ShadowSoundPool soundPool() throws ReflectiveOperationException {
        // Reads the backend's private soundPool field to get the Android SoundPool behind
        // Gdx.audio, whose shadow records each playback by file path.
        Field field = Gdx.audio.getClass().getDeclaredField("soundPool");
        field.setAccessible(true);
        return shadowOf((SoundPool) field.get(Gdx.audio));
    }

    static String lastSfxLog() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Sfx");
        // Throws if Sfx has logged nothing yet.
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void theDownloadedSoundPackPlaysUiSoundsAtTheSfxVolumeAndFadesInTheMusic() throws Exception {
        // Sfx keeps static state, so it is reset first for initialized to start false whatever ran
        // earlier in the JVM.
        Sfx.reset();
        Device device = new Device(System.out);
        device.waitMillis(3800);
        // Without the sound pack in the folder, Sfx stays uninitialized.
        assertFalse(Sfx.initialized);
        GameSettings settings = ((Game) device.game()).getSettings();
        String dir = writeSoundPack();
        Assets.reloadGroups(new Assets.ReloadGroup[] {Assets.ReloadGroup.SOUND}, settings);
        assertTrue(Sfx.initialized);

        Sfx.play(3);
        List<ShadowSoundPool.Playback> clicks = soundPool().getPathPlaybacks(dir + "ui_click.ogg");
        assertEquals(1, clicks.size());
        // Sound 3 plays ui_click.ogg at 0.8 of the sfx volume, e.g. a volume of 0.5 gives 0.4.
        assertEquals(settings.getSfxVolume() * 0.8f, clicks.get(0).leftVolume, 0.001f);
        assertEquals("Tocando som 3 no volume de efeitos " + settings.getSfxVolume(), lastSfxLog());
        Sfx.setSfxVolume(1f);
        Sfx.play(1);
        // With the sfx volume set to 1, sound 1 (ui_open.ogg) plays at exactly 1.
        assertEquals(1f, soundPool().getPathPlaybacks(dir + "ui_open.ogg").get(0).leftVolume, 0.001f);

        Sfx.setAmbientVolume(0.5f);
        Sfx.music.requestTrack(10);
        SoundSequencer sequencer = Sfx.music.currentTrack.sequencers.get(0);
        // Polls up to 100 frames until the track's first channel has opened a player.
        for (int i = 0; i < 100 && sequencer.player == null; i++) {
            device.frame();
            Thread.sleep(5);
        }
        Music music = sequencer.player;
        assertNotNull(music);
        assertTrue(music.isPlaying());
        float first = music.getVolume();
        device.waitMillis(1000);
        float later = music.getVolume();
        // Over one second the volume rises as the fade-in proceeds but stays below the ambient
        // 0.5.
        assertTrue(first + " < " + later, first < later);
        assertTrue(later < 0.5f);
        Sfx.setAmbientVolume(0.1f);
        // Lowering ambient from 0.5 to 0.1 scales the current volume by 0.1 / 0.5 = 1/5; the 0.02
        // tolerance allows for fade progress between the reads.
        assertEquals(later / 5f, music.getVolume(), 0.02f);
        assertEquals("Volume ambiente 0.1", lastSfxLog());
    }
}
