/*
 * Boots the game on a Robolectric device and checks the splash, texts and languages, the crash
 * screen, and the grid and UI scale derived from the screen. bootToMenu expects the splash still
 * up after ten frames, waits 3800 ms and then polls for the menu. The other tests build and drive
 * their own Device.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.Game;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;

import device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class BootTest {

    /**
     * Polls up to 100 times at 100 ms after the splash wait, then asserts the menu is showing.
     */
    private static Device bootToMenu(Device device) {
        device.frames(10);
        assertTrue(device.game().getScreen() instanceof SplashScreen);
        device.waitMillis(3800);
        for (int i = 0; i < 100 && !(device.game().getScreen() instanceof MenuScreen); i++) {
            device.waitMillis(100);
        }
        assertTrue(device.game().getScreen() instanceof MenuScreen);
        return device;
    }

    @Test
    public void splashLoadsTheUiThenFadesToTheMenu() {
        Device device = new Device(System.out);
        device.frames(1);
        SplashScreen splash = (SplashScreen) device.game().getScreen();
        bootToMenu(device);
        // its last frame drew the faded backdrop, not its stage emptied by dispose
        assertEquals(1, ((SpriteBatch) splash.stage.getBatch()).renderCalls);
        assertNotNull(Assets.uiFont);
        assertTrue(Assets.getAssetManager().isLoaded("pack1/flags_eng_125.png"));
        assertNotNull(Assets.menuScreenBackdrop);
    }

    @Test
    public void textsFallBackToEnglishAndTheFlagCyclesTheLanguage() {
        Device device = bootToMenu(new Device(System.out));
        // An unknown language falls back to the English text, and an unknown key comes back as the
        // key itself.
        assertEquals("Click to Walk", Assets.getText("en", "id_click_to_walk"));
        assertEquals("Click to Walk", Assets.getText("xx", "id_click_to_walk"));
        assertEquals("id_not_a_text", Assets.getText("en", "id_not_a_text"));

        // The flag is tapped by its image name; each tap moves to the next language and swaps the
        // flag image.
        assertTrue(device.tap("flags_eng_125.png"));
        assertEquals("id", ((Game) device.game()).getSettings().getLanguage());
        assertTrue(device.screen().contains("flags_indo_125.png"));
        assertTrue(device.screen().contains("\"Permainan Baru\""));
        assertTrue(device.tap("flags_indo_125.png"));
        assertTrue(device.tap("flags_malay_125.png"));
        assertTrue(device.tap("flags_pt_125.png"));
        TextButton newGame = ((MenuScreen) device.game().getScreen()).newGameButton;
        assertEquals("\u0e40\u0e23\u0e34\u0e48\u0e21\u0e40\u0e01\u0e21\u0e43\u0e2b\u0e21\u0e48", newGame.getText().toString());
        // Thai text must use the Thai font, and its first letter must have a real glyph rather
        // than the missing-glyph fallback.
        assertSame(Assets.thaiFont, newGame.getLabel().getStyle().font);
        assertNotSame(Assets.thaiFont.getData().missingGlyph, Assets.thaiFont.getData().getGlyph('\u0e40'));
        // Walks nextLanguage from "id" until it returns to "en". The assertion below fixes the
        // full cycle; a cycle that never reached "en" would never end.
        String code = "id";
        StringBuilder order = new StringBuilder("en id");
        while (!code.equals("en")) {
            code = Assets.nextLanguage(code);
            order.append(' ').append(code);
        }
        assertEquals("en id ms pt th pl es en", order.toString());
        // An unknown code maps to the language that follows "en".
        assertEquals("id", Assets.nextLanguage("xx"));

        // The font is picked by the script of the text, with Latin text without Polish letters
        // going to the UI font.
        assertSame(Assets.thaiFont, Assets.getFontFor("\u0e2a\u0e27\u0e31\u0e2a\u0e14\u0e35"));
        assertSame(Assets.laoFont, Assets.getFontFor("\u0eaa\u0eb0\u0e9a\u0eb2\u0e8d"));
        assertSame(Assets.plFont, Assets.getFontFor("Za\u017c\u00f3\u0142\u0107"));
        assertSame(Assets.uiFont, Assets.getFontFor("Hello"));
    }

    @Test
    public void anEscapingErrorShowsTheCrashScreenWhichCopiesAndCloses() {
        Device device = new Device(System.out);
        // A screen whose render throws; the error escapes to the game, which must replace the
        // screen with the crash screen.
        device.game().setScreen(new BaseScreen() {
            @Override
            public void render(float delta) {
                throw new IllegalStateException("boom in render");
            }
        });
        device.frames(2);
        assertTrue(device.game().getScreen() instanceof CrashScreen);
        assertTrue(device.tap("Copy"));
        assertTrue(Gdx.app.getClipboard().getContents().contains("boom in render"));
        device.key("ESCAPE");
        // Escape on the crash screen finishes the activity.
        assertTrue(device.activity.isFinishing());
    }

    @Test
    public void phoneGridAndScaleFollowTheScreen() {
        Device device = new Device(System.out);
        device.frames(2);
        GameSettings settings = ((Game) device.game()).getSettings();
        // Zoom mode 2 is set before recalculating, so the grid is sized for that mode.
        settings.zoomMode = 2;
        settings.recalculateGridSize();
        // For example, a 1080x1920 screen gives 1920/1080 × 9 ≈ 16, plus 2 is 18. That value is
        // even, so it is bumped to 19, which is above the minimum of 17.
        int expectedH = (int) Math.ceil((float) Gdx.graphics.getHeight() / Gdx.graphics.getWidth() * 9f) + 2;
        expectedH = Math.max(17, expectedH % 2 == 0 ? expectedH + 1 : expectedH);
        assertEquals(17, settings.getGridWidth());
        assertEquals(expectedH, settings.gridHeight);
        // A phone screen keeps a UI scale of 1 and the base font size of 16.
        assertEquals(1.0f, GameSettings.getUiScale(), 0f);
        assertEquals(16, Assets.getFontSize());
    }

    @Test
    @Config(qualifiers = "w1000dp-h700dp-land-xhdpi")
    public void largeScreensScaleByDensity() {
        new Device(System.out).frames(2);
        assertTrue(GameSettings.isLargeScreen());
        assertEquals(2.0f, GameSettings.getUiScale(), 0.001f);
        assertEquals(32, Assets.getFontSize());
    }
}
