/*
 * Checks a game screen entered through WorldEntry against a GameServer started for each test, on a
 * Robolectric-hosted Device, by asserting what the screen holds and what the server received.
 * Every test calls enter first, because it sets the server and device fields that step, the until
 * checks and stop rely on. The game only advances through device frames, waits, taps and
 * WorldEntry.step. After each test, stop clears the loaded asset groups and closes the server, so
 * the next test starts from a fresh server and device.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.Game;


import com.badlogic.gdx.math.Vector2;

import device.Device;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.GameServer;

/** The world from the game server stand-in, moves on its map, the hunt feed. */
@RunWith(RobolectricTestRunner.class)
public class WorldTest {

    private Device device;
    private GameServer server;

    /**
     * Starts a new server and a new device on each call and keeps the server in a field, so stop
     * can close it even when the test fails afterwards.
     */
    private GameScreen enter() throws Exception {
        server = GameServer.start();
        device = new Device(System.out);
        return WorldEntry.enter(device, server);
    }

    /**
     * The tests pass bare codes here; the asserts show their effect, for example a single 101 from
     * tile (3,3) leaves the player at x 4.
     */
    private void step(GameScreen screen, int code) {
        WorldEntry.step(device, screen, code);
    }

    @After
    public void stop() throws Exception {
        Assets.clearLoadedGroups();
        // The server stays null when GameServer.start throws, because JUnit builds a new test
        // instance for every test, so there is nothing to close.
        if (server != null) server.close();
    }

    @Test
    public void enteringShowsThePlayerAndTheEntitiesTheServerSent() throws Exception {
        GameScreen screen = enter();
        // The first message the server receives starts with "1 Hero ", and the same name comes
        // back later in the merchant's greeting.
        assertTrue(server.received.get(0).startsWith("1 Hero "));
        // The three entities are keyed by server id (1001, 1002 and 1003), and the player starts
        // on tile (3,3).
        assertEquals(3, screen.entities.size());
        assertEquals("Wolf", screen.entities.get(1001).getName());
        assertEquals(1, screen.entities.get(1002).flags);
        assertEquals(513, screen.player.bodyId);
        assertEquals(3, screen.playerPosition.x);
        assertEquals(3, screen.playerPosition.y);
        device.frames(5);
        // Five frames must advance every entity's animation clock and the player's elapsed time,
        // which shows the per-frame update reaches all of them.
        for (WorldEntity entity : screen.entities.values()) assertTrue(entity.animTime > 0f);
        assertTrue(screen.player.elapsed > 0f);
        // The tile is 64 pixels wide, so x 3 starts at 192; the camera sits 32 further on, at 224,
        // which is the middle of the player's tile.
        assertEquals(3 * 64, screen.camera.position.x - 32, 0.01f);
    }

    @Test
    public void movesGoOntoFreeAndClimbableTilesAndNotOntoSolidOrHazardOnes() throws Exception {
        GameScreen screen = enter();
        // The tile coordinate and the pixel position move together: x becomes 4 and playerX
        // becomes 4 * 64 = 256.
        step(screen, 101);
        assertEquals(4, screen.playerPosition.x);
        assertEquals(4 * 64, screen.playerX, 0.01f);
        step(screen, 102);
        // A blocked move sends nothing: the number of received messages stays the same, and y
        // stays at 4.
        int asked = server.received.size();
        step(screen, 102);
        assertEquals(asked, server.received.size());
        assertEquals(4, screen.playerPosition.y);
        step(screen, 101);
        step(screen, 101);
        asked = server.received.size();
        step(screen, 102);
        assertEquals(asked, server.received.size());
        assertEquals(6, screen.playerPosition.x);
        // From (6,4), one 103 and three 102 steps end at (5,7), so each of these steps succeeds.
        step(screen, 103);
        step(screen, 102);
        step(screen, 102);
        step(screen, 102);
        assertEquals(5, screen.playerPosition.x);
        assertEquals(7, screen.playerPosition.y);
        // Within three tiles of the GM, the server hides her.
        WorldEntry.until(device, () -> !screen.entities.get(1003).isVisible());
        assertFalse(screen.entities.get(1003).isVisible());
    }

    @Test
    public void theServerTurnsHurtsMarksPlacesAndRemovesTheEntitiesAndActsForThePlayer() throws Exception {
        GameScreen screen = enter();
        WorldEntity wolf = screen.entities.get(1001), merchant = screen.entities.get(1002), gm = screen.entities.get(1003);
        // The bars, the level icon and the head icon the server states on entering.
        assertTrue(merchant.barActive);
        assertEquals(1, merchant.barIcon);
        assertTrue(gm.twoBars);
        assertEquals(0.6f, gm.healthRatioB, 0.01f);
        assertTrue(gm.hasHeadIcon);
        // After this path the merchant's overlay greets the player by the name sent on entering.
        for (int code : new int[] {101, 100, 101, 101}) step(screen, code);
        assertEquals("Hello, Hero!", merchant.overlayText);
        // Blocked by the player, the creature turns round, attacks towards him and is the marked target.
        step(screen, 101);
        step(screen, 101);
        WorldEntry.until(device, () -> wolf.targetMarker == 3);
        assertEquals(4, wolf.frameA);
        assertEquals(3, wolf.targetMarker);
        // Either check is accepted, because by the time the marker shows, the hit may still be
        // running or may already have run.
        assertTrue(wolf.hitActive || wolf.hitElapsed > 0f);
        // Only the blocking creature gets the marker; the merchant keeps 0.
        assertEquals(0, merchant.targetMarker);
        // The attack: the player's action, the creature's health bar and the damage over it; below
        // half its appearance turns red.
        ChatOverlay hud = screen.chatPanel;
        // Each of the two taps waits until the first skill button is enabled again, so the second
        // tap is not lost on a disabled button.
        for (int hit = 1; hit <= 2; hit++) {
            WorldEntry.until(device, () -> !hud.skillButtons[0].isDisabled());
            // The point 20,20 inside the button is converted to stage coordinates. Its y is then
            // flipped against the stage height, because stage y grows upward while Android touch y
            // grows downward.
            Vector2 at = hud.skillButtons[0].localToStageCoordinates(new Vector2(20, 20));
            device.tap(at.x, screen.stage.getHeight() - at.y);
            WorldEntry.until(device, () -> screen.player.transitioning);
            assertEquals(11, screen.player.currentState);
        }
        // After two hits the wolf's health ratio is 0.32, and "-34" appears in the text the device
        // prints.
        WorldEntry.until(device, () -> wolf.colorCodeE == 0xC03030);
        assertEquals(0.32f, wolf.healthRatio, 0.01f);
        assertTrue(device.screen().contains("\"-34\""));
        // Left hurt, it goes back to its den whole; beaten, it leaves.
        for (int i = 0; i < 4; i++) step(screen, 103);
        WorldEntry.until(device, () -> wolf.healthRatio == 1f);
        assertEquals(8, wolf.getPosition().x);
        assertEquals(0xC08040, wolf.colorCodeE);
        for (int i = 0; i < 4; i++) step(screen, 101);
        for (int hit = 0; hit < 3; hit++) {
            WorldEntry.until(device, () -> !hud.skillButtons[0].isDisabled());
            // Sends the action straight through the screen's connection instead of tapping, and
            // lets 200 ms of frames run after each send.
            screen.connection.dispatch(0, 101);
            device.waitMillis(200);
        }
        WorldEntry.until(device, () -> !screen.entities.containsKey(1001));
        assertFalse(screen.entities.containsKey(1001));
    }

    @Test
    public void enteringStartsAHuntThatCountsExperienceAndLeavingEndsIt() throws Exception {
        GameScreen screen = enter();
        // Entering alone starts the hunt, before any move is made.
        assertTrue(screen.huntStarted);
        // One step each way yields 20 experience.
        step(screen, 101);
        step(screen, 103);
        assertEquals(20, screen.xp);
        device.waitMillis(1500);
        String shown = device.screen();
        assertTrue(shown, shown.contains("XP gained    20"));
        assertTrue(shown, shown.contains("Gold gained    1"));
        // Setting another screen must end the hunt at once, while the old screen object is still
        // readable.
        device.game().setScreen(new MenuScreen((Game) device.game()));
        assertFalse(screen.huntStarted);
        // After 1.5 s the printed screen, which covers the Android views too, no longer shows the
        // feed.
        device.waitMillis(1500);
        assertFalse(device.screen().contains("XP gained"));
    }
}
