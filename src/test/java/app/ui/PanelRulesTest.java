/*
 * Checks the outfit shop, dialogs, item toasts and the upper popup on the menu's stage of a
 * 360×640 dp device. Most tests boot through `PanelFixture`, open a panel, then tap, drag, rotate
 * or press keys. They assert on the recorded connection calls, the panel's static current
 * instance, or the geometry the panel takes. Static layout state on `GameScreen` is set for the
 * toast test and put back to zero at its end.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.viewport.FitViewport;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Rules of the shop, the dialog, the toasts and the upper popup on the menu's stage. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PanelRulesTest extends PanelFixture {

    @Test
    public void shopColoursTurnTheUpperBytesAroundAndFallBackToWhite() {
        // `rgbaToRgb` turns 0x11223344 into 0x332211: the low byte is dropped and the upper three
        // come out reversed. Zero gives white, 0xFFFFFF.
        assertEquals(0x332211, OutfitShop.rgbaToRgb(0x11223344));
        assertEquals(0x0000FF, OutfitShop.rgbaToRgb(0x000000FF));
        assertEquals(0xFFFFFF, OutfitShop.rgbaToRgb(0));
        // `rgbOrWhite` keeps the low three bytes, so 0x12345678 gives 0x345678, and falls back to
        // white when they are zero, as with 0x12000000.
        assertEquals(0xFFFFFF, OutfitShop.rgbOrWhite(0x12000000));
        assertEquals(0x345678, OutfitShop.rgbOrWhite(0x12345678));
    }

    @Test
    public void shopSwapsTheFirstTwoListsAndMatchesConvertedColours() {
        boot();
        // Opened with head colour 0x332211: colour list 1 after the swap is the server's list 0,
        // whose 0x11223344 converts to it, so its id 1 is saved without a pick.
        OutfitShop.create(stage, settings, "Outfits", 1, 0, 202, 102, 301, 401, 0, 0x332211, 0, 0, 0, parts(), colors(), connection);
        device.waitMillis(400);
        assertTrue(tapText("Save"));
        assertEquals("outfit 22 12 31 41 0 1 0 0 0", connection.sent.get(0));
    }

    @Test
    public void aDragCancelsACellTapAndTheNextTapCounts() {
        boot();
        OutfitShop shop = openShop();
        assertTrue(tapText("Hair"));
        List<Button> cells = cells(shop);
        Vector2 p = cells.get(0).localToStageCoordinates(new Vector2(cells.get(0).getWidth() / 2, cells.get(0).getHeight() / 2));
        stage.stageToScreenCoordinates(p);
        // A 12-pixel horizontal drag across the first cell picks nothing, and both cells stay.
        device.drag(p.x - 6, p.y, p.x + 6, p.y);
        assertEquals(2, cells(shop).size());
        // A real tap on the same cell afterwards counts, and the grid drops to one cell.
        tapActor(cells.get(0));
        assertEquals(1, cells(shop).size());
    }

    @Test
    public void thePreviewFollowsEachPickEscStepsBackAndTheXLeaves() {
        boot();
        OutfitShop shop = openShop();
        Image preview = preview(shop);
        Drawable before = preview.getDrawable();
        assertTrue(tapText("Hair"));
        tapActor(cells(shop).get(1));
        // Each pick, of a part and then of a colour, gives the preview a new drawable.
        assertNotSame(before, preview.getDrawable());
        Drawable afterPart = preview.getDrawable();
        tapActor(cells(shop).get(0));
        assertNotSame(afterPart, preview.getDrawable());
        // Escape steps back one level, to where "Body" shows again, rather than closing the shop.
        device.key("ESCAPE");
        assertTrue(device.screen().contains("\"Body\""));
        assertTrue(device.tap("tile_button_close_idle_175.png"));
        device.waitMillis(400);
        // Closing without Save sends only "begin" and "send", with no outfit call. After the 400
        // ms slide-out the shop's static instance is cleared.
        assertEquals(Arrays.asList("begin", "send"), connection.sent);
        assertNull(OutfitShop.instance);
    }

    @Test
    public void aTurnWhileTheShopSlidesOutStillRemovesIt() {
        boot();
        OutfitShop shop = openShop();
        device.key("ESCAPE");
        // The turn comes after Escape has started the slide-out; the shop's root must still be
        // removed.
        device.rotate();
        device.waitMillis(400);
        assertNull(shop.root);
    }

    @Test
    public void theDialogsXClosesIt() {
        boot();
        int[] closed = {0};
        showDialog("Guard", closed);
        device.waitMillis(400);
        assertTrue(device.tap("tile_button_close_idle_175.png"));
        device.waitMillis(400);
        // The X runs the close callback exactly once, and the dialog's static current is cleared
        // after its slide-out.
        assertEquals(1, closed[0]);
        assertNull(DialogPanel.current);
    }

    @Test
    public void aSecondDialogTakesThePlaceOfTheFirstAndEscClosesIt() {
        boot();
        DialogPanel first = DialogPanel.show(stage, settings, "Guard", Arrays.asList("Halt."), null, null, connection::chooseDialog, null);
        int[] closed = {0};
        showDialog("Merchant", closed);
        device.waitMillis(400);
        // Showing a second dialog removes the first one's root; Escape then closes the second
        // through its callback, once.
        assertNull(first.root);
        device.key("ESCAPE");
        device.waitMillis(400);
        assertEquals(1, closed[0]);
        assertNull(DialogPanel.current);
    }

    @Test
    @Config(qualifiers = "w1000dp-h700dp-land-xhdpi")
    public void aScaledDialogFitsASmallStageFromTheStart() {
        boot();
        float s = GameSettings.getUiScale();
        // The 1000×700 dp landscape qualifier gives a UI scale above 1, so fitting inside 800×600
        // depends on the scale being applied.
        assertTrue(s > 1);
        Stage small = new Stage(new FitViewport(800, 600));
        DialogPanel dialog = DialogPanel.show(small, settings, "Guard", Arrays.asList("Halt."), null, null, connection::chooseDialog, null);
        // The panel's size is in unscaled units; multiplied by the UI scale it must fit the small
        // stage on the very first show.
        assertTrue(dialog.panel.getWidth() * s <= 800);
        assertTrue(dialog.panel.getHeight() * s <= 600);
        dialog.dismiss();
        small.dispose();
    }

    @Test
    public void theItemToastsIconRunsThroughTheItemsWeightedFramesThenLeavesAndTheUpperPopupSitsHigh() {
        boot();
        File base = Gdx.files.external("JTME").file().getAbsoluteFile();
        Pixmap sheet = new Pixmap(64, 32, Pixmap.Format.RGBA8888);
        sheet.setColor(Color.GOLD);
        sheet.fill();
        // A 64×32 gold sheet and an XML beside it in pack7 define item 3031 with two 32×32 frames,
        // each weighted 100.
        PixmapIO.writePNG(Gdx.files.absolute(base + "/pack7/items.png"), sheet);
        sheet.dispose();
        Gdx.files.absolute(base + "/pack7/1.xml").writeString("<d pid=\"7\"><res><tx f=\"items.png\">"
                + "<e i=\"1\" p=\"0,0,32,32\"/><e i=\"2\" p=\"32,0,32,32\" o=\"1,2\"/></tx></res>"
                + "<itm><n k=\"3031\"><d i=\"1\" w=\"100\"/><d i=\"2\" w=\"100\"/></n></itm></d>", false, "UTF-8");
        Assets.reloadStep(Assets.LoaderStep.ITEMS, settings);
        CachedWeightedFrames item = Assets.itemLoader.get(3031);
        assertEquals(2, item.frames.length);
        // Two weights of 100 give 0.2 s in all, so 0.15 s falls in the second frame, whose key
        // point has y 2. Item 1 is not defined and comes back null.
        assertEquals(0.2f, item.totalDuration, 1e-6f);
        assertEquals(2, item.getKeyPoint(0.15f).y, 0f);
        assertNull(Assets.itemLoader.get(1));

        PopupHelper.showPopup(stage, 3031, 1, "Golden coin", "x3", "You found gold.", settings);
        device.frames(5);
        ItemIconDrawable icon = null;
        // Keeps the last visible image whose drawable is an item icon; the test expects one.
        for (Actor actor : visible(PopupHelper.overlay, new ArrayList<>())) {
            if (actor instanceof Image && ((Image) actor).getDrawable() instanceof ItemIconDrawable) {
                icon = (ItemIconDrawable) ((Image) actor).getDrawable();
            }
        }
        device.waitMillis(300);
        // After 300 ms the icon's clock has passed 0.1 s and its region is the item's key frame
        // for that time, so the animation runs.
        assertTrue(icon.time > 0.1f);
        assertSame(item.getKeyFrame(icon.time), icon.getRegion());
        device.waitMillis(4500);
        // After 4.5 s more the toast has gone and the current popup is cleared.
        assertNull(PopupHelper.currentPopup);

        UpperPopupMessage.showPopup(stage, "Level up!");
        device.frames(5);
        Actor popup = UpperPopupMessage.currentPopup;
        float vh = stage.getViewport().getWorldHeight();
        // The upper popup's top edge sits at 85% of the viewport height, rounded; for example,
        // with vh 640 and height 40 that is y = 504.
        assertEquals(Math.round(vh * 0.85f - popup.getHeight()), popup.getY(), 0.5f);
    }

    @Test
    public void theToastStaysBetweenThePlayAreaEdges() {
        boot();
        WorldEntry.loadPacks(device);
        float vw = stage.getViewport().getWorldWidth();
        float vh = stage.getViewport().getWorldHeight();
        // The play area runs from x 100 to vw − 50. Toasts keep a further 10 px inside it, so x
        // stays within [110, vw − 60 − w].
        GameScreen.playAreaLeft = 100f;
        GameScreen.playAreaRight = vw - 50f;
        // Anchor 0 means the screen centre, vw / 2. Anchor 1 puts the ideal x far left, so the
        // result clamps to 110. Anchor vw clamps to vw − 60 − w.
        for (float anchor : new float[] {0f, 1f, vw}) {
            GameScreen.toastAnchorX = anchor;
            PopupHelper.showPopup(stage, 0, 1, "Note", null, "Something happened here.", settings);
            Actor popup = PopupHelper.currentPopup;
            float w = popup.getWidth();
            float h = popup.getHeight();
            float centre = anchor > 0 ? anchor : vw / 2f;
            float x = Math.round(Math.max(110f, Math.min(centre - w / 2f, vw - 60f - w)));
            assertEquals(x, popup.getX(), 0f);
            assertTrue(popup.getX() >= 110f);
            // The toast is centred on 16% of the height in landscape and 50% in portrait, never
            // below y 10.
            assertEquals(Math.round(Math.max(10f, vh * (vw >= vh ? 0.16f : 0.5f) - h / 2f)), popup.getY(), 0f);
        }
        // These statics outlive the test, so they are reset to 0 here.
        GameScreen.toastAnchorX = 0f;
        GameScreen.playAreaLeft = 0f;
        GameScreen.playAreaRight = 0f;
    }
}
