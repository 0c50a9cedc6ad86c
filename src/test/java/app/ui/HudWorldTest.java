/*
 * Runs the in-world HUD against a local game server through a simulated device, covering chat
 * round trips, gold and time updates, potion buying, the target banner, skill cooldown and channel
 * bars, layout saving per orientation, and logout. enter starts the server, creates the device and
 * returns the screen. until and step delegate to WorldEntry so every wait polls the same way.
 * Assertions read both the HUD's fields and the device's screen dump, and often the server's
 * received list, to confirm that a tap produced a request. stop frees asset groups and the server
 * after each test.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;



import device.Device;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.GameServer;

/** The touch HUD in the world: layout, chat, buttons, status and skills on the game screen, fed by the game server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class HudWorldTest {

    private Device device;
    private GameServer server;

    /**
     * Stores the server and device in fields so stop and the helpers can reach them, and returns
     * the entered game screen.
     */
    private GameScreen enter() throws Exception {
        server = GameServer.start();
        device = new Device(System.out);
        GameScreen screen = WorldEntry.enter(device, server);
        return screen;
    }

    private void until(BooleanSupplier condition) {
        WorldEntry.until(device, condition);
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
    public void theChatSendsAndTheMessageComesBackOnItsChannel() throws Exception {
        GameScreen screen = enter();
        ChatOverlay hud = screen.chatPanel;
        assertNotNull(hud);
        // Identity, not equality: the getter must hand back the same panel object the field holds.
        assertTrue(screen.getChatPanel() == hud);
        assertTrue(device.tap("tile_button_ShowChat_idle_175.png"));
        assertTrue(device.tap("Chat"));
        device.type("hello world");
        device.enter();
        // The message shows only after the server echoes it, so the test waits for the local list
        // to fill before checking the sent line and the colour-tagged name.
        until(() -> hud.localMessages.size() > 0);
        assertTrue(server.received.contains("8 0  hello world"));
        assertEquals("[#FFFF66]Hero[]: hello world", hud.localMessages.get(0));
        assertTrue(device.screen().contains("[#FFFF66]Hero[]: hello world"));
        // A local message shows in the player's bubble too.
        until(() -> "hello world".equals(screen.player.bubbleText));
        assertEquals("Hero", screen.player.bubblePrefix);
        // Once the list overflows it still follows the newest message.
        for (int i = 0; i < 11; i++) hud.addLocalMessage("GM-Ana: " + i);
        assertTrue(hud.chatScroll.getMaxY() > 0 && hud.chatScroll.getScrollY() == hud.chatScroll.getMaxY());
        device.tap(screen.stage.getWidth() / 2, 5);
        assertFalse(hud.chatOpen);
    }

    @Test
    public void goldAndTimeFollowTheServerAndAPotionCostsGold() throws Exception {
        GameScreen screen = enter();
        ChatOverlay hud = screen.chatPanel;
        // Two movement steps are sent. The server's reply raises gold to 1, and the amount label
        // must show the same value.
        step(screen, 101);
        step(screen, 103);
        until(() -> screen.gold == 1);
        assertEquals("1", hud.amountLabel.getText().toString());
        // Each step's experience floats over the player.
        assertTrue(device.screen().contains("Label \"+10 XP\""));
        // Buying a potion sends a request and the server's reply drops gold back to 0. The wait
        // comes before the label check so the label is read after the update.
        assertTrue(device.tap("tile_button_buypot_idle.png"));
        until(() -> screen.gold == 0);
        assertTrue(server.received.contains("6 0 141"));
        assertEquals("0", hud.amountLabel.getText().toString());
        // The mode button shows the value rows.
        assertTrue(device.tap("tile_button_switch_idle.png"));
        // The mode button is tapped twice with a 150 ms pause so the taps are not merged. Two taps
        // land on panel index 2, whose rows show the gold value "0".
        device.waitMillis(150);
        assertTrue(device.tap("tile_button_switch_idle.png"));
        assertEquals(2, hud.activePanel);
        assertTrue(device.screen().contains("\"0\""));
        // The target banner names the entity; the server hides it while the creature is not next
        // to the player.
        hud.updateProgress(1001, 0.5f);
        assertTrue(hud.targetBanner.isVisible());
        assertEquals("Wolf", hud.targetNameLabel.getText().toString());
        step(screen, 101);
        until(() -> !hud.targetBanner.isVisible());
        assertFalse(hud.targetBanner.isVisible());
        assertTrue(device.tap("more_idle.png"));
        until(() -> server.received.contains("6 0 13"));
        assertTrue(server.received.contains("6 0 13"));
    }

    @Test
    public void aSkillTapGetsItsCooldownBarWhichReleasesTheButton() throws Exception {
        GameScreen screen = enter();
        ChatOverlay hud = screen.chatPanel;
        assertTrue(device.tap("button_skillAttack_idle.png"));
        // The tap's cooldown overlay in slot 0 appears only after the server answers. Until the
        // overlay ends, the attack button stays disabled.
        until(() -> hud.skillBar.skillOverlays[0] != null);
        assertTrue(server.received.contains("6 0 101"));
        assertTrue(hud.skillButtons[0].isDisabled());
        until(() -> !hud.skillButtons[0].isDisabled());
        assertFalse(hud.skillButtons[0].isDisabled());
        // The button shows the graphics pack's skill icon.
        assertEquals(513, hud.skillBar.counts[0]);
        assertTrue(device.screen().contains("Image \"icons.png\""));
        // The defense channels: the player's icon and a progress bar that fills, then both clear.
        assertTrue(device.tap("button_skillDefense_idle.png"));
        until(() -> screen.player.showIcon);
        // The defense skill first shows the player's icon, then fills a type-5 bar in overlay slot
        // 1. The test waits until the icon clears and the bar's shown value reaches 1.
        until(() -> hud.skillBar.skillOverlays[1] instanceof SkillBarActor
                && ((SkillBarActor) hud.skillBar.skillOverlays[1]).progress >= 0.5f);
        assertEquals(5, ((SkillBarActor) hud.skillBar.skillOverlays[1]).type);
        until(() -> !screen.player.showIcon && ((SkillBarActor) hud.skillBar.skillOverlays[1]).shown >= 1f);
        assertEquals(1f, ((SkillBarActor) hud.skillBar.skillOverlays[1]).shown, 0.01f);
        assertFalse(hud.skillButtons[1].isDisabled());
    }

    @Test
    public void theEditedLayoutIsSavedForTheOrientationAndRestored() throws Exception {
        GameScreen screen = enter();
        ChatOverlay hud = screen.chatPanel;
        // Positions applied in portrait leave landscape its own layout.
        hud.applySavedLayout(hud.slotX.clone(), hud.slotY.clone());
        assertTrue(device.tap("tile_button_menu_idle_175.png"));
        assertTrue(device.tap("settings_idle.png"));
        assertTrue(hud.editMode);
        float before = hud.slotX[0];
        float x = hud.slotX[0] + 10;
        float y = screen.stage.getHeight() - (hud.slotY[0] + 10);
        // In device coordinates the drag moves 100 right and 100 down. Only X is checked, to
        // within 1 unit, because the vertical move can be clamped.
        device.drag(x, y, x + 100, y + 100);
        float savedX = hud.slotX[0];
        float savedY = hud.slotY[0];
        assertEquals(before + 100, savedX, 1f);
        device.tap(hud.editButton.getX() + 5, screen.stage.getHeight() - (hud.editButton.getY() + 5));
        assertFalse(hud.editMode);
        assertTrue(SettingsStore.load().getFixedZoom());
        // The first rotation switches to the landscape layout, whose slot 4 sits at a positive
        // position. The second rotation must bring back the portrait positions saved on leaving
        // edit mode.
        device.rotate();
        assertTrue(hud.landscapeLayout);
        assertTrue(hud.slotX[4] > 0 && hud.slotY[4] > 0);
        device.rotate();
        assertFalse(hud.landscapeLayout);
        assertEquals(savedX, hud.slotX[0], 0.5f);
        assertEquals(savedY, hud.slotY[0], 0.5f);
    }

    @Test
    public void logoutAsksThenLeavesForTheMenu() throws Exception {
        enter();
        assertTrue(device.tap("tile_button_logout_idle.png"));
        assertTrue(device.tap("Yes"));
        // Logout first asks for confirmation. After "Yes", the test waits for the server to record
        // the logout line before checking that the game has moved to the menu screen.
        until(() -> server.received.contains("7"));
        assertTrue(device.game().getScreen() instanceof MenuScreen);
        assertTrue(server.received.contains("7"));
    }
}
