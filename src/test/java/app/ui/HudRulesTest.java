/*
 * Drives the game screen's chat HUD through a simulated device and a local game server, checking
 * edit-mode slot dragging and layout restore, the analog stick's direction codes, dead zone and
 * long-press latch, and the per-channel message cap, private chat title, draft and clear button.
 * Each test calls hud() first, which starts the server, enters the world and fills the device,
 * server and screen fields. screenY needs that screen to be set. After every test, stop clears
 * loaded asset groups and closes the server, so no state carries into the next test.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import device.Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.GameServer;

/**
 * The touch HUD's rules on the game screen: a dragged slot stays on the stage and restore gives
 * the defaults back; the stick's directions, dead zone and long-press latch; the message cap per
 * channel, the private chat's title, the draft and clear.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class HudRulesTest {

    private Device device;
    private GameServer server;
    private GameScreen screen;

    /**
     * Starts a fresh server and device and enters the world, storing all three in fields for
     * screenY and stop, then returns the screen's chat panel.
     */
    private ChatOverlay hud() throws Exception {
        server = GameServer.start();
        device = new Device(System.out);
        screen = WorldEntry.enter(device, server);
        return screen.chatPanel;
    }

    @After
    public void stop() throws Exception {
        Assets.clearLoadedGroups();
        // The null check covers a test that failed before hud() started the server.
        if (server != null) server.close();
    }

    /** Device pixels (y down) of a stage point (y up); the stage is the screen. */
    private float screenY(float stageY) {
        // Converts stage coordinates (origin bottom-left) to device touch coordinates (origin
        // top-left). For example, stage y 10 becomes stage height minus 10.
        return screen.stage.getHeight() - stageY;
    }

    @Test
    public void aDraggedSlotStaysOnTheStageAndRestoreGivesTheDefaultsBack() throws Exception {
        ChatOverlay hud = hud();
        float defaultX = hud.slotX[2];
        float defaultY = hud.slotY[2];
        assertTrue(device.tap("tile_button_menu_idle_175.png"));
        assertTrue(device.tap("settings_idle.png"));
        // The drag grabs the slot 10 units inside its corner, so the press lands on the slot
        // itself and not on its edge.
        float x = hud.slotX[2] + 10;
        float y = hud.slotY[2] + 10;
        // Drops at device y height-1, which is stage y 1, the bottom-left corner. The slot is
        // clamped to 0,0 and does not go off the stage.
        device.drag(x, screenY(y), 0, screen.stage.getHeight() - 1);
        assertEquals(0f, hud.slotX[2], 0.5f);
        assertEquals(0f, hud.slotY[2], 0.5f);
        float size = hud.slotGroups[2].getWidth();
        // Drags from near the bottom-left to device (width-1, 1), the stage's top-right. The clamp
        // keeps the whole slot inside, so its origin ends at width minus size and height minus
        // size.
        device.drag(10, screenY(10), screen.stage.getWidth() - 1, 1);
        assertEquals(screen.stage.getWidth() - size, hud.slotX[2], 0.5f);
        assertEquals(screen.stage.getHeight() - size, hud.slotY[2], 0.5f);
        // Tapping 5 units inside the edit button leaves edit mode. The reloaded settings must then
        // show fixed zoom on.
        device.tap(hud.editButton.getX() + 5, screenY(hud.editButton.getY() + 5));
        assertTrue(SettingsStore.load().getFixedZoom());
        // restoreLayout must put slot 2 back where it started and also turn fixed zoom off.
        hud.restoreLayout();
        assertEquals(defaultX, hud.slotX[2], 0.5f);
        assertEquals(defaultY, hud.slotY[2], 0.5f);
        assertFalse(SettingsStore.load().getFixedZoom());
    }

    @Test
    public void theStickGivesFourDirectionsOutsideItsDeadZoneAndALongPressLatches() throws Exception {
        ChatOverlay hud = hud();
        ChatOverlay.AnalogStick stick = hud.analogStick;
        float cx = stick.getX() + stick.getWidth() / 2;
        float cy = stick.getY() + stick.getHeight() / 2;
        // The test offset is 0.4 of the width, well outside the dead zone. Code i is expected for
        // offset i: up (stage y grows), right, down, left.
        float r = stick.getWidth() * 0.4f;
        byte[] codes = {100, 101, 102, 103};
        float[][] offsets = {{0, r}, {r, 0}, {0, -r}, {-r, 0}};
        for (int i = 0; i < 4; i++) {
            ChatOverlay.AnalogStick.moveKnobTo(stick, stick.getWidth() / 2 + offsets[i][0], stick.getHeight() / 2 + offsets[i][1]);
            assertEquals(Byte.valueOf(codes[i]), hud.getStickDirection());
        }
        // Inside a fifth of the width from the centre there is no direction.
        ChatOverlay.AnalogStick.moveKnobTo(stick, stick.getWidth() / 2 + stick.getWidth() * 0.15f, stick.getHeight() / 2);
        assertNull(hud.getStickDirection());
        // A short touch forgets its direction on release; a long one keeps it.
        device.hold(cx + r, screenY(cy), 300);
        assertNull(hud.getStickDirection());
        assertFalse(hud.isAnalogTouching());
        // A 2600 ms hold upward latches. The long-press flag stays set and the up code (100) stays
        // after release until resetAnalog clears both.
        device.hold(cx, screenY(cy + r), 2600);
        assertTrue(hud.isAnalogLongPressed());
        assertEquals(Byte.valueOf((byte) 100), hud.getStickDirection());
        hud.resetAnalog();
        assertFalse(hud.isAnalogLongPressed());
        assertNull(hud.getStickDirection());
    }

    @Test
    public void eachChannelKeeps25MessagesAPrivateChatShowsItsTitleTheDraftStaysAndClearEmpties() throws Exception {
        ChatOverlay hud = hud();
        // Thirty messages go to each of local and guild. With a cap of 25, the oldest five drop,
        // leaving "local 6" through "local 30" (30 - 25 + 1 = 6).
        for (int i = 1; i <= 30; i++) {
            hud.addLocalMessage("Ann: local " + i);
            hud.addGuildMessage("Bob: guild " + i);
        }
        hud.addGlobalMessage("Cid: hello");
        assertEquals(25, hud.localMessages.size());
        assertTrue(hud.localMessages.get(0).endsWith("local 6"));
        assertTrue(hud.localMessages.get(24).endsWith("local 30"));
        assertEquals(25, hud.guildMessages.size());
        // Channels have separate lists, so the global message lands only in its own list and the
        // private list stays empty.
        assertEquals(1, hud.globalMessages.size());
        assertEquals(0, hud.privateMessages.size());

        hud.openPrivateChat("Bob");
        // The alternate panel is shown before the normal one. The title check then runs on the
        // panel state after that switch, once 200 ms have passed for it to render.
        hud.showChatPanelAlt();
        hud.showChatPanel();
        device.waitMillis(200);
        String shown = device.screen();
        assertTrue(shown, shown.contains("\"Chat with:\""));
        assertTrue(shown, shown.contains("\"Bob\""));
        device.type("hi Bob");
        device.enter();
        // Polls until the server records the private line, so the assertion below does not race
        // the network.
        WorldEntry.until(device, () -> server.received.contains("8 3 Bob hi Bob"));
        assertTrue(server.received.contains("8 3 Bob hi Bob"));

        // Closing keeps the draft; reopening brings it back; clear empties the field.
        device.type("draft");
        device.frames(2);
        // A tap at the top centre of the device screen (y 5) falls outside the panel and closes
        // it. The typed text is kept in draftText.
        device.tap(screen.stage.getWidth() / 2, 5);
        assertFalse(hud.chatOpen);
        assertEquals("draft", hud.draftText);
        // Reopening through the "Chat" button puts the draft back into the input field. The erase
        // button then empties it.
        assertTrue(device.tap("Chat"));
        device.frames(2);
        assertEquals("draft", hud.inputField.getText());
        assertTrue(device.tap("button_eraseline_idle.png"));
        assertEquals("", hud.inputField.getText());
    }
}
