package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J19 outfit shop, J20 NPC dialog, J11 item toast and upper popup, opened on the menu's stage as the game would. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PanelsTest extends PanelFixture {

    @Test
    public void j19OutfitShopPicksPartsAndColoursWithAPreviewAndSaves() {
        boot();
        OutfitShop shop = openShop();
        String screen = device.screen();
        assertTrue(screen, screen.contains("\"Outfits\""));
        for (String row : new String[] {"Hair", "Head", "Body", "Extras", "Save"}) {
            assertTrue(row, screen.contains("\"" + row + "\""));
        }
        Image preview = preview(shop);
        assertNotNull(preview.getDrawable());
        Drawable before = preview.getDrawable();

        // Hair (category 0) shows the second part list: two parts, then its colours (list 1 after the swap).
        assertTrue(tapText("Hair"));
        assertTrue(device.screen().contains("\"Hair\""));
        List<Button> cells = cells(shop);
        assertEquals(2, cells.size());
        tapActor(cells.get(1));
        assertNotSame(before, preview.getDrawable());
        cells = cells(shop);
        assertEquals(1, cells.size());
        Drawable afterPart = preview.getDrawable();
        tapActor(cells.get(0));
        assertNotSame(afterPart, preview.getDrawable());
        assertEquals(2, cells(shop).size());

        // Esc steps back to the categories, then Save sends the list ids.
        device.key("ESCAPE");
        assertTrue(device.screen().contains("\"Body\""));
        assertTrue(tapText("Save"));
        assertEquals(Arrays.asList("outfit 22 11 31 41 0 1 0 0 0", "begin", "send"), depot.sent);

        // Esc from the categories leaves: one leave request, the shop slides out.
        depot.sent.clear();
        device.key("ESCAPE");
        device.waitMillis(400);
        assertEquals(Arrays.asList("begin", "send"), depot.sent);
        assertNull(OutfitShop.instance);
        assertFalse(device.screen().contains("\"Outfits\""));

        // The swap button leaves and asks for the other screen.
        shop = openShop();
        depot.sent.clear();
        tapActor(preview(shop).getParent().getChildren().get(1));
        assertEquals(Arrays.asList("begin", "send", "screen 0 111"), depot.sent);

        // The X leaves too.
        depot.sent.clear();
        assertTrue(device.tap("tile_button_close_idle_175.png"));
        device.waitMillis(400);
        assertEquals(Arrays.asList("begin", "send"), depot.sent);
        assertNull(OutfitShop.instance);
    }

    @Test
    public void j20DialogShowsTextAndChoicesSendsTheChoiceAndCloses() {
        boot();
        int[] closed = {0};
        DialogPanel[] dialog = new DialogPanel[1];
        dialog[0] = DialogPanel.show(stage, settings, "Old Sage", Arrays.asList("Welcome, traveller.", "Ask me."),
                Arrays.asList("Who are you?", "Any work?"), () -> {
                    closed[0]++;
                    dialog[0].dismiss();
                }, depot::chooseDialog, null);
        device.waitMillis(400);
        String screen = device.screen();
        for (String text : new String[] {"Old Sage", "Welcome, traveller.", "Ask me.", "Who are you?", "Any work?", "Goodbye"}) {
            assertTrue(text, screen.contains("\"" + text + "\""));
        }
        assertTrue(tapText("Any work?"));
        assertTrue(tapText("Who are you?"));
        assertTrue(tapText("Goodbye"));
        assertEquals(Arrays.asList("choice 2", "choice 1", "choice 0"), depot.sent);

        dialog[0].update("Old Sage", Arrays.asList("Come back later."), Arrays.asList());
        device.frames(2);
        assertTrue(device.screen().contains("\"Come back later.\""));
        device.key("ESCAPE");
        device.waitMillis(400);
        assertEquals(1, closed[0]);
        assertFalse(device.screen().contains("\"Old Sage\""));

        // X closes too.
        dialog[0] = DialogPanel.show(stage, settings, "Guard", Arrays.asList("Halt."), null, () -> {
            closed[0]++;
            dialog[0].dismiss();
        }, depot::chooseDialog, null);
        device.waitMillis(400);
        ImageButton close = null;
        for (Actor actor : visible(dialog[0].root, new ArrayList<>())) {
            if (actor instanceof ImageButton) close = (ImageButton) actor;
        }
        tapActor(close);
        device.waitMillis(400);
        assertEquals(2, closed[0]);
        assertNull(DialogPanel.current);
    }

    @Test
    public void j11ItemToastWithItsAnimatedIconAndTheUpperPopup() {
        boot();
        File base = Gdx.files.external("JTME").file().getAbsoluteFile();
        Pixmap sheet = new Pixmap(64, 32, Pixmap.Format.RGBA8888);
        sheet.setColor(Color.GOLD);
        sheet.fill();
        PixmapIO.writePNG(Gdx.files.absolute(base + "/pack7/items.png"), sheet);
        sheet.dispose();
        Gdx.files.absolute(base + "/pack7/1.xml").writeString("<d pid=\"7\"><res><tx f=\"items.png\">"
                + "<e i=\"1\" p=\"0,0,32,32\"/><e i=\"2\" p=\"32,0,32,32\" o=\"1,2\"/></tx></res>"
                + "<itm><n k=\"3031\"><d i=\"1\" w=\"100\"/><d i=\"2\" w=\"100\"/></n></itm></d>", false, "UTF-8");
        Assets.reloadStep(Assets.LoaderStep.ITEMS, settings);
        CachedWeightedFrames item = Assets.itemLoader.get(3031);
        assertEquals(2, item.frames.length);
        assertEquals(0.2f, item.totalDuration, 1e-6f);
        assertEquals(2, item.getKeyPoint(0.15f).y, 0f);
        assertNull(Assets.itemLoader.get(1));

        PopupHelper.showPopup(stage, 3031, 1, "Golden coin", "x3", "You found \u00ee\u0080\u0081 gold.", settings);
        device.frames(5);
        String screen = device.screen();
        assertTrue(screen, screen.contains("\"Golden coin\""));
        assertTrue(screen.contains("\"x3\""));
        assertTrue(screen.contains("\"gold.\""));
        ItemIconDrawable icon = null;
        for (Actor actor : visible(PopupHelper.overlay, new ArrayList<>())) {
            if (actor instanceof Image && ((Image) actor).getDrawable() instanceof ItemIconDrawable) {
                icon = (ItemIconDrawable) ((Image) actor).getDrawable();
            }
        }
        assertNotNull(icon);
        device.waitMillis(300);
        assertTrue(icon.time > 0.1f);
        assertSame(item.getKeyFrame(icon.time), icon.getRegion());
        device.waitMillis(4500);
        assertNull(PopupHelper.currentPopup);

        PopupMessage2.showPopup(stage, "Level up!");
        device.frames(5);
        assertTrue(device.screen().contains("\"up!\""));
        Actor popup = PopupMessage2.currentPopup;
        float vh = stage.getViewport().getWorldHeight();
        assertEquals(Math.round(vh * 0.85f - popup.getHeight()), popup.getY(), 0.5f);
    }
}
