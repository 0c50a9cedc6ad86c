/*
 * Runs the world on a portrait 360x640 dp device connected to a GameServer started for each test.
 * Taps and keys check three panels: the outfit shop, the NPC dialog and the item toast. Each test
 * enters through WorldEntry, which fills the device, settings and stage fields used by the
 * PanelFixture helpers. Assertions read server.received, the messages the server got in order, and
 * the quoted label texts in the device's screen dump. @After clears the loaded asset groups and
 * closes the server.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.Game;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;

import device.Device;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.GameServer;

/** In the world: the game server stand-in opens the outfit shop, the NPC dialog and the toasts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class WorldPanelsTest extends PanelFixture {

    private GameServer server;

    /**
     * Must be the first call of each test; stage is the game screen's, so later lookups search the
     * world's actors.
     */
    private GameScreen enter() throws Exception {
        server = GameServer.start();
        device = new Device(System.out);
        GameScreen screen = WorldEntry.enter(device, server);
        settings = ((Game) device.game()).getSettings();
        stage = screen.stage;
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
        // Clears the groups loaded on entry so the next test reloads them; server stays null if a
        // test failed before starting it.
        Assets.clearLoadedGroups();
        if (server != null) server.close();
    }

    @Test
    public void theMoreButtonOpensTheShopAndSavingChangesThePlayersOutfit() throws Exception {
        GameScreen screen = enter();
        // flags is 0 before any outfit save and 1 after it.
        assertEquals(0, screen.player.flags);
        // The mode button shows the value rows with the more button.
        assertTrue(device.tap("tile_button_switch_idle.png"));
        device.waitMillis(150);
        assertTrue(device.tap("tile_button_switch_idle.png"));
        assertTrue(device.tap("more_idle.png"));
        until(() -> OutfitShop.instance != null);
        OutfitShop shop = OutfitShop.instance;
        // The wait lets the shop lay out before its text is read from the screen.
        device.waitMillis(400);
        assertTrue(device.screen().contains("\"Outfits\""));
        // A resize lays the HUD out again; the shop stays above it.
        device.rotate();
        device.rotate();
        assertSame(shop.root, stage.getRoot().getChildren().peek());
        // Hair: the pack's hair outfits 517 and 518; the second, then the third colour (green).
        assertTrue(tapText("Hair"));
        // Hair starts with two cells; choosing the second shows five colour cells, of which the
        // third is chosen.
        List<Button> cells = cells(shop);
        assertEquals(2, cells.size());
        tapActor(cells.get(1));
        cells = cells(shop);
        assertEquals(5, cells.size());
        tapActor(cells.get(2));
        assertTrue(tapText("Save"));
        until(() -> screen.player.hairId == 518);
        // The save goes out as this exact message in the server's received list.
        assertTrue(server.received.contains("3 2 3 5 0 1 3 1 1 1"));
        assertEquals(1, screen.player.flags);
        assertEquals(518, screen.player.hairId);
        assertEquals(515, screen.player.topId);
        assertEquals(513, screen.player.bottomId);
        // Top and bottom keep 515 and 513; the chosen colour lands in secondaryColor.
        assertEquals(0x30A040, screen.player.secondaryColor);

        // The swap asks for the shop again, which comes back with the saved outfit.
        tapActor(preview(shop).getParent().getChildren().get(1));
        // A new shop instance means the server answered the request, which it recorded as "5 0
        // 111".
        until(() -> OutfitShop.instance != shop);
        assertTrue(server.received.contains("5 0 111"));
        assertNotSame(shop, OutfitShop.instance);
        device.waitMillis(400);
        // Counts the "4" messages before Esc; closing the shop with Esc must send exactly one
        // more.
        int left = Collections.frequency(server.received, "4");
        device.key("ESCAPE");
        device.waitMillis(400);
        assertNull(OutfitShop.instance);
        assertEquals(left + 1, Collections.frequency(server.received, "4"));
    }

    @Test
    public void nextToTheMerchantItsDialogAnswersEachChoiceAndFarewellEndsIt() throws Exception {
        GameScreen screen = enter();
        // One step is not enough to be next to the merchant; the second step opens the dialog.
        step(screen, 101);
        assertNull(DialogPanel.current);
        step(screen, 101);
        until(() -> DialogPanel.current != null);
        device.waitMillis(400);
        String shown = device.screen();
        for (String text : new String[] {"Merchant", "Welcome, traveller.", "Who are you?", "Any news?", "Goodbye"}) {
            // The screen dump quotes each label, so a text is looked for with its quotes.
            assertTrue(text, shown.contains("\"" + text + "\""));
        }
        assertTrue(tapText("Who are you?"));
        until(() -> device.screen().contains("\"I am Beren, merchant of this town.\""));
        // The first choice goes out as "9 1"; the farewell later goes out as "9 0".
        assertTrue(server.received.contains("9 1"));
        assertTrue(tapText("Any news?"));
        until(() -> device.screen().contains("\"A wolf prowls to the east.\""));
        assertTrue(tapText("Goodbye"));
        until(() -> DialogPanel.current == null);
        assertTrue(server.received.contains("9 0"));
        // The end comes with the upper popup.
        until(() -> device.screen().contains("\"goodbye.\""));
        assertTrue(device.screen().contains("\"goodbye.\""));

        // Back next to the merchant, Esc closes the dialog without a choice.
        step(screen, 103);
        step(screen, 101);
        until(() -> DialogPanel.current != null);
        device.waitMillis(400);
        // Esc must close the dialog without sending anything, so the message count stays as it
        // was.
        int sent = server.received.size();
        device.key("ESCAPE");
        device.waitMillis(400);
        assertNull(DialogPanel.current);
        assertEquals(sent, server.received.size());
    }

    @Test
    public void aBoughtPotionComesWithItsItemToast() throws Exception {
        GameScreen screen = enter();
        step(screen, 101);
        step(screen, 103);
        // The buy button is tapped only after gold has reached 1.
        until(() -> screen.gold == 1);
        assertTrue(device.tap("tile_button_buypot_idle.png"));
        until(() -> device.screen().contains("\"Health potion\""));
        String shown = device.screen();
        assertTrue(shown, shown.contains("\"Health potion\""));
        assertTrue(shown.contains("\"x1\""));
        ItemIconDrawable icon = null;
        // Walks the visible actors under the popup overlay for an Image drawing an
        // ItemIconDrawable; the last match is kept.
        for (Actor actor : visible(PopupHelper.overlay, new ArrayList<>())) {
            if (actor instanceof Image && ((Image) actor).getDrawable() instanceof ItemIconDrawable) {
                icon = (ItemIconDrawable) ((Image) actor).getDrawable();
            }
        }
        assertNotNull(icon);
        // Item 141 is in the item loader once the toast has shown.
        assertNotNull(Assets.itemLoader.get(141));
    }
}
