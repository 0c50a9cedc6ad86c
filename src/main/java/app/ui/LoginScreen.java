/*
 * Runs a login progress screen: a panel slides in over a fading dimmer and shows a status message,
 * a progress bar with a percentage, and either a Cancel button or a notice with an OK button.
 * Other threads push status, progress, notices and errors through showNotice, showMessage,
 * setStatus and setProgress. Each of these posts its change to the render thread, where the apply
 * methods update the stored fields and the widgets. updateVisibility switches between three
 * display states: notice, error, and progress. Exit disconnects the login client, slides the panel
 * out, and then opens the menu screen.
 */
package app.ui;

import app.Game;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ProgressBar;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.utils.Align;

import entherame.local.LocalResources;

public class LoginScreen extends BaseScreen implements StatusView, StageOwner {
    public final Stage stage;
    public final SpriteBatch spriteBatch;

    /**
     * Rebuilt whenever the orientation flips. panel keeps the same Container and only swaps this
     * table.
     */
    public Table content;
    public Container<Table> panel;
    public Actor dimmer;

    public ProgressBar progressBar;
    public Label percentLabel;
    public Label messageLabel;
    public Label noticeLabel;
    public TextButton cancelButton;
    public TextButton okButton;

    /**
     * Becomes true on the first animated layout, so the slide-in plays only once.
     */
    public boolean entered = false;
    /**
     * True when the world height is greater than the width. buildContent and layoutPanel both read
     * it to choose the layout.
     */
    public boolean tallLayout = false;
    /**
     * When set, the next applyNotice clears it and skips both the delay and the display.
     */
    public boolean entheraRegistrationAutoEnter;

    public final Game screenManager;
    public final LoginClient loginController;
    public final String userName;
    public final int slot;

    /**
     * message, noticeText and progress are kept apart from the widgets so a rebuilt layout starts
     * from the current state.
     */
    public int noticeCode = 0;
    public String message = "";
    public String noticeText = "";
    public float progress = 0f;
    /**
     * Together these hold a single parked notice. noticeDelayPassed never resets, so parking can
     * happen only before the first replay.
     */
    public boolean noticeParked;
    public boolean noticeDelayPassed;
    public int parkedNoticeCode;
    public String parkedNoticeText;
    public long noticeParkedAt;
    /**
     * Queued applyNotice calls that arrived while a notice was parked. render runs them in arrival
     * order, right after the parked one.
     */
    public final Array<Runnable> laterNotices = new Array<>();
    public boolean noticeShowing = false;
    public boolean errorShowing = false;
    /**
     * Set by exit and never cleared. It blocks a second exit and stops setMessage from saving.
     */
    public boolean exiting = false;
    /**
     * Set by submit while LocalResources.holdWorldEntry() is true. render polls it each frame and
     * resumes the connection once the hold lifts.
     */
    public boolean resumePending;

    public LoginScreen(Game screenManager, LoginClient loginController, String userName, int slot) {
        this.screenManager = screenManager;
        this.loginController = loginController;
        this.userName = userName;
        this.slot = slot;

        stage = new Stage(new ScreenViewport());
        spriteBatch = new SpriteBatch();
        // The stage must receive input for the buttons and the Escape/Back listener to work.
        Gdx.input.setInputProcessor(stage);

        // This must run before buildContent, because the layout choice reads tallLayout.
        updateTallFlag();
        createDimmer();
        content = buildContent();

        panel = new Container<Table>(content);
        NinePatchDrawable panelBg = new NinePatchDrawable(Assets.mainMenuPatch);
        panel.setBackground(panelBg);
        panel.fill();
        stage.addActor(panel);

        layoutPanel(true);
        Sfx.play(1);

        // The listener sits on the stage root, so it catches Escape and Back unless another actor
        // consumes them first. It then exits and marks the key as handled.
        stage.addListener(new InputListener() {
            @Override
            public boolean keyDown(InputEvent event, int keycode) {
                if (keycode == Keys.ESCAPE || keycode == Keys.BACK) {
                    Sfx.play(3);
                    LoginScreen.this.exit();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Builds a full-screen black overlay that ignores touches and fades from alpha 0 to 0.55 over
     * 0.15 s. toBack keeps it behind the panel that is added afterwards.
     */
    private void createDimmer() {
        dimmer = new Image(Assets.getWhitePixel());
        dimmer.setColor(0f, 0f, 0f, 0.55f);
        ScreenViewport viewport = (ScreenViewport) stage.getViewport();
        float worldWidth = viewport.getWorldWidth();
        float worldHeight = viewport.getWorldHeight();
        dimmer.setBounds(0, 0, worldWidth, worldHeight);
        dimmer.setTouchable(Touchable.disabled);
        // The first setColor only supplies the black RGB. Alpha is dropped to 0 here so the color
        // action can fade it in.
        dimmer.getColor().a = 0f;
        dimmer.addAction(Actions.color(new Color(0f, 0f, 0f, 0.55f), 0.15f));
        stage.addActor(dimmer);
        dimmer.toBack();
    }

    /**
     * Mobile devices that are not large screens, and any tall viewport, get the larger-sized
     * layout. Everything else gets the compact one.
     */
    private Table buildContent() {
        if ((Assets.isMobilePlatform() && !GameSettings.isLargeScreen()) || tallLayout) {
            return buildWideLayout();
        }
        return buildCompactLayout();
    }

    private Table buildCompactLayout() {
        String language = screenManager.getSettings().getLanguage();
        Table root = new Table();
        root.top().left();

        Table header = new Table();
        NinePatch headerPatch = Assets.headerPatch;
        if (headerPatch != null) {
            header.setBackground(new NinePatchDrawable(headerPatch));
        }
        header.pad(0f);
        // The header is at least 32 units tall. With a 40-unit patch, headerHeight is 40 and the
        // icons are 40.8 tall.
        float headerHeight = headerPatch != null ? Math.max(headerPatch.getTotalHeight(), 32f) : 32f;
        float iconHeight = 1.02f * headerHeight;
        // The deco cells keep the back-button texture's aspect ratio at the icon height.
        // Math.max(1f, ...) prevents division by zero when the height is 0.
        float iconWidth = Assets.buttonBackIdle != null
            ? Assets.buttonBackIdle.getWidth() / Math.max(1f, Assets.buttonBackIdle.getHeight()) * iconHeight
            : 0.71875f * iconHeight;
        Label headerLabel = LabelUtil.createLabel(Assets.getText(language, "id_login"), Color.WHITE, false, Align.center);
        Actor leftDeco = new Actor();
        leftDeco.setTouchable(Touchable.disabled);
        Actor rightDeco = new Actor();
        rightDeco.setTouchable(Touchable.disabled);
        header.add(leftDeco).size(iconWidth, iconHeight).left().padLeft(-4f);
        header.add(headerLabel).expand().fill().center().minWidth(0f);
        header.add(rightDeco).size(iconWidth, iconHeight).right().padRight(-4f);
        root.add(header).growX().height(headerHeight).row();

        Table formPanel = new Table();
        formPanel.top().left();
        formPanel.defaults().pad(8.0f).space(0.0f).growX();
        messageLabel = LabelUtil.createLabel(message, Color.WHITE, true, Align.center);
        noticeLabel = LabelUtil.createLabel(noticeText, Color.WHITE, true, Align.center);
        noticeLabel.setVisible(false);

        // The message and notice labels share one Stack cell, and updateVisibility shows only one
        // of them, so switching states does not move the layout.
        Stack messageStack = new Stack();
        messageStack.add(messageLabel);
        messageStack.add(noticeLabel);
        formPanel.add(messageStack).expandX().fillX().row();

        NinePatchDrawable progressBg = new NinePatchDrawable(Assets.loadingBarBackdropPatch);
        progressBg.setMinHeight(40f);
        NinePatchDrawable progressFill = new NinePatchDrawable(Assets.loadingBarPatch);
        progressFill.setMinHeight(34f);
        ProgressBar.ProgressBarStyle progressStyle = new ProgressBar.ProgressBarStyle();
        progressStyle.background = progressBg;
        progressStyle.knobBefore = progressFill;
        // The range is 0 to 1 in steps of 0.01. knobBefore draws the filled part, and setValue
        // animates over 0.2 s.
        progressBar = new ProgressBar(0f, 1f, 0.01f, false, progressStyle);
        progressBar.setValue(progress);
        progressBar.setAnimateDuration(0.2f);

        // The label shows the truncated, clamped percentage. For example, progress 0.456 gives 45,
        // which shows as "45%".
        percentLabel = LabelUtil.createLabel(
            MathUtils.clamp((int) (progress * 100f), 0, 100) + "%",
            Color.WHITE,
            false,
            Align.center
        );
        Stack progressStack = new Stack();
        progressStack.add(progressBar);
        progressStack.add(percentLabel);
        formPanel.add(progressStack).expandX().fillX().height(40f).row();

        // Scrolling is vertical only, so long messages scroll while the footer stays put.
        ScrollPane contentScroll = new ScrollPane(formPanel);
        configureScrollPane(contentScroll);
        root.add(contentScroll).grow().row();

        // Buttons are 0.85 of the font line height, but never less than 38 units.
        float buttonHeight = Math.max(Assets.uiFont.getLineHeight() * 0.85f, 38f);

        String cancelLabel = Assets.getText(language, "id_cancel");
        cancelButton = LabelUtil.createButton(cancelLabel);
        LabelUtil.setButtonText(cancelButton, cancelLabel);
        cancelButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                Sfx.play(2);
                exit();
            }
        });

        String okLabel = Assets.getText(language, "id_ok");
        okButton = LabelUtil.createButton(okLabel);
        LabelUtil.setButtonText(okButton, okLabel);
        okButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                Sfx.play(3);
                submit();
            }
        });
        // OK starts hidden. Only the notice state shows it.
        okButton.setVisible(false);

        Table footer = new Table();
        footer.top().left();
        footer.defaults().pad(0.0f).space(0.0f).growX();
        footer.add(cancelButton).height(buttonHeight).left();
        footer.add().expandX().height(buttonHeight);
        footer.add(okButton).height(buttonHeight).width(160f).right();
        root.add(footer).growX().row();

        updateVisibility();
        return root;
    }

    private Table buildWideLayout() {
        String language = screenManager.getSettings().getLanguage();
        Table root = new Table();
        root.top().left();

        float headerHeight;
        Table header = new Table();
        NinePatch headerPatch = Assets.headerPatch;
        if (headerPatch != null) {
            NinePatchDrawable headerBg = new NinePatchDrawable(headerPatch);
            header.setBackground(headerBg);
        }
        header.pad(0.0f);

        float panelWidth = GameSettings.getPanelWidth();
        // headerHeight is 0.8 of the panel width from GameSettings. The icons use that height,
        // while the header row itself is sized to the full panel width.
        headerHeight = panelWidth * 0.80f;
        float iconHeight = headerHeight;
        float iconWidth = Assets.buttonBackIdle != null
            ? Assets.buttonBackIdle.getWidth() / Math.max(1f, Assets.buttonBackIdle.getHeight()) * iconHeight
            : 0.71875f * iconHeight;
        String headerText = Assets.getText(language, "id_login");
        Label headerLabel = LabelUtil.createLabel(headerText, Color.WHITE, false, Align.center);
        Actor leftDeco = new Actor();
        leftDeco.setTouchable(Touchable.disabled);
        Actor rightDeco = new Actor();
        rightDeco.setTouchable(Touchable.disabled);
        header.add(leftDeco).size(iconWidth, iconHeight).left().padLeft(15f);
        header.add(headerLabel).expand().fill().center().minWidth(0f);
        header.add(rightDeco).size(iconWidth, iconHeight).right().padRight(15f);
        root.add(header).growX().height(panelWidth).row();

        Table formPanel = new Table();
        formPanel.top().left();
        formPanel.defaults().pad(15.0f).space(0.0f).growX();
        messageLabel = LabelUtil.createLabel(message, Color.WHITE, true, Align.center);
        noticeLabel = LabelUtil.createLabel(noticeText, Color.WHITE, true, Align.center);
        noticeLabel.setVisible(false);

        Stack messageStack = new Stack();
        messageStack.add(messageLabel);
        messageStack.add(noticeLabel);
        // padBottom separates the message from the larger 70-unit progress bar used in this
        // layout.
        formPanel.add(messageStack).expandX().fillX().padBottom(30.0f).row();

        NinePatchDrawable progressBg = new NinePatchDrawable(Assets.loadingBarBackdropPatch);
        progressBg.setMinHeight(70f);
        NinePatchDrawable progressFill = new NinePatchDrawable(Assets.loadingBarPatch);
        progressFill.setMinHeight(64f);
        ProgressBar.ProgressBarStyle progressStyle = new ProgressBar.ProgressBarStyle();
        progressStyle.background = progressBg;
        progressStyle.knobBefore = progressFill;
        progressBar = new ProgressBar(0f, 1f, 0.01f, false, progressStyle);
        progressBar.setValue(progress);
        progressBar.setAnimateDuration(0.2f);

        percentLabel = LabelUtil.createLabel(
            MathUtils.clamp((int) (progress * 100f), 0, 100) + "%",
            Color.WHITE,
            false,
            Align.center
        );
        Stack progressStack = new Stack();
        progressStack.add(progressBar);
        progressStack.add(percentLabel);
        formPanel.add(progressStack).expandX().fillX().height(70f).row();

        ScrollPane contentScroll = new ScrollPane(formPanel);
        configureScrollPane(contentScroll);
        root.add(contentScroll).grow().row();

        String cancelLabel = Assets.getText(language, "id_cancel");
        cancelButton = LabelUtil.createButton(cancelLabel);
        LabelUtil.setButtonText(cancelButton, cancelLabel);
        cancelButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                Sfx.play(3);
                exit();
            }
        });

        String okLabel = Assets.getText(language, "id_ok");
        okButton = LabelUtil.createButton(okLabel);
        LabelUtil.setButtonText(okButton, okLabel);
        okButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                Sfx.play(3);
                submit();
            }
        });
        okButton.setVisible(false);

        Table footer = new Table();
        footer.defaults().growX().height(110f).pad(10f);
        // Cancel and OK share one full-width cell. updateVisibility never shows both, so one
        // button covers the footer at a time.
        Stack buttonStack = new Stack();
        buttonStack.add(cancelButton);
        buttonStack.add(okButton);
        footer.add(buttonStack).growX();
        root.add(footer).growX().padBottom(10f).row();

        updateVisibility();
        return root;
    }

    /**
     * Any orientation counts as tall only when the height strictly exceeds the width. A square
     * viewport is not tall.
     */
    private void updateTallFlag() {
        ScreenViewport viewport = (ScreenViewport) stage.getViewport();
        float width = viewport.getWorldWidth();
        float height = viewport.getWorldHeight();
        boolean tall = height > width;
        tallLayout = tall;
    }

    /**
     * Sizes the panel in unscaled units and then scales it by uiScale around its origin. Centering
     * uses the scaled size. Example: with a 1920x1080 world and uiScale 1.5, the size is min(680,
     * 1216) by min(510, 684), which gives 680x510. left = round((1920 - 1020) / 2) = 450 and
     * bottom = round((1080 - 765) / 2) = 158.
     */
    private void layoutPanel(boolean animate) {
        ScreenViewport viewport = (ScreenViewport) stage.getViewport();
        float worldWidth = viewport.getWorldWidth();
        float worldHeight = viewport.getWorldHeight();
        float uiScale = GameSettings.getUiScale();
        float panelWidth;
        float panelHeight;
        // On desktop or large screens in landscape, the panel is capped at 680x510 and also at 95%
        // of the world size divided by the scale. Otherwise it takes 95% of the width and 90% of
        // the height.
        if ((!Assets.isMobilePlatform() || GameSettings.isLargeScreen()) && !tallLayout) {
            panelWidth = Math.min(680f, worldWidth * 0.95f / uiScale);
            panelHeight = Math.min(510f, worldHeight * 0.95f / uiScale);
        } else {
            panelWidth = worldWidth * 0.95f;
            panelHeight = worldHeight * 0.90f;
        }

        panelWidth = Math.round(panelWidth);
        panelHeight = Math.round(panelHeight);
        if (dimmer != null) {
            dimmer.setBounds(0f, 0f, worldWidth, worldHeight);
        }
        if (panel != null) {
            // Clearing actions first stops a running slide-in from overriding the new position
            // after a resize.
            panel.clearActions();
            panel.setSize(panelWidth, panelHeight);
            panel.setTransform(true);
            panel.setScale(uiScale);
            LabelUtil.applyScale(panel, uiScale);
            float left = Math.round((worldWidth - panelWidth * uiScale) * 0.5f);
            float bottom = Math.round((worldHeight - panelHeight * uiScale) * 0.5f);
            // On the first animated call, the panel starts at the right edge and slides to the
            // center over 0.3 s. Later calls snap it into place.
            if (animate && !entered) {
                panel.setPosition(worldWidth, bottom);
                panel.addAction(Actions.moveTo(left, bottom, 0.3f, Interpolation.smooth));
                entered = true;
            } else {
                panel.setPosition(left, bottom);
            }
        }
    }

    /**
     * Fades the dimmer out and slides the panel off the right edge at its current height, then
     * runs onFinished. Without a panel, the callback runs at once.
     */
    private void animateOut(Runnable onFinished) {
        if (panel == null) {
            if (onFinished != null) onFinished.run();
            return;
        }
        if (dimmer != null) {
            dimmer.addAction(Actions.color(new Color(0f, 0f, 0f, 0f), 0.2f));
        }
        float worldWidth = ((ScreenViewport) stage.getViewport()).getWorldWidth();
        float y = panel.getY();
        Sfx.play(2);
        panel.addAction(Actions.sequence(
                Actions.moveTo(worldWidth, y, 0.3f, Interpolation.smooth),
                Actions.run(onFinished)
        ));
    }

    private void rebuildContent() {
        if (panel == null) return;
        // The old table is detached before the new one is built. buildContent reassigns every
        // widget field, so the old widgets are no longer referenced.
        panel.setActor(null);
        content = buildContent();
        panel.setActor(content);
        layoutPanel(false);
    }

    private void configureScrollPane(ScrollPane pane) {
        pane.setFadeScrollBars(false);
        pane.setScrollingDisabled(true, false);
        // Forces a vertical scrollbar even when the content fits, and disables overscroll so the
        // form cannot be dragged past its edges.
        pane.setForceScroll(false, true);
        pane.setOverscroll(false, false);
        pane.setFlickScroll(true);
        pane.setSmoothScrolling(true);
        pane.setTouchable(Touchable.enabled);
    }

    /**
     * Puts the screen into the error state, showing the message with Cancel, and passes the raw
     * message, which may be null, to recordResult.
     */
    public final void setMessage(String message, int code) {
        this.message = message != null ? message : "";
        Assets.setLabelText(messageLabel, this.message);
        errorShowing = true;
        noticeShowing = false;
        updateVisibility();
        LoginHelper.recordResult(code, message);
        // Saves the last user and slot only while this screen is still the active one and no exit
        // has started.
        if (!exiting && screenManager.getScreen() == this) {
            LoginHelper.saveLast(screenManager.getSettings(), userName, slot);
        }
    }

    /**
     * The first notice is parked and render() replays it after 500 ms, followed by any notice that
     * came while it was parked; noticeDelayPassed is then true, so later notices apply at once.
     * Info codes show the notice and wait for OK. Any other code, or a call while
     * entheraRegistrationAutoEnter is set, is reported and the connection resumed without showing
     * anything.
     */
    public final void applyNotice(int code, String text) {
        if (!entheraRegistrationAutoEnter) {
            if (!noticeDelayPassed) {
                // Defer the notice; render() replays it once the delay has passed. One that comes
                // while another is parked waits behind it.
                if (noticeParked) {
                    laterNotices.add(() -> applyNotice(code, text));
                    return;
                }
                noticeParked = true;
                parkedNoticeCode = code;
                parkedNoticeText = text;
                noticeParkedAt = System.currentTimeMillis();
                return;
            }
            // Reached only after the delay, with the auto-enter flag clear. noticeCode is kept so
            // that submit can report it.
            noticeCode = code;
            if (LoginHelper.isInfoCode(code)) {
                this.noticeText = text != null ? text : "";
                Assets.setLabelText(noticeLabel, this.noticeText);
                noticeShowing = true;
                errorShowing = false;
                updateVisibility();
                return;
            }
        } else {
            entheraRegistrationAutoEnter = false;
        }
        // Runs for any code that is not an info code, and for the auto-enter case. The screen
        // state does not change.
        LoginHelper.report(screenManager.getSettings(), code, text);
        if (loginController != null) {
            loginController.resumeConnect();
        }
    }

    /**
     * The two show methods and setStatus/setProgress can be called from any thread. postRunnable
     * moves the real work onto the render thread.
     */
    @Override
    public void showNotice(int messageType, String messageText) {
        Gdx.app.postRunnable(() -> applyNotice(messageType, messageText));
    }

    @Override
    public void showMessage(int messageType, String messageText) {
        Gdx.app.postRunnable(() -> setMessage(messageText, messageType));
    }

    /**
     * Takes back input focus for the stage after the base release handling.
     */
    @Override
    public void onRelease() {
        super.onRelease();
        Gdx.input.setInputProcessor(stage);
    }

    /**
     * The notice state wins over the error state, which wins over the progress state. The
     * percentLabel null checks only guard the widget field.
     */
    public final void updateVisibility() {
        if (noticeShowing) {
            noticeLabel.setVisible(true);
            okButton.setVisible(true);
            progressBar.setVisible(false);
            if (percentLabel != null) percentLabel.setVisible(false);
            cancelButton.setVisible(false);
            messageLabel.setVisible(false);
        } else if (errorShowing) {
            messageLabel.setVisible(true);
            cancelButton.setVisible(true);
            progressBar.setVisible(false);
            if (percentLabel != null) percentLabel.setVisible(false);
            noticeLabel.setVisible(false);
            okButton.setVisible(false);
        } else {
            noticeLabel.setVisible(false);
            okButton.setVisible(false);
            progressBar.setVisible(true);
            if (percentLabel != null) percentLabel.setVisible(true);
            cancelButton.setVisible(true);
            messageLabel.setVisible(true);
        }
    }

    /**
     * The disconnect happens before the slide-out, and the next screen opens only after the
     * animation finishes. A second exit while leaving does nothing.
     */
    public final void exit() {
        if (exiting) return;
        exiting = true;
        if (loginController != null) loginController.disconnect();
        animateOut(() -> openNextScreen());
    }

    /**
     * Reports the notice code together with the text currently on the label. It then returns to
     * the progress state, because errorShowing was already cleared when the notice was shown.
     */
    public final void submit() {
        LoginHelper.report(screenManager.getSettings(), noticeCode, noticeLabel.getText().toString());
        noticeShowing = false;
        updateVisibility();
        // If world entry is on hold, the resume is left to render instead of running now.
        if (LocalResources.holdWorldEntry()) {
            resumePending = true;
            return;
        }
        if (loginController != null) {
            loginController.resumeConnect();
        }
    }

    public final void openNextScreen() {
        screenManager.setScreen(new MenuScreen(screenManager));
    }

    /**
     * A value of 1.2 is shown as "100%", but the raw value still goes to the bar, which clamps it
     * to its own range.
     */
    public final void applyProgress(float value) {
        progress = value;
        if (progressBar != null) progressBar.setValue(value);
        if (percentLabel != null) percentLabel.setText(MathUtils.clamp((int) (value * 100f), 0, 100) + "%");
        // The widgets are refreshed only in the progress state, so progress updates cannot hide a
        // notice or an error.
        if (!noticeShowing && !errorShowing) updateVisibility();
    }

    /**
     * Unlike setMessage, this leaves the error and notice flags alone. The text is only made
     * visible when the progress state is active.
     */
    public final void applyStatus(String status) {
        message = status;
        Assets.setLabelText(messageLabel, status);
        if (!noticeShowing && !errorShowing) {
            messageLabel.setVisible(true);
        }
    }

    public void setStatus(String status) {
        Gdx.app.postRunnable(() -> applyStatus(status));
    }

    @Override
    public void setProgress(float value) {
        Gdx.app.postRunnable(() -> applyProgress(value));
    }

    /**
     * Updating the viewport with centerCamera true keeps world origin (0,0) at the bottom-left.
     * The layout is rebuilt only when the orientation changes.
     */
    @Override
    public void resize(int width, int height) {
        stage.getViewport().update(width, height, true);
        boolean wasTall = tallLayout;
        updateTallFlag();
        if (wasTall != tallLayout) rebuildContent();
        layoutPanel(false);
    }

    @Override
    public void render(float dt) {
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        // The backdrop uses the stage camera, so it is drawn in world units and fills the same
        // area as the dimmer.
        spriteBatch.setProjectionMatrix(stage.getCamera().combined);
        spriteBatch.begin();
        ScreenViewport viewport = (ScreenViewport) stage.getViewport();
        LabelUtil.drawBackground(spriteBatch, Assets.menuScreenBackdrop, viewport.getWorldWidth(), viewport.getWorldHeight());
        spriteBatch.end();
        stage.act(dt);
        stage.draw();
        // The deferred-notice check runs after the stage is drawn, so the replayed notice appears
        // on the next frame. It needs at least 500 ms since noticeParkedAt, measured in wall-clock
        // milliseconds.
        if (noticeParked && System.currentTimeMillis() - noticeParkedAt >= 500L) {
            noticeParked = false;
            noticeDelayPassed = true;
            applyNotice(parkedNoticeCode, parkedNoticeText);
            for (Runnable notice : laterNotices) notice.run();
            laterNotices.clear();
        }
        // This poll is the second half of submit's hold. The connection resumes on the first frame
        // after holdWorldEntry() turns false.
        if (resumePending && !LocalResources.holdWorldEntry()) {
            resumePending = false;
            if (loginController != null) {
                loginController.resumeConnect();
            }
        }
    }

    /**
     * Routed through setStatus, so it is also posted to the render thread.
     */
    @Override
    public void setLabel(String text) {
        setStatus(text);
    }

    @Override
    public Stage getStage() {
        return stage;
    }

    /**
     * Frees the stage and the sprite batch that the constructor created.
     */
    @Override
    public void dispose() {
        stage.dispose();
        spriteBatch.dispose();
    }
}
