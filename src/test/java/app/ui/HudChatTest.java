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
 * The touch HUD's chat on its own stage: the chat button shows the bar, the bar opens the native
 * editor, typed text mirrors into the field, Send hands the text to the game connection on the
 * channel of the selected tab, a tap outside closes and keeps the draft, clear empties.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class HudChatTest {

    @Test
    public void theChatSendsOnItsChannelKeepsTheDraftAndClears() {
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
        assertFalse(hud.isChatVisible());

        assertTrue(device.tap("tile_button_ShowChat_idle_175.png"));
        assertTrue(hud.isChatVisible());
        assertFalse(hud.chatOpen);
        assertTrue(device.tap("Chat"));
        assertTrue(hud.chatOpen);
        device.type("hello");
        device.frames(2);
        assertEquals("hello", hud.inputField.getText());
        device.enter();
        device.frames(2);
        assertTrue(depot.calls.toString(), depot.calls.contains("chat 0  hello"));
        hud.addLocalMessage("Ann: hello");
        device.frames(1);
        assertTrue(device.screen().contains("[#FFFF66]Ann[]: hello"));

        // A tap outside closes the chat, whose bar shows the tabs; the global tab sends on
        // channel 1.
        device.tap(screen.stage.getWidth() / 2, 5);
        assertFalse(hud.chatOpen);
        assertTrue(device.tap("tile_button_chat-global_idle_175.png"));
        assertEquals(ChatChannel.GLOBAL, hud.channel);
        assertTrue(device.tap("Chat"));
        assertTrue(hud.chatOpen);
        device.type("to all");
        device.enter();
        device.frames(2);
        assertTrue(depot.calls.toString(), depot.calls.contains("chat 1  to all"));

        // Closing keeps the draft; reopening brings it back.
        device.type("draft");
        device.frames(2);
        device.tap(screen.stage.getWidth() / 2, 5);
        assertFalse(hud.chatOpen);
        assertEquals("draft", hud.draftText);
        assertTrue(device.tap("Chat"));
        device.frames(2);
        assertTrue(hud.chatOpen);
        assertEquals("draft", hud.inputField.getText());

        // Clear empties the field.
        assertTrue(device.tap("button_eraseline_idle.png"));
        assertEquals("", hud.inputField.getText());
    }
}
