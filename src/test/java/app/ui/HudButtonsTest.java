package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.Game;

import device.Device;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The touch HUD's buttons and rows on its own stage: the mode button cycles the quest slot, buy
 * potion and more send their codes, gold and time show in the value rows, a private chat shows
 * its title, logout asks and leaves for the menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class HudButtonsTest {

    @Test
    public void buttonsRowsPrivateTitleAndLogout() {
        Device device = new Device(System.out);
        device.frames(10);
        device.waitMillis(3800);
        Game game = (Game) device.game();
        HudRulesTest.HudScreen screen = new HudRulesTest.HudScreen();
        game.setScreen(screen);
        RecordingDepot depot = new RecordingDepot();
        ChatOverlay hud = new ChatOverlay(null, screen.stage, game, depot, game.getSettings(), new HashMap<>(), null);
        screen.hud = hud;
        hud.onStageResized();
        device.frames(2);

        assertEquals(0, hud.activePanel);
        assertTrue(device.tap("tile_button_switch_idle.png"));
        assertEquals(1, hud.activePanel);
        assertTrue(hud.imageContainer.isVisible());
        device.waitMillis(150);
        assertTrue(device.tap("tile_button_switch_idle.png"));
        assertEquals(2, hud.activePanel);
        hud.setAmount(1234);
        hud.setTime(4500);
        device.frames(1);
        String shown = device.screen();
        assertTrue(shown, shown.contains("\"1234\""));
        assertTrue(shown, shown.contains("\"1:15\""));
        assertTrue(device.tap("more_idle.png"));
        assertTrue(depot.calls.toString(), depot.calls.contains("dispatch 0 13"));
        assertTrue(device.tap("tile_button_buypot_idle.png"));
        assertTrue(depot.calls.toString(), depot.calls.contains("dispatch 0 141"));
        device.waitMillis(150);
        assertTrue(device.tap("tile_button_switch_idle.png"));
        assertEquals(0, hud.activePanel);

        hud.openPrivateChat("Bob");
        hud.showChatPanelAlt();
        hud.showChatPanel();
        device.waitMillis(200);
        shown = device.screen();
        assertTrue(shown, shown.contains("\"Chat with:\""));
        assertTrue(shown, shown.contains("\"Bob\""));
        device.type("hi Bob");
        device.enter();
        assertTrue(depot.calls.toString(), depot.calls.contains("chat 3 Bob hi Bob"));
        hud.closeInput();
        device.frames(2);

        assertTrue(device.tap("tile_button_logout_idle.png"));
        assertTrue(device.tap("No"));
        assertFalse(device.screen().contains("\"Yes\""));
        device.waitMillis(150);
        assertTrue(device.tap("tile_button_logout_idle.png"));
        assertTrue(device.tap("Yes"));
        device.frames(2);
        assertTrue(game.getScreen() instanceof MenuScreen);
    }
}
