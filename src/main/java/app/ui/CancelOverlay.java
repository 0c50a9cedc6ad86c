/*
 * Shows a modal overlay on a scene2d Stage. A tinted full-stage image swallows touches, and a
 * centered panel holds one cancel button that switches to a new MenuScreen. The widgets live in
 * static fields, so one overlay is tracked at a time, and show begins by calling hide. Whenever
 * the overlay group's size changes, it calls resize and thus layout, which keeps the dimmer
 * covering the stage and sizes the panel cell for the current mode and orientation.
 */
package app.ui;

import app.Game;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.utils.Align;

public class CancelOverlay {
    public static WidgetGroup overlay;
    /**
     * Created once and reused by every later show; the Image tint turns this white pixel into the
     * dimmer colour.
     */
    public static Texture whiteTexture;
    public static Image dimmer;
    public static Table outerTable;
    public static Table buttonTable;
    public static boolean fullscreen;

    public static void resize(float width, float height) {
        layout(width, height);
    }

    /**
     * Only the root group is detached and cleared; dimmer and the tables keep their references, so
     * layout can still size them afterwards.
     */
    public static void hide() {
        if (overlay != null) {
            overlay.remove();
            overlay = null;
        }
    }

    public static void show(Game game, Stage stage, boolean fullscreenMode) {
        hide();
        fullscreen = fullscreenMode;
        // Forwarding each size change to resize lets stage resizes re-run layout without outside
        // calls.
        overlay = new WidgetGroup() {
            @Override
            public void sizeChanged() {
                super.sizeChanged();
                resize(getWidth(), getHeight());
            }
        };
        overlay.setFillParent(true);

        if (whiteTexture == null) {
            Pixmap p = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
            p.setColor(Color.WHITE);
            p.fill();
            whiteTexture = new Texture(p);
            p.dispose();
        }

        dimmer = new Image(whiteTexture);
            // Alpha 1.0 hides the scene fully in fullscreen mode; 0.6 leaves it faintly visible.
            dimmer.setColor(0, 0, 0, fullscreenMode ? 1.0f : 0.6f);
        // Swallow touches so nothing behind the overlay receives them.
        dimmer.addListener(new ClickListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                return true;
            }
        });
        overlay.addActor(dimmer);

        outerTable = new Table();
        buttonTable = new Table();

        NinePatch dialog = Assets.pleaseWaitPatch;
        if (dialog != null) {
            buttonTable.setBackground(new NinePatchDrawable(dialog));
        }

        // Orientation at show time drives only the button padding; layout works out its own
        // orientation from each new size.
        boolean portrait = (stage.getHeight() > stage.getWidth());

        String canceltext;
        // The localized label is kept only when a screen is set and the lookup returns non-empty
        // text; the empty statement keeps that value, and every other case takes the fixed
        // fallback.
        if (game.getScreen() != null && (canceltext = Assets.getText(game.getSettings().getLanguage(), "id_cancel")) != null && !canceltext.isEmpty())
            ;
        else
            canceltext = "Cancelar";

        TextButton.TextButtonStyle tbs = new TextButton.TextButtonStyle();
        tbs.font = Assets.getScaledFont(canceltext);
        tbs.up = new NinePatchDrawable(Assets.buttonDefaultIdle);
        // The pressed look falls back to the idle patch when no active patch is loaded; hover
        // reuses the idle look.
        tbs.down = new NinePatchDrawable(Assets.buttonDefaultActive != null ? Assets.buttonDefaultActive : Assets.buttonDefaultIdle);
        tbs.over = tbs.up;

        TextButton exitBtn = new TextButton(canceltext, tbs);
        // Padding runs top, left, bottom, right; fullscreen and portrait both enlarge it, and
        // fullscreen also scales the label 1.5 times.
        if (fullscreen) {
            if (portrait) exitBtn.pad(30, 100, 30, 100);
            else exitBtn.pad(15, 40, 15, 40);
            exitBtn.getLabel().setFontScale(1.5f);
        } else {
            if (portrait) exitBtn.pad(24, 80, 24, 80);
            else exitBtn.pad(8, 20, 8, 20);
            exitBtn.getLabel().setFontScale(1.0f);
        }
        exitBtn.getLabel().setAlignment(Align.center);

        exitBtn.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // The overlay is removed before the screen changes; errors from hiding chat
                // overlays or the HUD are dropped, so the switch to MenuScreen still runs.
                hide();
                try {
                    if (game.getGameScreen() != null) {
                        if (game.getGameScreen().getChatPanel() != null) game.getGameScreen().getChatPanel().hideOverlays();
                        if (game.getGameScreen().getHud() != null) game.getGameScreen().getHud().hide();
                    }
                } catch (Throwable t) {}
                game.setScreen(new MenuScreen(game));
            }
        });

        float bottomPad = portrait ? 24 : 15;
        buttonTable.add(exitBtn).expand().bottom().left().pad(bottomPad);
        outerTable.add(buttonTable).center();
        overlay.addActor(outerTable);
        stage.addActor(overlay);
        overlay.setSize(stage.getWidth(), stage.getHeight());

        // setSize fires sizeChanged only when the size actually differs, so layout is also called
        // directly.
        layout(stage.getWidth(), stage.getHeight());
        overlay.toFront();
    }

    /**
     * The null checks let this run at any time. For example, when not fullscreen, 1280x720 is
     * landscape, so the cell is min(896,300)=300 wide and min(576,450)=450 high; 720x1280 is
     * portrait, giving min(612,650)=612 by min(768,850)=768.
     */
    public static void layout(float width, float height) {
        if (dimmer != null) dimmer.setSize(width, height);
        if (outerTable != null) {
            outerTable.setSize(width, height);
            if (buttonTable != null && outerTable.getCell(buttonTable) != null) {
                if (fullscreen) {
                    outerTable.getCell(buttonTable).width(width).height(height);
                } else {
                    boolean portrait = (height > width);
                    float gridWidth = portrait ? Math.min(width * 0.85f, 650) : Math.min(width * 0.7f, 300);
                    float gridHeight = portrait ? Math.min(height * 0.6f, 850) : Math.min(height * 0.8f, 450);
                    outerTable.getCell(buttonTable).width(gridWidth).height(gridHeight);
                }
                outerTable.invalidate();
            }
        }
    }
}
