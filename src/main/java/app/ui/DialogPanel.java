package app.ui;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.Gdx;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.Value;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Modal dialog panel with a title bar, a close button, a scrollable body and a stack of tappable rows.
 * Choices report their 1-based index; the farewell row reports 0.
 */
public class DialogPanel {

    public boolean compact = false;
    public float scale = 1f;
    public final GameSettings settings;

    public final Runnable onClose;
    public final Consumer<Integer> onChoose;
    public final Runnable onDismiss;

    public Table panel;
    public Actor dimmer;
    public Label titleLabel;
    public Table bodyTable;     // body content
    public Table choiceTable;   // vertical rows for choices

    public Group root;
    /**
     * Latest dialog to run init; dismiss clears it only while it still points to that dialog.
     */
    public static DialogPanel current = null;

    /**
     * Call after adding other actors so the open dialog stays on top.
     */
    public static void bringCurrentToFront() {
        if (current != null && current.root != null) {
            current.root.toFront();
        }
    }
    public static Texture blankTexture;

    /**
     * Created on first use and cached; every dimmer shares this 1x1 white pixel and tints it
     * through the actor color.
     */
    public static Texture getBlankTexture() {
        if (blankTexture != null) return blankTexture;
        Pixmap pm = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pm.setColor(Color.WHITE);
        pm.fill();
        blankTexture = new Texture(pm);
        pm.dispose();
        return blankTexture;
    }
    /**
     * Returns a new, uncached texture on every call; the caller disposes it.
     */
    public static Texture createWhiteTexture() {
        Pixmap pm = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pm.setColor(Color.WHITE);
        pm.fill();
        Texture t = new Texture(pm);
        pm.dispose();
        return t;
    }

    public DialogPanel(GameSettings settings, Runnable onClose, Consumer<Integer> onChoose, Runnable onDismiss) {
        this.settings = settings;
        this.onClose = onClose;
        this.onChoose = onChoose;
        this.onDismiss = onDismiss;
    }

    /**
     * Constructs and shows in one step; any callback may be null.
     */
    public static DialogPanel show(Stage stage, GameSettings settings, String title, List<String> bodyLines, List<String> choices, Runnable onClose, Consumer<Integer> onChoose, Runnable onDismiss) {
        DialogPanel dp = new DialogPanel(settings, onClose, onChoose, onDismiss);
        dp.init(stage, title, bodyLines, choices);
        return dp;
    }

    /**
     * Rebuilds the dialog contents while keeping the same instance.
     */
    public void update(String title, List<String> bodyLines, List<String> choiceLabels) {
        // Update title
        if (titleLabel != null) {
            String t = title != null ? title : "";
            styleLabel(titleLabel, t, Color.WHITE, false, Align.center);
        }
        // Update body
        bodyTable.clearChildren();
        if (bodyLines != null) {
            for (String line : bodyLines) {
                Label ln = createMessageLabel(line);
                bodyTable.add(ln).center().growX().padBottom(compact ? 12f : 6f).row();
            }
        }
        bodyTable.invalidateHierarchy();
        rebuildChoices(choiceLabels);
    }

    public final void init(Stage stage, String title, List<String> bodyLines, List<String> choiceLabels) {
        // Only one dialog at a time
        if (current != null) current.dismiss();
        current = this;

        // Compact mode on small Android screens and in portrait orientation
        compact = (Gdx.app.getType() == Application.ApplicationType.Android && !GameSettings.isLargeScreen()) || (stage.getHeight() > stage.getWidth());
        // scale only sizes the chevron in choice rows; the panel itself is scaled by
        // GameSettings.getUiScale().
        scale = compact ? 2f : 1f;
        // Root group holding the dimmer and the panel
        root = new Group();
        root.setSize(stage.getWidth(), stage.getHeight());
        root.setTouchable(Touchable.enabled);
        stage.addActor(root);
        // Draw above other actors on the stage
        root.toFront();
        // Transfer keyboard focus to the dialog root so it receives key events (e.g., ESC for back)
        stage.setKeyboardFocus(root);

        // Dimmer covering the whole stage
        dimmer = createDimmer(stage);
        root.addActor(dimmer);

        // Build the dialog content
        panel = buildDialog(title, bodyLines, choiceLabels, stage);
        panel.setTouchable(Touchable.enabled);
        root.addActor(panel);

        float s = GameSettings.getUiScale();
        panel.setTransform(true);
        panel.setScale(s);
        LabelUtil.applyScale(panel, s);
        // The panel keeps its unscaled size and is drawn scaled by s, so centring uses the scaled
        // size. Example: 560×510 with s = 1.5 on a 1920×1080 stage covers 840×765 at (540, 158).
        float dw = panel.getWidth() * s;
        float dh = panel.getHeight() * s;

        float x = Math.round((stage.getWidth() - dw) * 0.5f);
        float y = Math.round((stage.getHeight() - dh) * 0.5f);
        // Slide in from the right edge
        panel.setPosition(Math.round(stage.getWidth()), y);
        panel.addAction(Actions.moveTo(x, y, 0.18f, Interpolation.smooth));

        // Respond to viewport changes to keep the panel visible and sized correctly
        root.addAction(new Action() {
            private float lastWidth = stage.getWidth();
            private float lastHeight = stage.getHeight();

            @Override
            public boolean act(float delta) {
                if (root == null) return true; // stop
                float w = stage.getWidth();
                float h = stage.getHeight();
                if (lastWidth != w || lastHeight != h) {
                    lastWidth = w;
                    lastHeight = h;
                    relayout(stage);
                }
                return false; // keep running
            }
        });

        // Close on Escape or Back key
        root.addListener(new InputListener() {
            @Override
            public boolean keyDown(InputEvent event, int keycode) {
                // Only calls onClose; the dialog stays until something calls dismiss. Key events
                // reach this listener only while root has keyboard focus.
                if (keycode == Input.Keys.ESCAPE || keycode == Input.Keys.BACK) {
                    runOnClose();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Rebuilds the choice rows inside the panel.
     *
     * @param labels updated list of choice labels (may be {@code null} to clear)
     */
    public final void rebuildChoices(List<String> labels) {
        // Choices get 1-based indices so 0 is left for the farewell row, which is always appended
        // last; a null or empty list still shows it. choiceTable must already exist.
        choiceTable.clearChildren();
        choiceTable.defaults().growX().padBottom(compact ? 2f : 0f);

        if (labels == null) labels = new ArrayList<>();
        for (int i = 0; i < labels.size(); i++) {
            final int index = i + 1;
            final String lb = labels.get(i);
            Table row = createChoiceRow(lb, () -> {
                choose(index);
            });
            choiceTable.add(row).row();
        }
        // Last row: farewell, reported as choice 0
        Table farewell = createChoiceRow(Assets.getText(settings.getLanguage(), "id_npc_farewell"), () -> {
            // Farewell goes through onChoose with 0, not through onClose.
            cancel();
        });
        choiceTable.add(farewell).row();

        choiceTable.invalidateHierarchy();
    }

    /**
     * Builds the visual dialog tree (frame, title bar, body, choices) and returns it.
     */
    public final Table buildDialog(String title, List<String> bodyLines, List<String> choiceLabels, Stage stage) {
        float pad = compact ? 8f : 10f;
        float titleBarHeight = compact ? GameSettings.getPanelWidth() : settings.getCameraZoom();

        // Compute size
        float maxWidth = stage.getWidth();
        float maxHeight = stage.getHeight();
        // Non-compact caps at 560×510 and at 95% of the stage divided by the UI scale, as relayout
        // does; compact takes 95% of the width and 90% of the height. Example: an 800×600 stage
        // gives 560×510 at scale 1; a 500×900 portrait stage gives 475×810.
        float desiredWidth = compact ? maxWidth * 0.95f : Math.min(560f, maxWidth * 0.95f / GameSettings.getUiScale());
        float desiredHeight = compact ? maxHeight * 0.9f : Math.min(510f, maxHeight * 0.95f / GameSettings.getUiScale());

        desiredWidth = Math.round(desiredWidth);
        desiredHeight = Math.round(desiredHeight);

        Table frame = new Table();
        frame.top();
        frame.setBackground(new NinePatchDrawable(Assets.pleaseWaitPatch));

        // Extra bottom padding in compact mode
        float bottomPad = compact ? Math.max(pad, desiredHeight * 0.12f) : pad;
        frame.pad(pad, pad, bottomPad, pad);

        // Title bar
        Table titleBar = createTitleBar(title, titleBarHeight);

        // Body content
        bodyTable = new Table();
        bodyTable.center();
        if (bodyLines != null) {
            for (String line : bodyLines) {
                Label ln = createMessageLabel(line);
                bodyTable.add(ln).center().growX().padBottom(compact ? 12f : 6f).row();
            }
        }

        ScrollPane bodyScroll = new ScrollPane(bodyTable);
        // Vertical scrolling only; forced scroll keeps it enabled even when the content fits, and
        // the bars never fade.
        bodyScroll.setScrollingDisabled(true, false);
        bodyScroll.setFadeScrollBars(false);
        bodyScroll.setForceScroll(false, true);
        bodyScroll.setOverscroll(false, true);
        // Backdrop behind the body area
        Table bodyHolo = new Table();
        if (Assets.conversationBackdrop != null) {
            bodyHolo.setBackground(new NinePatchDrawable(Assets.conversationBackdrop));
        } else {
            bodyHolo.setBackground(new NinePatchDrawable(Assets.conversationBackdrop));
        }
        bodyHolo.pad(compact ? 15f : pad);
        bodyHolo.add(bodyScroll).grow().center();

        // Footer rows (choices)
        choiceTable = new Table();
        choiceTable.top().left();
        rebuildChoices(choiceLabels);

        ScrollPane choicesScroll = new ScrollPane(choiceTable);
        choicesScroll.setScrollingDisabled(true, false);
        choicesScroll.setFadeScrollBars(false);
        choicesScroll.setForceScroll(false, true);
        choicesScroll.setOverscroll(false, true);

        // Assemble rows
        frame.add(titleBar).growX().height(titleBarHeight).row();
        frame.add(bodyHolo).grow().padTop(8f).row();
        // Evaluated at layout time, so the choice area follows the frame's current height; without
        // a parent it falls back to 100. Example: frame height 510 and title bar 48 give (510 -
        // 48) × 0.3 = 138.6.
        frame.add(choicesScroll).growX().height(new Value() {
            @Override
            public float get(Actor context) {
                if (context.getParent() == null) {
                    return 100f;
                }
                // Choices take 30% of the height left below the title bar
                return (context.getParent().getHeight() - titleBarHeight) * 0.3f;
            }
        }).padTop(8f).row();

        // Pack, then apply the computed size
        frame.pack();
        // pack lays out the children first; setSize then replaces the packed size with the target
        // size.
        frame.setSize(desiredWidth, desiredHeight);

        return frame;
    }

    /**
     * Removes the dialog from the stage and triggers the configured dismiss callback.
     */
    public void dismiss() {
        // root stays set until the slide-out finishes, so a second call in that window queues
        // another slide-out and another onDismiss.
        if (root == null) return;
        // Cleared at once so bringCurrentToFront ignores a dialog that is leaving.
        if (current == this) current = null;
        // Taken before removal, since a removed actor has no stage.
        Stage currentStage = root.getStage();
        try {
            // Slide out to the left, then finish
            if (panel != null) {
                float startY = panel.getY();
                float endX = -panel.getWidth();
                panel.addAction(Actions.sequence(
                    Actions.moveTo(endX, startY, 0.2f, Interpolation.smooth),
                    Actions.run(() -> finishDismiss(currentStage))
                ));
            } else {
                // No panel: remove immediately
                root.remove();
                if (currentStage != null) currentStage.setKeyboardFocus(currentStage.getRoot());
                root = null;
                panel = null;
                dimmer = null;
                if (onDismiss != null) onDismiss.run();
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Invokes the optional close callback if provided.
     */
    public final void runOnClose() { if (onClose != null) { try { onClose.run(); } catch (Throwable ig) {} } }

    /**
     * Finalizes dismissal after actions complete (remove actors, reset state, notify callbacks).
     */
    public final void finishDismiss(Stage currentStage) {
        // Runs at the end of the slide-out sequence started by dismiss.
        if (root != null) root.remove();
        // Restore keyboard focus back to the stage root, unless a newer dialog holds it
        if (currentStage != null && current == null) currentStage.setKeyboardFocus(currentStage.getRoot());
        root = null;
        panel = null;
        dimmer = null;
        if (onDismiss != null) {
            try { onDismiss.run(); } catch (Throwable ig) {}
        }
    }

    /**
     * Executes the choose callback for the supplied index.
     */
    public final void choose(int index) { if (onChoose != null) { try { onChoose.accept(index); } catch (Throwable ig) {} } }

    /** Executes the choose callback with index 0 to signal "Farewell". */
    public final void cancel() { if (onChoose != null) { try { onChoose.accept(0); } catch (Throwable ig) {} } }

    /**
     * Creates a wrapped, centered body label.
     */
    public final Label createMessageLabel(String text) {
        String safe = text != null ? text : "";
        Label label = LabelUtil.createLabel(safe, Color.WHITE, true, Align.center);
        label.setFontScale(1.0f);
        return label;
    }

    /**
     * Creates the X close button using the shared close icons.
     */
    public final ImageButton createCloseButton() {
        // The pressed image falls back to the idle one, so without an active icon pressing shows
        // no change.
        TextureRegion up = Assets.tileButtonCloseIdle != null ? new TextureRegion(Assets.tileButtonCloseIdle) : new TextureRegion(getBlankTexture());
        TextureRegion dn = Assets.tileButtonCloseActive != null ? new TextureRegion(Assets.tileButtonCloseActive) : up;
        ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle();
        style.imageUp = new TextureRegionDrawable(up);
        style.imageDown = new TextureRegionDrawable(dn);
        ImageButton btn = new ImageButton(style);
        btn.getImage().setScaling(Scaling.fit);
        // Let the image fill the whole button area
        btn.getImageCell().pad(0).expand().fill();
        // The button size is set when it is added to the title bar
        btn.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                runOnClose();
            }
        });
        return btn;
    }

    public final Actor createDimmer(Stage stage) {
        // Starts fully transparent and fades in over 0.12 s. Taps on it are consumed but do not
        // close the dialog.
        Actor a = new Image(new TextureRegionDrawable(new TextureRegion(getBlankTexture())));
        a.setSize(stage.getWidth(), stage.getHeight());
        a.setColor(0f, 0f, 0f, 0f);
        // Fade to black at 55% opacity
        a.addAction(Actions.color(new Color(0f, 0f, 0f, 0.55f), 0.12f, Interpolation.smooth));
        a.setTouchable(Touchable.enabled);
        // Swallow touches so nothing behind the dialog receives them
        a.addListener(new InputListener() {
            @Override public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) { return true; }
        });
        return a;
    }

    public final Table createTitleBar(String title, float titleBarHeight) {
        Table header = new Table();
        if (Assets.headerPatch != null) {
            header.setBackground(new NinePatchDrawable(Assets.headerPatch));
        }
        header.pad(0f);

        float side = titleBarHeight;
        float buttonH = side * (compact ? 0.8f : 1.02f);
        // Button width follows the close icon's aspect ratio
        float ratio = Assets.tileButtonCloseIdle != null ? (Assets.tileButtonCloseIdle.getWidth() / Math.max(1f, Assets.tileButtonCloseIdle.getHeight())) : (23f/32f);
        float buttonW = ratio * buttonH;
        // Outside compact mode the negative pad pulls the spacer and the button 4 units past the
        // header edges.
        float sidePad = compact ? 15f : -4f;

        // Left spacer, centered title, close button on the right
        Actor leftSpacer = new Actor();
        leftSpacer.setTouchable(Touchable.disabled);
        titleLabel = LabelUtil.createLabel(title != null ? title : "", Color.WHITE, false, Align.center);
        titleLabel.setFontScale(1.0f);

        ImageButton closeBtn = createCloseButton();

        // Same size on both sides keeps the title centered
        header.add(leftSpacer).size(buttonW, buttonH).left().padLeft(sidePad);
        // minWidth 0 lets a long title shrink its cell instead of pushing the close button out.
        header.add(titleLabel).expand().fill().center().minWidth(0);
        header.add(closeBtn).size(buttonW, buttonH).right().padRight(sidePad);
        header.pack();
        // pack sizes the header from its content; the height is then forced to the title bar
        // height.
        header.setHeight(titleBarHeight);
        header.invalidateHierarchy();
        header.validate();
        return header;
    }

    /**
     * Creates a single tappable choice row with an optional chevron on the right.
     */
    public final Table createChoiceRow(String text, Runnable onClick) {
        float hPadRowInner = compact ? 0f : 8f;
        float rowInnerH = settings.getCellSize() * (compact ? settings.cameraDistance : 1f);
        float rowH = compact ? rowInnerH : (settings.getCameraZoom());
        Table row = new Table();
        row.setBackground(new NinePatchDrawable(Assets.textfieldListItemIdle));
        row.setTouchable(Touchable.enabled);
        row.pad(0f, hPadRowInner, 0f, hPadRowInner);
        Label lbl = LabelUtil.createLabel(text != null ? text : "", Color.WHITE, true, Align.center);
        lbl.setFontScale(1.0f);
        row.add(lbl).expandX().fillX().center().minHeight(rowH);
        // Add right-arrow image aligned to the right edge
        if (Assets.listItemArrow != null) {
            Image arrow = new Image(new TextureRegionDrawable(new TextureRegion(Assets.listItemArrow)));
            arrow.setScaling(Scaling.fit);
            // Compact mode multiplies the 9×23 chevron by 1.5 × scale, which is 3, giving 27×69.
            float arrowW = 9f * (compact ? 1.5f * scale : 1f);
            float arrowH = 23f * (compact ? 1.5f * scale : 1f);
            row.add(arrow).size(arrowW, arrowH).padRight(compact ? 16f : 4f).padLeft(8f).right();
        }
        row.addListener(new ClickListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // The pressed look shows only if a pressed background exists; touchUp restores the
                // normal one even when the release is outside the row, where clicked does not
                // fire.
                NinePatch pb = Assets.textfieldListItemActive;
                if (pb != null) row.setBackground(new NinePatchDrawable(pb));
                return super.touchDown(event, x, y, pointer, button);
            }
            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                NinePatch nb = Assets.textfieldListItemIdle;
                if (nb != null) row.setBackground(new NinePatchDrawable(nb));
                super.touchUp(event, x, y, pointer, button);
            }
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (onClick != null) onClick.run();
            }
        });
        row.pack();
        return row;
    }

    /**
     * Resizes the dimmer and panel to the stage and recenters the panel.
     */
    public final void relayout(Stage stage) {
        // A leaving dialog is no longer current; its slide-out holds the finish step.
        if (root == null || panel == null || dimmer == null || current != this) return;
        float maxWidth = stage.getWidth();
        float maxHeight = stage.getHeight();
        dimmer.setSize(maxWidth, maxHeight);
        float s = GameSettings.getUiScale();
        // The stage limit is divided by s before capping because the panel is scaled afterwards.
        // Example: 1280×720 with s = 2 gives 560×342, covering 1120×684 at (80, 18).
        float dw = compact ? (maxWidth * 0.95f) : Math.min(560f, (maxWidth * 0.95f / s));
        float dh = compact ? (maxHeight * 0.9f) : Math.min(510f, (maxHeight * 0.95f / s));
        dw = Math.round(dw);
        dh = Math.round(dh);
        panel.setSize(dw, dh);
        // Stops any running move, such as the slide-in, so it cannot pull the panel away from the
        // new centre.
        panel.clearActions();
        panel.setTransform(true);
        panel.setScale(s);
        LabelUtil.applyScale(panel, s);
        // Recenter
        float sdw = dw * s;
        float sdh = dh * s;
        float ddx = Math.round((maxWidth - sdw) * 0.5f);
        float ddy = Math.round((maxHeight - sdh) * 0.5f);
        panel.setPosition(ddx, ddy);
        panel.invalidateHierarchy();
    }

    /**
     * Applies font, color, wrapping and alignment to the given label.
     */
    public final void styleLabel(Label label, String text, Color color, boolean wrap, int alignment) {
        if (label == null) return;
        String safeText = text != null ? text : "";
        BitmapFont font = Assets.getScaledFont(safeText);
        label.setStyle(new Label.LabelStyle(font, color));
        label.setText(safeText);
        label.setWrap(wrap);
        label.setAlignment(alignment);
        label.setTouchable(Touchable.disabled);
        label.setFontScale(1.0f);
    }
}
