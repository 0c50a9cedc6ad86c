/*
 * Drives a full login on a Robolectric device against a local `LoginServer` on port 7777. The
 * first entry downloads every stale pack, records its version, shows the welcome and hands over
 * the game server's address. Later entries reuse the stored packs, except for a dictionary whose
 * recorded version is forced older. The test also checks that a double Back leaves the screen once
 * and that a rejected account shows an OK-only message. The steps share one server and one device,
 * and `server.received` is cleared between entries so each comparison covers only the latest one.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.Game;

import com.badlogic.gdx.Gdx;

import device.Device;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import server.LoginServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private Device device;
    private Game game;

    /** Enters the world with a stored character, as the menu's entry does. */
    private LoginScreen enter(String account) throws Exception {
        GameSettings settings = game.getSettings();
        LoginClient client = new LoginClient(settings, game);
        LoginScreen screen = new LoginScreen(game, client, "Hero", 0);
        client.setStatusView(screen);
        game.setScreen(screen);
        settings.setDebugMode(false);
        settings.setRetryCount(1);
        client.connect(settings.getServerHost(), settings.getServerPort(), 5000);
        client.sendLogin(settings.getVersionCode(), account, settings.getThemeName(), settings.getPlatformId());
        client.sendConnectGameServer(settings.getRetryCount());
        return screen;
    }

    /**
     * Polls up to 100 times at 100 ms, about ten device seconds, then asserts once more so a
     * timeout fails the test.
     */
    private void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            device.waitMillis(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Counts the close sounds so far by their log lines under the "Sfx" tag; the test compares
     * counts before and after, never absolute totals.
     */
    private static long closeSounds() {
        return ShadowLog.getLogsForTag("Sfx").stream().filter(log -> log.msg.startsWith("Tocando som 2 ")).count();
    }

    @Test
    public void loginDownloadsStalePacksOnceThenHandsOverTheGameServer() throws Exception {
        LoginServer server = LoginServer.start(7777);
        server.pointSettings();
        device = new Device(System.out);
        game = (Game) device.game();
        device.frames(10);
        device.waitMillis(3800);

        // The alternate port is zeroed first so that reading 7777 later proves the handover wrote
        // it.
        game.getSettings().setServerPortAlt(0);
        LoginScreen screen = enter(game.getSettings().getLanguage());
        device.frames(3);
        assertTrue(device.screen().contains("\"Login\""));
        waitFor(() -> device.screen().contains("Welcome to world 1."));
        waitFor(() -> game.getSettings().getServerPortAlt() == 7777);
        // the downloads filled the bar; "message of the day received" is the last step it shows
        assertEquals(0.5f, screen.progress, 0.001f);
        // The first entry's request list includes the download requests; later entries show which
        // of them are skipped.
        assertEquals("[3 en, 16 1, 12 2, 13 40, 20 ogg, 11 6, 18, 17 1]", server.received.toString());
        File packs = Gdx.files.external("JTME").file();
        for (String file : new String[] {"pack2/readme.txt", "pack3/dictionary040.cli", "pack5/sounds.xml", "pack6/game_data.dat"}) {
            // Each downloaded file must match the server's copy in length, and its pack folder
            // must hold the `.complete` marker that `packUpToDate` requires.
            assertEquals(new File(server.dataDir, file).length(), new File(packs, file).length());
            assertTrue(new File(new File(packs, file).getParentFile(), ".complete").exists());
        }
        Properties recorded = new Properties();
        try (FileInputStream in = new FileInputStream(new File(packs, "packs.properties"))) {
            recorded.load(in);
        }
        assertEquals("1", recorded.getProperty("pack2"));
        assertEquals("1", recorded.getProperty("pack6"));
        assertEquals("Welcome", Assets.dictionary.texts.getProperty("welcome"));
        assertEquals("127.0.0.1", game.getSettings().getServerHostAlt());
        assertEquals("Hero", game.getSettings().getPlayerName());

        assertTrue(device.tap("Cancel"));
        device.waitMillis(600);
        assertTrue(game.getScreen() instanceof MenuScreen);

        server.received.clear();
        enter(game.getSettings().getLanguage());
        waitFor(() -> server.received.contains("17 1"));
        // With packs marked complete and versions recorded, the second entry sends only the login
        // steps and no download requests.
        assertEquals("[3 en, 16 1, 18, 17 1]", new ArrayList<>(server.received).toString());
        device.key("ESCAPE");
        device.waitMillis(600);
        assertTrue(game.getScreen() instanceof MenuScreen);

        // a dictionary newer than the recorded one, of the same size, is downloaded and recorded
        recorded.setProperty("dict40", "0");
        try (FileOutputStream out = new FileOutputStream(new File(packs, "packs.properties"))) {
            recorded.store(out, null);
        }
        server.received.clear();
        enter(game.getSettings().getLanguage());
        waitFor(() -> server.received.contains("17 1"));
        assertEquals("[3 en, 16 1, 13 40, 18, 17 1]", new ArrayList<>(server.received).toString());
        try (FileInputStream in = new FileInputStream(new File(packs, "packs.properties"))) {
            recorded.load(in);
        }
        assertEquals("1", recorded.getProperty("dict40"));
        // Back, and Back again during the slide-out, leaves once: one close sound
        long closes = closeSounds();
        device.key("BACK");
        // The second Back arrives 150 ms in, while the screen is still sliding out.
        device.waitMillis(150);
        device.key("BACK");
        device.waitMillis(600);
        assertTrue(game.getScreen() instanceof MenuScreen);
        assertEquals(closes + 1, closeSounds());

        // An empty account is refused by the server; the message shows OK without Cancel, OK hides
        // itself, and only then is Cancel tapped.
        screen = enter("");
        waitFor(() -> device.screen().contains("Unknown account or wrong password."));
        assertTrue(screen.okButton.isVisible());
        assertFalse(screen.cancelButton.isVisible());
        assertTrue(device.tap("OK"));
        assertFalse(screen.okButton.isVisible());
        assertTrue(device.tap("Cancel"));
        device.waitMillis(600);
        assertTrue(game.getScreen() instanceof MenuScreen);
        server.close();
    }
}
