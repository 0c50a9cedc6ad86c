/*
 * Runs the main menu on a Robolectric device against a local game server and a login server that
 * points at it. Each test boots to the menu with two stored characters, "Hero" and "Sage". It then
 * enters the world through the login, deletes a character or opens Options, or cancels a world
 * load whose connection cannot succeed. Loaded asset groups and both servers are released after
 * each test.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.Game;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

import device.Device;

import java.io.File;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.GameServer;
import server.LoginServer;

/** The main menu (enter a stored character, delete it after Yes and not after No, Options) and the cancel overlay from the menu. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    private GameServer gameServer;
    private LoginServer loginServer;
    private Device device;
    private Game game;

    @Before
    public void bootToMenu() throws Exception {
        // The game server starts first because the login server is given its port for the
        // handover.
        gameServer = GameServer.start();
        loginServer = LoginServer.start(gameServer.port);
        loginServer.pointSettings();
        device = new Device(System.out);
        game = (Game) device.game();
        device.waitMillis(3800);
        // Waits up to ten more device seconds beyond the 3.8 s, then relies on the menu being
        // shown; the cast below would fail otherwise.
        for (int i = 0; i < 100 && !(game.getScreen() instanceof MenuScreen); i++) device.waitMillis(100);
        game.characterStore.add(new CharacterStore.CharacterRecord("1.6", "Hero", "", 1, 1, "0", "none", "none", "never"));
        game.characterStore.add(new CharacterStore.CharacterRecord("1.6", "Sage", "", 2, 1, "0", "none", "none", "never"));
        // The records are saved before the list is rebuilt so that the list and
        // `CharacterStore.load()` agree.
        CharacterStore.save(game.characterStore);
        ((MenuScreen) game.getScreen()).listCharacters();
        device.frames(2);
    }

    @After
    public void stop() throws Exception {
        // Clears the loaded asset groups, which otherwise carry over between tests.
        Assets.clearLoadedGroups();
        gameServer.close();
        loginServer.close();
    }

    private void waitFor(Class<?> screen) {
        // Polls up to 300 times at 50 ms, about fifteen device seconds, then asserts.
        for (int i = 0; i < 300 && !screen.isInstance(game.getScreen()); i++) device.waitMillis(50);
        assertTrue(screen.isInstance(game.getScreen()));
    }

    @Test
    public void aStoredCharacterEntersTheWorldThroughTheLogin() {
        // Stored characters are labelled by name, two spaces and the level in brackets.
        assertTrue(device.tap("Hero  (1)"));
        assertTrue(game.getScreen() instanceof LoginScreen);
        waitFor(GameScreen.class);
        assertTrue(loginServer.received.contains("16 1"));
        for (int i = 0; i < 100 && gameServer.received.isEmpty(); i++) device.waitMillis(50);
        // The game server's first message names the character chosen in the menu.
        assertEquals("1 Hero 1", gameServer.received.get(0));
        // The world's ambient music from the downloaded sound pack.
        for (int i = 0; i < 100 && Sfx.music.currentId != 10; i++) device.waitMillis(50);
        assertEquals(10, Sfx.music.currentId);
    }

    @Test
    public void deleteRemovesTheCharacterAfterYesNotNoAndOptionsOpen() {
        // The first delete button the device finds is the last row's: Sage's.
        assertTrue(device.tap("button_delete_idle.png"));
        assertTrue(device.tap("Yes"));
        assertEquals(1, CharacterStore.load().getCharacters().size());
        assertEquals("Hero", CharacterStore.load().getCharacters().get(0).name);
        assertTrue(device.screen().contains("\"Hero  (1)\""));
        // Back leaves the dialog open; No closes it and keeps the character.
        assertTrue(device.tap("button_delete_idle.png"));
        // Back is pressed while the Yes/No dialog is open; the tap on "No" that follows proves the
        // dialog is still there.
        device.back();
        assertTrue(device.tap("No"));
        assertFalse(device.screen().contains("\"Yes\""));
        assertEquals(1, CharacterStore.load().getCharacters().size());

        assertTrue(device.tap("settings_idle.png"));
        assertTrue(device.screen().contains("Show FPS"));
    }

    @Test
    public void cancelWhileTheWorldLoadsLeavesForTheMenu() throws Exception {
        FileHandle base = Gdx.files.external("JTME");
        // Copies the stub pack2 into external storage and reloads every loader step, so the world
        // screen has its assets without a login.
        new FileHandle(new File("stubs/data/login/pack2")).copyTo(base);
        GameSettings settings = game.getSettings();
        for (Assets.LoaderStep step : Assets.LoaderStep.all()) Assets.reloadStep(step, settings);
        int closedPort;
        // The socket is bound to a free port and closed at the end of the try block. The world
        // then aims at a port where nothing listens, so loading stays up long enough to show
        // Cancel.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        settings.serverPortAlt = closedPort;
        GameScreen world = new GameScreen(game, "Hero", 1, new GameConnection(), null);
        game.setScreen(world);
        device.frames(3);
        assertTrue(device.tap("Cancel"));
        waitFor(MenuScreen.class);
        // Leaving must also hide the world's stage root, not just change screens.
        assertFalse(world.stage.getRoot().isVisible());
    }
}
