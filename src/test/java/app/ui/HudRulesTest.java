package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.Game;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.utils.viewport.ScreenViewport;

import device.Device;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The touch HUD's rules on its own stage, without a world: slot clamping, the layout saved and
 * restored per orientation, the message cap per channel, the stick's direction, dead zone and
 * long-press latch.
 */
@RunWith(RobolectricTestRunner.class)
public class HudRulesTest {

    /** A screen that only draws the HUD's stage. */
    static class HudScreen extends BaseScreen {
        final Stage stage = new Stage(new ScreenViewport());
        ChatOverlay hud;

        @Override
        public void show() {
            Gdx.input.setInputProcessor(stage);
        }

        @Override
        public void render(float delta) {
            stage.act(delta);
            stage.draw();
        }

        @Override
        public void resize(int width, int height) {
            stage.getViewport().update(width, height, true);
            if (hud != null) {
                hud.onResize(width, height);
            }
        }
    }

    Device device;
    HudScreen screen;
    RecordingDepot depot;

    private ChatOverlay hud() {
        device = new Device(System.out);
        device.frames(10);
        device.waitMillis(3800);
        assertTrue(device.game().getScreen() instanceof MenuScreen);
        Game game = (Game) device.game();
        screen = new HudScreen();
        game.setScreen(screen);
        depot = new RecordingDepot();
        screen.hud = new ChatOverlay(null, screen.stage, game, depot, game.getSettings(), new HashMap<>(), null);
        screen.hud.onStageResized();
        device.frames(2);
        return screen.hud;
    }

    /** Device pixels (y down) of a stage point (y up); the stage is the screen. */
    private float screenY(float stageY) {
        return screen.stage.getHeight() - stageY;
    }

    @Test
    public void aDraggedSlotStaysOnTheStage() {
        ChatOverlay hud = hud();
        hud.enableEditMode();
        device.frames(1);
        float x = hud.slotX[2] + 10;
        float y = hud.slotY[2] + 10;
        device.drag(x, screenY(y), 0, screen.stage.getHeight() - 1);
        assertEquals(0f, hud.slotX[2], 0.5f);
        assertEquals(0f, hud.slotY[2], 0.5f);
        float size = hud.slotGroups[2].getWidth();
        device.drag(10, screenY(10), screen.stage.getWidth() - 1, 1);
        assertEquals(screen.stage.getWidth() - size, hud.slotX[2], 0.5f);
        assertEquals(screen.stage.getHeight() - size, hud.slotY[2], 0.5f);
    }

    @Test
    public void theLayoutIsSavedAndRestoredPerOrientation() {
        ChatOverlay hud = hud();
        boolean landscape = hud.landscapeLayout;
        hud.enableEditMode();
        device.frames(1);
        // Away from the edit button, which the handles would cover.
        float toX = screen.stage.getWidth() / 2;
        float toY = screen.stage.getHeight() / 2;
        device.drag(hud.slotX[2] + 10, screenY(hud.slotY[2] + 10), toX, screenY(toY));
        assertEquals(Math.min(toX - 10, screen.stage.getWidth() - hud.slotGroups[2].getWidth()), hud.slotX[2], 0.5f);
        float savedX = hud.slotX[2];
        float savedY = hud.slotY[2];
        device.tap(hud.editButton.getX() + 5, screenY(hud.editButton.getY() + 5));
        assertFalse(hud.editMode);
        GameSettings stored = SettingsStore.load();
        float[] xs = landscape ? stored.getBarAlpha() : stored.getBarHeights();
        assertEquals(savedX, xs[2], 0.5f);

        // The other orientation gets its defaults; turning back restores the saved slot.
        hud.layoutChildren(screen.stage.getHeight(), screen.stage.getWidth());
        assertTrue(Math.abs(hud.slotX[2] - savedX) > 0.5f || Math.abs(hud.slotY[2] - savedY) > 0.5f);
        hud.layoutChildren(screen.stage.getWidth(), screen.stage.getHeight());
        assertEquals(savedX, hud.slotX[2], 0.5f);
        assertEquals(savedY, hud.slotY[2], 0.5f);

        // A new HUD reads the saved layout from the settings.
        ChatOverlay again = new ChatOverlay(null, screen.stage, (Game) device.game(), depot, stored, new HashMap<>(), null);
        again.onStageResized();
        assertEquals(savedX, again.slotX[2], 0.5f);
        assertEquals(savedY, again.slotY[2], 0.5f);

        hud.restoreLayout();
        assertFalse(landscape ? SettingsStore.load().getFullscreen() : SettingsStore.load().getFixedZoom());
    }

    @Test
    public void eachChannelKeepsItsLast25Messages() {
        ChatOverlay hud = hud();
        for (int i = 1; i <= 30; i++) {
            hud.addLocalMessage("Ann: local " + i);
            hud.addGuildMessage("Bob: guild " + i);
        }
        hud.addGlobalMessage("Cid: hello");
        assertEquals(25, hud.localMessages.size());
        assertTrue(hud.localMessages.get(0).endsWith("local 6"));
        assertTrue(hud.localMessages.get(24).endsWith("local 30"));
        assertEquals(25, hud.guildMessages.size());
        assertEquals(1, hud.globalMessages.size());
        assertEquals(0, hud.partyMessages.size());
    }

    @Test
    public void theStickGivesFourDirectionsOutsideItsDeadZone() {
        ChatOverlay hud = hud();
        ChatOverlay.AnalogStick stick = hud.analogStick;
        float cx = stick.getX() + stick.getWidth() / 2;
        float cy = stick.getY() + stick.getHeight() / 2;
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
        // A short touch forgets its direction on release.
        device.hold(cx + r, screenY(cy), 300);
        assertNull(hud.getStickDirection());
        assertFalse(hud.isAnalogTouching());
    }

    @Test
    public void aLongPressLatchesTheDirectionAfterRelease() {
        ChatOverlay hud = hud();
        ChatOverlay.AnalogStick stick = hud.analogStick;
        float cx = stick.getX() + stick.getWidth() / 2;
        float cy = stick.getY() + stick.getHeight() / 2;
        device.hold(cx, screenY(cy + stick.getWidth() * 0.4f), 2600);
        assertTrue(hud.isAnalogLongPressed());
        assertEquals(Byte.valueOf((byte) 100), hud.getStickDirection());
        hud.resetAnalog();
        assertFalse(hud.isAnalogLongPressed());
        assertNull(hud.getStickDirection());
    }

    @Test
    public void aSkillTapIsSentAndItsCooldownBarReleasesTheButton() {
        ChatOverlay hud = hud();
        ImageButton skill = hud.levelButtons[0];
        float size = skill.getWidth() * skill.getScaleX();
        device.tap(skill.getX() + size / 2, screenY(skill.getY() + size / 2));
        assertTrue(depot.calls.toString(), depot.calls.contains("dispatch 0 101"));

        // Busy: disabled, and a timed bar runs down, then gives the button back.
        hud.skillBar.updateButton(101, 7, 1);
        assertTrue(skill.isDisabled());
        hud.skillBar.showSkillBar(101, 1, 400);
        assertTrue(skill.isDisabled());
        assertNotNull(hud.skillBar.skillOverlays[0]);
        device.waitMillis(800);
        assertFalse(skill.isDisabled());
        assertNull(hud.skillBar.skillOverlays[0]);

        // A progress bar leaves the button enabled and glides to its share.
        hud.skillBar.showSkillBar(102, 5, 40);
        assertFalse(hud.levelButtons[1].isDisabled());
        SkillBarActor bar = (SkillBarActor) hud.skillBar.skillOverlays[1];
        device.waitMillis(600);
        assertEquals(0.4f, bar.shown, 0.01f);
        hud.skillBar.updateButton(102, 0, 0);
        assertNull(hud.skillBar.skillOverlays[1]);
    }
}
