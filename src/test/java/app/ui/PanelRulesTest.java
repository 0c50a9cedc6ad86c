package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Button;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Rules of the shop, the dialog and the item toast. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PanelRulesTest extends PanelFixture {

    @Test
    public void shopColoursTurnTheUpperBytesAroundAndFallBackToWhite() {
        assertEquals(0x332211, OutfitShop.rgbaToRgb(0x11223344));
        assertEquals(0x0000FF, OutfitShop.rgbaToRgb(0x000000FF));
        assertEquals(0xFFFFFF, OutfitShop.rgbaToRgb(0));
        assertEquals(0xFFFFFF, OutfitShop.rgbOrWhite(0x12000000));
        assertEquals(0x345678, OutfitShop.rgbOrWhite(0x12345678));
    }

    @Test
    public void shopSwapsTheFirstTwoListsAndMatchesConvertedColours() {
        boot();
        // Opened with head colour 0x332211: colour list 1 after the swap is the server's list 0,
        // whose 0x11223344 converts to it, so its id 1 is saved without a pick.
        OutfitShop.create(stage, settings, "Outfits", 1, 0, 202, 102, 301, 401, 0, 0x332211, 0, 0, 0, parts(), colors(), depot);
        device.waitMillis(400);
        assertTrue(tapText("Save"));
        assertEquals("outfit 22 12 31 41 0 1 0 0 0", depot.sent.get(0));
    }

    @Test
    public void aDragCancelsACellTapAndTheNextTapCounts() {
        boot();
        OutfitShop shop = openShop();
        assertTrue(tapText("Hair"));
        List<Button> cells = cells(shop);
        Vector2 p = cells.get(0).localToStageCoordinates(new Vector2(cells.get(0).getWidth() / 2, cells.get(0).getHeight() / 2));
        stage.stageToScreenCoordinates(p);
        device.drag(p.x - 6, p.y, p.x + 6, p.y);
        assertEquals(2, cells(shop).size());
        tapActor(cells.get(0));
        assertEquals(1, cells(shop).size());
    }

    @Test
    public void dialogChoicesCountFromOneAndFarewellIsZero() {
        boot();
        DialogPanel.show(stage, settings, "Smith", Arrays.asList("Hm?"), Arrays.asList("A", "B", "C"), null, depot::chooseDialog, null);
        device.waitMillis(400);
        for (String text : new String[] {"C", "A", "Goodbye", "B"}) {
            assertTrue(tapText(text));
        }
        assertEquals(Arrays.asList("choice 3", "choice 1", "choice 0", "choice 2"), depot.sent);
    }

    @Test
    public void theToastStaysBetweenThePlayAreaEdges() {
        boot();
        WorldEntry.loadPacks(device);
        float vw = stage.getViewport().getWorldWidth();
        float vh = stage.getViewport().getWorldHeight();
        GameScreen.scaleStep = 100f;
        GameScreen.minDistance = vw - 50f;
        for (float anchor : new float[] {0f, 1f, vw}) {
            GameScreen.NO_SCREEN_X = anchor;
            PopupHelper.showPopup(stage, 0, 1, "Note", null, "Something happened here.", settings);
            Actor popup = PopupHelper.currentPopup;
            float w = popup.getWidth();
            float h = popup.getHeight();
            float centre = anchor > 0 ? anchor : vw / 2f;
            float x = Math.round(Math.max(110f, Math.min(centre - w / 2f, vw - 60f - w)));
            assertEquals(x, popup.getX(), 0f);
            assertTrue(popup.getX() >= 110f);
            assertEquals(Math.round(Math.max(10f, vh * (vw >= vh ? 0.16f : 0.5f) - h / 2f)), popup.getY(), 0f);
        }
        GameScreen.NO_SCREEN_X = 0f;
        GameScreen.scaleStep = 0f;
        GameScreen.minDistance = 0f;
    }
}
