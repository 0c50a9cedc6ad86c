/*
 * Exercises the Options and Controls menus on a Robolectric device. Settings change as soon as
 * they are tapped, persist across a new device, reach a running world, and map each option index
 * to its value. Key capture can be cancelled with Escape or a second tap, and the reset restores
 * the stored defaults. Rows are found by their numeric id as the actor name. Taps go through real
 * screen coordinates after scrolling the row into view, so layout and hit-testing are tested too.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.Game;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;

import device.Device;

import jtme.local.HuntOverlay;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.GameServer;

@RunWith(RobolectricTestRunner.class)
public class OptionsTest {

    /**
     * `KeyBindings` keeps its preferences and bindings in static fields, which survive between
     * tests in the same JVM; clearing them makes each test read the stored bindings afresh.
     */
    @Before
    public void forgetLoadedBindings() {
        KeyBindings.prefs = null;
        KeyBindings.bindings.clear();
    }

    /**
     * Runs 10 frames and waits 3.8 s, then polls every 500 ms up to ten more seconds, then asserts
     * that the menu is showing.
     */
    private static Device bootToMenu() {
        Device device = new Device(System.out);
        device.frames(10);
        device.waitMillis(3800);
        // A loaded machine loads the UI more slowly than the splash's 2.5 s.
        for (int i = 0; i < 20 && !(device.game().getScreen() instanceof MenuScreen); i++) {
            device.waitMillis(500);
        }
        assertTrue(device.game().getScreen() instanceof MenuScreen);
        return device;
    }

    private static Stage stage(Device device) {
        return ((MenuScreen) device.game().getScreen()).stage;
    }

    private static Actor row(Device device, int id) {
        // Menu rows are named by their id, so the id's decimal string finds the row anywhere below
        // the stage root.
        return stage(device).getRoot().findActor(String.valueOf(id));
    }

    /** The option a choice row shows between its "<" and ">". */
    private static String shown(Device device, int id) {
        // Child 2 of a choice row's table is its value label; this breaks if the row's children
        // are reordered.
        return ((Label) ((Table) row(device, id)).getChildren().get(2)).getText().toString();
    }

    /** Scrolls the menu to the actor, then taps its centre on the screen. */
    private static void tap(Device device, Actor actor) {
        // Visits every `ScrollPane` ancestor, not just the nearest one. The actor's offset is
        // taken relative to the pane's own widget, the coordinate space `scrollTo` uses.
        // `updateVisualScroll` jumps straight to the target instead of animating.
        for (Actor up = actor.getParent(); up != null; up = up.getParent()) {
            if (up instanceof ScrollPane) {
                ScrollPane pane = (ScrollPane) up;
                Vector2 at = actor.localToActorCoordinates(pane.getActor(), new Vector2());
                pane.scrollTo(at.x, at.y, actor.getWidth(), actor.getHeight());
                pane.updateVisualScroll();
            }
        }
        // One frame lays out the new scroll position before the actor's screen point is computed.
        device.frame();
        Vector2 point = actor.localToStageCoordinates(new Vector2(actor.getWidth() / 2, actor.getHeight() / 2));
        actor.getStage().stageToScreenCoordinates(point);
        device.tap(point.x, point.y);
    }

    private static void tap(Device device, int id, String part) {
        tap(device, ((Group) row(device, id)).findActor(part));
    }

    @Test
    public void optionsChangeAtOnceAndSurviveARestart() {
        Device device = bootToMenu();
        Game game = (Game) device.game();
        SettingsMenu.showOptionsMenu(game, stage(device));
        device.frames(2);
        assertTrue(device.screen().contains("\"Options\""));

        // Row 21 is a toggle: a tap on the row itself switches it on.
        tap(device, row(device, 21));
        assertTrue(game.settings.isShowFps());
        // ">" steps row 22 from level 0 to 1, which shows "30 FPS"; "<" steps row 41 down to 0.30,
        // shown as "30%".
        tap(device, 22, ">");
        assertEquals(1, game.settings.getFrameRateLevel());
        assertEquals("30 FPS", shown(device, 22));
        tap(device, 41, "<");
        assertEquals(0.30f, game.settings.getSfxVolume(), 0.0001f);
        assertEquals("30%", shown(device, 41));
        game.settings.setLanguage("pt");
        SettingsStore.save(game.settings);
        // Only values written by `SettingsStore.save` carry over. The first device is paused,
        // stopped and destroyed before the second one reads them.
        device.controller.pause().stop().destroy();

        Device second = new Device(System.out);
        second.frames(2);
        GameSettings restored = ((Game) second.game()).getSettings();
        assertTrue(restored.isShowFps());
        assertEquals(1, restored.getFrameRateLevel());
        assertEquals(0.30f, restored.getSfxVolume(), 0.0001f);
        // The hunt analyzer starts in the stored language.
        HuntOverlay.begin(new Object(), 0, 1, 0);
        HuntOverlay.frame();
        second.waitMillis(600);
        assertTrue(second.screen().contains("Tempo de hunt"));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-port-xhdpi")
    public void aChangedOptionAndAReboundKeyReachTheWorld() throws Exception {
        try (GameServer server = GameServer.start()) {
            Device device = new Device(System.out);
            // With the portrait qualifier the world draws lights and has a vertical view range of
            // 9.
            GameScreen screen = WorldEntry.enter(device, server);
            Game game = (Game) device.game();
            device.frames(2);
            assertTrue(screen.lightsDrawn > 0);
            assertEquals(9, screen.viewRangeY);
            SettingsMenu.onLightsChanged(game, false);
            // View distance index 0 brings the range down to 8, and turning lights off leaves 0
            // lights drawn after two frames.
            SettingsMenu.onViewDistanceChanged(game, screen.stage, 0);
            device.frames(2);
            assertEquals(0, screen.lightsDrawn);
            assertEquals(8, screen.viewRangeY);
            // After rebinding, Z must send the same request that the skill's default key sends.
            KeyBindings.setKeyCode(InputAction.USE_SKILL_1, Input.Keys.Z);
            device.key("Z");
            WorldEntry.until(device, () -> server.received.contains("6 0 101"));
            assertTrue(server.received.contains("6 0 101"));
        } finally {
            // Runs even if an assertion fails, so the world's assets don't leak into the next
            // test.
            Assets.clearLoadedGroups();
        }
    }

    @Test
    public void eachOptionMapsItsIndexToItsValue() {
        Device device = bootToMenu();
        Game game = (Game) device.game();
        // Levels 0 and 4 both give 0: level 0 is V-Sync and level 4 is "Ilimitado", so 0 alone
        // does not tell the two apart.
        int[] rates = {0, 30, 60, 120, 0};
        for (int level = 0; level < rates.length; level++) {
            SettingsMenu.onFpsLimitChanged(game, level);
            assertEquals(rates[level], game.settings.getFrameRate());
        }
        SettingsMenu.onBarDistanceChanged(game, 0);
        // Bar distance is 0.5 + 0.1 × index, for example 7 → 1.2 and 20 → 2.5; volume is 0.05 ×
        // index, so 14 → 0.7 and 20 → 1.0.
        assertEquals(0.5f, game.settings.getBarDistance(), 0.0001f);
        SettingsMenu.onBarDistanceChanged(game, 20);
        assertEquals(2.5f, game.settings.getBarDistance(), 0.0001f);
        SettingsMenu.onBarDistanceChanged(game, 7);
        assertEquals(1.2f, game.settings.getBarDistance(), 0.0001f);
        SettingsMenu.onSfxVolumeChanged(game, 14);
        assertEquals(0.7f, game.settings.getSfxVolume(), 0.0001f);
        SettingsMenu.onAmbientVolumeChanged(game, 20);
        assertEquals(1.0f, game.settings.getAmbientVolume(), 0.0001f);

        // The menu shows the stored values back as their indexes; on Android there is no controls entry.
        SettingsMenu.showOptionsMenu(game, stage(device));
        device.frames(2);
        // Indexes come back as labels in five-percent steps: the bar-distance index 7 shows as
        // "35%", 14 as "70%" and 20 as "100%".
        assertEquals("Ilimitado", shown(device, 22));
        assertEquals("35%", shown(device, 34));
        assertEquals("70%", shown(device, 41));
        assertEquals("100%", shown(device, 42));
        // Row 11 is the controls entry, which is absent on Android.
        assertNull(row(device, 11));
        // A tap on the option itself moves on, from the last back to the first.
        assertTrue(device.tap("Ilimitado"));
        assertEquals(0, game.settings.getFrameRateLevel());
        assertEquals("V-Sync", shown(device, 22));

        // A new view distance is the zoom mode; the grid follows and the menu is built again.
        tap(device, 24, "<");
        device.frames(2);
        assertEquals(1, game.settings.getZoomMode());
        // Changing the view distance rebuilds the menu, and exactly one Options menu stays open,
        // so the rebuild replaces the old one instead of stacking.
        assertEquals(1, OptionsMenu.openMenus.size);
        assertEquals(Assets.getText("en", "id_view_far"), shown(device, 24));
        // The new zoom mode is also saved at once, without a separate save call.
        assertEquals(1, SettingsStore.load().getZoomMode());
    }

    @Test
    public void controlsCaptureAKeyCancelWithEscapeAndReset() {
        Device device = bootToMenu();
        Game game = (Game) device.game();
        SettingsMenu.showControlsMenu(game, stage(device));
        device.frames(2);
        assertTrue(device.screen().contains("[Q]"));

        // Row 101 is the binding for `USE_SKILL_1`, whose default key is Q.
        tap(device, row(device, 101));
        assertSame(InputAction.USE_SKILL_1, SettingsMenu.pendingBinding);
        assertTrue(device.screen().contains("[ Press a key... ]"));
        // Escape during capture cancels it and keeps Q; it is not taken as the new key.
        device.key("ESCAPE");
        assertNull(SettingsMenu.pendingBinding);
        assertEquals(Input.Keys.Q, KeyBindings.getKeyCode(InputAction.USE_SKILL_1));
        assertNotNull(row(device, 117));

        // Tapping the waiting row again cancels too.
        tap(device, row(device, 101));
        // A second tap on the waiting row cancels the capture instead of starting another.
        tap(device, row(device, 101));
        assertNull(SettingsMenu.pendingBinding);

        tap(device, row(device, 101));
        device.key("Z");
        assertNull(SettingsMenu.pendingBinding);
        assertEquals(Input.Keys.Z, KeyBindings.getKeyCode(InputAction.USE_SKILL_1));
        assertTrue(device.screen().contains("[Z]"));
        // A captured key is written to the "jtme_keybinds" preferences under the action's name
        // straight away.
        assertEquals(Input.Keys.Z, Gdx.app.getPreferences("jtme_keybinds").getInteger("USE_SKILL_1", -1));

        // Row 117 resets the bindings, both in memory and in the stored preferences.
        tap(device, row(device, 117));
        assertEquals(Input.Keys.Q, KeyBindings.getKeyCode(InputAction.USE_SKILL_1));
        assertEquals(Input.Keys.Q, Gdx.app.getPreferences("jtme_keybinds").getInteger("USE_SKILL_1", -1));
        assertTrue(device.screen().contains("[Q]"));

        // Back leaves the controls for the options.
        device.key("ESCAPE");
        assertNotNull(row(device, 21));
        assertNull(row(device, 117));
    }
}
