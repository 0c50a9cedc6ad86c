package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.Game;


import device.Device;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.GameServer;

/** J13, J14, J25: the world from the game server stand-in, moves on its map, the hunt feed. */
@RunWith(RobolectricTestRunner.class)
public class WorldTest {

    private Device device;
    private GameServer server;

    private GameScreen enter() throws Exception {
        server = GameServer.start();
        device = new Device(System.out);
        return WorldEntry.enter(device, server);
    }

    private void step(GameScreen screen, int code) {
        WorldEntry.step(device, screen, code);
    }

    @After
    public void stop() throws Exception {
        Assets.clearLoadedGroups();
        if (server != null) server.close();
    }

    @Test
    public void enteringShowsThePlayerAndTheEntitiesTheServerSent() throws Exception {
        GameScreen screen = enter();
        assertTrue(server.received.get(0).startsWith("1 Hero "));
        assertEquals(3, screen.entities.size());
        assertEquals("Wolf", screen.entities.get(1001).getName());
        assertEquals(1, screen.entities.get(1002).flags);
        assertEquals(513, screen.player.bodyId);
        assertEquals(3, screen.playerPosition.x);
        assertEquals(3, screen.playerPosition.y);
        device.frames(5);
        for (WorldEntity entity : screen.entities.values()) assertTrue(entity.animTime > 0f);
        assertTrue(screen.player.elapsed > 0f);
        assertEquals(3 * 64, screen.camera.position.x - 32, 0.01f);
    }

    @Test
    public void movesGoOntoFreeAndClimbableTilesAndNotOntoSolidOrHazardOnes() throws Exception {
        GameScreen screen = enter();
        step(screen, 101);
        assertEquals(4, screen.playerPosition.x);
        assertEquals(4 * 64, screen.playerX, 0.01f);
        step(screen, 102);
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
        step(screen, 103);
        step(screen, 102);
        step(screen, 102);
        step(screen, 102);
        assertEquals(5, screen.playerPosition.x);
        assertEquals(7, screen.playerPosition.y);
    }

    @Test
    public void enteringStartsAHuntThatCountsExperienceAndLeavingEndsIt() throws Exception {
        GameScreen screen = enter();
        assertTrue(screen.huntStarted);
        step(screen, 101);
        step(screen, 103);
        assertEquals(20, screen.xp);
        device.waitMillis(1500);
        String shown = device.screen();
        assertTrue(shown, shown.contains("XP gained    20"));
        assertTrue(shown, shown.contains("Gold gained    1"));
        device.game().setScreen(new MenuScreen((Game) device.game()));
        assertFalse(screen.huntStarted);
        device.waitMillis(1500);
        assertFalse(device.screen().contains("XP gained"));
    }
}
