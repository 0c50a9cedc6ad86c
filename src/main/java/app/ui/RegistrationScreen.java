/*
 * A libGDX screen that collects a new character's name, password, repeated password and world
 * number, checks them, stores encoded values in the game settings and then starts a connection.
 * The constructor builds a dimming overlay and a nine-patch panel on one Stage, chooses a mobile
 * or desktop table from the platform and aspect, and slides the panel in from the right. Back,
 * Escape and the header back button slide the panel out and switch to VocationScreen. Every Enter
 * path, the start button and the mobile text-input completion call submitForm. resize rebuilds the
 * table when the height-versus-width relation flips, and fieldTextures lets rebuilds and dispose
 * release the generated cursor and selection textures.
 */
package app.ui;

import app.Game;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Application;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.utils.viewport.Viewport;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.ui.Value;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.FocusListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

import java.io.IOException;

public class RegistrationScreen extends BaseScreen implements StageOwner {

    public final Game game;
    /**
     * Picks the hero icon and name key: classes 1, 2 and 3 are handled, and any other value falls
     * back to a default icon and the warrior key.
     */
    public final int heroClass;
    /**
     * A value of 1 selects the male key and the first frame of each pair; any other value selects
     * the female key and the second frame.
     */
    public final int heroGender;

    /**
     * Used by submitForm only when the world number equals the settings' getMaxPlayers value, and
     * handed back to VocationScreen on the way out.
     */
    public final GameConnection connector;
    /**
     * Receives sendConnectGameServer for every other world number, and is also handed back to
     * VocationScreen.
     */
    public final LoginClient worldSelector;

    /**
     * Draws only the backdrop, under the stage camera's projection, before the stage draws.
     */
    public final SpriteBatch batch;
    public final Stage stage;

    /**
     * Replaced by rebuildLayout. The mobile builder has a local variable of the same name, so this
     * field holds only what buildLayout returns.
     */
    public Table contentTable;
    /**
     * Created once in the constructor and then kept. layoutPanel and fadeOutAndRun check it for
     * null because they can run before it exists.
     */
    public Container<Table> panel;

    /**
     * Covers the whole viewport behind the panel. A tap outside the panel lands here and hides the
     * keyboard, and its color alpha is animated on entry and exit.
     */
    public Actor overlay;

    /**
     * Reassigned on every createInputFields call. submitForm reads them without null checks, so a
     * layout must be built before any submit.
     */
    public TextField nameField;
    public TextField passwordField;
    public TextField repeatPasswordField;
    public TextField worldField;

    /**
     * Set only by createDescriptionPanel, which only the desktop layout calls. fitDescription
     * returns early while either one is still null.
     */
    public Label descriptionLabel;
    public Table descriptionTable;

    /** The fields' cursor and selection textures, released when the layout is rebuilt and at dispose. */
    public final Array<Texture> fieldTextures = new Array<>();

    /**
     * Makes layoutPanel slide the panel in only on its first call with animation requested.
     */
    public boolean animatedIn = false;
    /**
     * True when the viewport's world height exceeds its width, for example 720×1280. A square
     * viewport counts as wide.
     */
    public boolean narrowScreen = false;


    /**
     * Read by createInputFields as every row's height and padding, so each builder sets them
     * first: desktop uses 40/3 or compact 32/4, and mobile uses 90/10.
     */
    public float fieldHeight = 40f;
    public float fieldPadding = 3f;

    // compact sizing for small screens
    public boolean compact = false;

    /**
     * The order of steps matters here. Narrow mode is computed before buildLayout because the
     * layout choice depends on it. The overlay is added before the panel so it sits behind it.
     * layoutPanel(true) runs once the panel exists, so it can start the slide-in.
     */
    public RegistrationScreen(Game game, int heroClass, int heroGender, GameConnection connector, LoginClient worldSelector) {
        this.game = game;
        this.heroClass = heroClass;
        this.heroGender = heroGender;
        this.connector = connector;
        this.worldSelector = worldSelector;

        this.batch = new SpriteBatch();
        this.stage = new Stage(new ScreenViewport());
        // The stage becomes the input processor, so its key listener and the actors' click
        // listeners get events.
        Gdx.input.setInputProcessor(stage);

        updateNarrowMode();
        createOverlay();
        contentTable = buildLayout();

        panel = new Container<Table>(contentTable);
        panel.setBackground(new NinePatchDrawable(Assets.mainMenuPatch));
        panel.fill();
        // A tap on the panel's frame or any non-input child hides the keyboard.
        addDismissOnClick(panel);
        stage.addActor(panel);
        layoutPanel(true);
        Sfx.play(1);
        stage.addListener(new InputListener() {
            @Override
            public boolean keyDown(InputEvent event, int keyCode) {
                // Back and Escape are handled at stage level. Returning true consumes the key so
                // it goes no further.
                if (keyCode == Input.Keys.BACK || keyCode == Input.Keys.ESCAPE) {
                    Sfx.play(3);
                    fadeOutAndRun(() ->
                            game.setScreen(new VocationScreen(game, connector, worldSelector))
                    );
                    return true;
                } else if (keyCode == Input.Keys.ENTER || keyCode == Input.Keys.NUMPAD_ENTER) {
                    // Focus is cleared and setOnscreenKeyboardVisible(false) is called first, the same
                    // sequence the per-field Enter handlers use.
                    stage.setKeyboardFocus(null);
                    Gdx.input.setOnscreenKeyboardVisible(false);
                    submitForm();
                    return true;
                }
                return false;
            }
        });
    }

    /* ==================== Tap outside inputs to dismiss the keyboard ==================== */
    private void addDismissOnClick(Actor root) {
        // Walks from the tapped actor up through its parents. If any of them is a TextField or a
        // wrapper named INPUT_WRAPPER, focus is left alone. Otherwise focus is cleared and the
        // keyboard hidden; a tap on the title label, for example, matches neither and closes the
        // keyboard.
        root.setTouchable(Touchable.enabled);
        root.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                for (Actor target = event.getTarget(); target != null; target = target.getParent()) {
                    if (target instanceof TextField) return;
                    if ("INPUT_WRAPPER".equals(target.getName())) return;
                }
                stage.setKeyboardFocus(null);
                Gdx.input.setOnscreenKeyboardVisible(false);
            }
        });
    }

    /* ---------------- responsive layout ---------------- */

    private void updateNarrowMode() {
        // Reads the viewport's world size, so this is only meaningful after the viewport has been
        // sized (the constructor) or updated (resize).
        float w = stage.getViewport().getWorldWidth();
        float h = stage.getViewport().getWorldHeight();
        narrowScreen = h > w;
    }

    private void createOverlay() {
        overlay = new Actor();
        // Sets the target tint first; the alpha is reset to 0 just below so it can be tweened up.
        overlay.setColor(0f, 0f, 0f, 0.55f);
        Viewport vp = stage.getViewport();
        // These bounds come from the viewport at creation time. layoutPanel resets them to the
        // current world size on every layout.
        overlay.setBounds(0, 0, vp.getWorldWidth(), vp.getWorldHeight());
        overlay.setTouchable(Touchable.enabled);
        overlay.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                stage.setKeyboardFocus(null);
                Gdx.input.setOnscreenKeyboardVisible(false);
            }
        });
        overlay.getColor().a = 0f;
        // Fades the tint from transparent to 55% alpha over 0.15 s. fadeOutAndRun later tweens it
        // back to 0.
        overlay.addAction(Actions.color(new Color(0, 0, 0, 0.55f), 0.15f));
        stage.addActor(overlay);
        // Keeps the overlay below the panel whatever order actors are added in.
        overlay.toBack();
    }

    /**
     * Make the whole input wrapper tappable; on touch devices route to platform IME.
     */
    private void bindFieldFocus(Table wrapper, TextField input) {
        // The INPUT_WRAPPER name is what addDismissOnClick looks for, so taps on the wrapper's
        // padding keep the keyboard open.
        wrapper.setTouchable(Touchable.enabled);
        wrapper.setName("INPUT_WRAPPER");
        if (Gdx.app.getType() == Application.ApplicationType.Android
                || Gdx.app.getType() == Application.ApplicationType.iOS) {
            // On Android and iOS the field ignores touches, so every tap lands on the wrapper and
            // goes through TextInputOpener.openTextInput, with submitForm as its completion action.
            input.setTouchable(Touchable.disabled);
            wrapper.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    TextInputOpener.openTextInput(game, stage, input,
                            () -> submitForm());
                }
            });
        } else {
            // On other platforms a tap anywhere on the wrapper focuses the field and requests the
            // keyboard.
            wrapper.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    stage.setKeyboardFocus(input);
                    Gdx.input.setOnscreenKeyboardVisible(true);
                    // When the tap hit the field itself, TextField's own handling has already
                    // placed the cursor. When it hit the wrapper's padding, the cursor moves to
                    // the end of the text.
                    if (event.getTarget() != input) {
                        input.setCursorPosition(input.getText().length());
                    }
                }
            });
        }
    }

    private Table buildLayout() {
        // layoutPanel repeats this same mobile-or-narrow test to choose panel sizing, so the two
        // must stay in step.
        final boolean mobile = Assets.isMobilePlatform() && !GameSettings.isLargeScreen();
        if (mobile || narrowScreen) {
            return buildMobileLayout();
        }
        return buildDesktopLayout();
    }

    private Table buildDesktopLayout() {
        final String lang = game.getSettings().getLanguage();
        // Compact mode is decided from the world width at build time; below 620 it shrinks the
        // rows, padding, fonts and button widths.
        compact = isSmallScreen();
        fieldHeight = compact ? 32f : 40f;
        fieldPadding = compact ? 4f : 3f;
        Table panelTable = new Table();
        panelTable.top().left();
        addDismissOnClick(panelTable);
        Table header = new Table();
        NinePatch headerPatch = Assets.headerPatch;
        if (headerPatch != null) header.setBackground(new NinePatchDrawable(headerPatch));
        header.pad(0f);
        // Header height is the header backdrop's height but at least 32, or 32 when there is no
        // backdrop. Compact shrinks it by 8%.
        final float baseHeaderHForBack = (Assets.headerPatch != null
                ? Math.max(Assets.headerPatch.getTotalHeight(), 32f) : 32f);
        final float headerH = baseHeaderHForBack * (compact ? 0.92f : 1.0f);
        // The back button is 2% taller than the header. The -4 side pads at the header's edges
        // pull it and the spacer slightly outward.
        final float backBtnH = 1.02f * headerH;
        // The back button width follows the idle image's width/height, or 46/64 when there is no
        // image. Math.max(1, …) avoids division by zero. Example: a 40 header, not compact, gives
        // backBtnH 40.8 and, with the fallback ratio, a width of about 29.3.
        final float backAspect = (Assets.buttonBackIdle != null
                ? ((float) Assets.buttonBackIdle.getWidth()) / Math.max(1, Assets.buttonBackIdle.getHeight())
                : (46f / 64f));
        final float backBtnW = backBtnH * backAspect;
        ImageButton.ImageButtonStyle backStyle = new ImageButton.ImageButtonStyle();
        // Assigns imageUp and keeps the same drawable, so the pressed state can reuse it when
        // there is no active image.
        TextureRegionDrawable upDraw = (TextureRegionDrawable) (backStyle.imageUp = new TextureRegionDrawable(
                new TextureRegion(Assets.buttonBackIdle)));
        if (Assets.buttonBackActive != null) {
            backStyle.imageDown = new TextureRegionDrawable(new TextureRegion(Assets.buttonBackActive));
        } else {
            backStyle.imageDown = upDraw;
        }
        ImageButton backBtn = new ImageButton(backStyle);
        backBtn.getImage().setScaling(Scaling.fit);
        backBtn.getImageCell().pad(0f).expand().fill();
        backBtn.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                Sfx.play(3);
                fadeOutAndRun(() -> game.setScreen(new VocationScreen(game, connector, worldSelector)));
            }
        });
        Label title = LabelUtil.createLabel(Assets.getText(lang, "id_new_game"),
                Color.WHITE, false, Align.center);
        if (compact) title.setFontScale(0.92f);
        // An invisible spacer the same size as the back button, so the title stays centered
        // between equal side cells.
        Actor rightSpacer = new Actor();
        rightSpacer.setTouchable(Touchable.disabled);
        header.add(backBtn).size(backBtnW, backBtnH).left().padLeft(-4f);
        header.add(title).expand().fill().center().minWidth(0);
        header.add(rightSpacer).size(backBtnW, backBtnH).right().padRight(-4f);
        panelTable.add(header).growX().height(headerH).row();
        Table form = new Table();
        form.top().left();
        form.defaults().pad(compact ? 6f : 8f).space(0f).growX();
        Table hero = new Table();
        hero.top().left();
        hero.defaults().pad(compact ? 4f : 6f).space(0f);
        Table inputs = createInputFields(lang, 1.0f, false);
        // The inputs are packed so their preferred height is known before the description's
        // maximum height is derived from it.
        inputs.pack();
        float inputsH = inputs.getPrefHeight();
        hero.add(inputs).expand().fill().left();
        // The icon is at least one full row tall. Example, not compact: fieldHeight 40 plus
        // padding 3 on each side gives 46.
        final float minIconH = Math.max(26f, fieldHeight + fieldPadding * 2f);
        final float heroPadTop = compact ? 4f : 6f;
        final float heroPadBottom = compact ? 4f : 6f;
        // Non-compact example: 46 + 6 + 6 + 6 = 64.
        float heroBlockH = minIconH + heroPadTop + heroPadBottom + (compact ? 4f : 6f);
        final float descMinH = compact ? Math.max(44f, fieldHeight * 1.20f) : 60f;
        // Not compact: four rows of 40 with padding 3 above and below come to about 184, so the
        // maximum is max(60, 184 − 64) = 120. Compact: max(44, 32 × 1.2 = 38.4) = 44, with the
        // minimum and maximum equal.
        final float descMaxH = compact ? descMinH : Math.max(descMinH, inputsH - heroBlockH);
        Table descPanel = createDescriptionPanel(lang, minIconH, descMaxH);
        float heroPct = compact ? 0.34f : 0.38f;
        // The icon-and-description column takes 38% of the hero row's width, or 34% in compact
        // mode. The inputs fill the rest.
        hero.add(descPanel).width(Value.percentWidth(heroPct, hero)).top().right();
        form.add(hero).expand().fill().row();
        ScrollPane formScroll = new ScrollPane(form);
        // The form scrolls vertically only, so a short window still reaches every field.
        configureScrollPane(formScroll);
        panelTable.add(formScroll).grow().row();
        float minH = compact ? 34f : 38f;
        float scale = compact ? 0.75f : 0.85f;
        // The start button height is the button patch's height scaled by 0.75 or 0.85, but at least
        // 34 or 38.
        float artStartH = Math.max(Assets.buttonDefaultIdle.getTotalHeight() * scale, minH);
        final String startTxt = Assets.getText(lang, "id_start_game");
        final TextButton startBtnArtWin = createStartButton(startTxt != null ? startTxt : "Start");
        if (compact) startBtnArtWin.getLabel().setFontScale(0.95f);
        startBtnArtWin.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                submitForm();
            }
        });
        Table ctaRow = new Table();
        ctaRow.top().left();
        ctaRow.defaults().pad(0f).space(0f).growX();
        // An empty cell that expands to push the start button to the right edge at the same
        // height.
        ctaRow.add().expandX().height(artStartH);
        float ctaW = compact ? 176f : 200f;
        ctaRow.add(startBtnArtWin).height(artStartH).width(ctaW).right();
        panelTable.add(ctaRow).growX().row();
        // Must run after createInputFields, because it attaches listeners to the field references
        // that call has just assigned.
        bindTextFieldListeners();
        return panelTable;
    }

    private Table buildMobileLayout() {
        final String lang = game.getSettings().getLanguage();
        // Mobile always uses large touch rows and leaves the compact flag as it is.
        fieldHeight = 90f;
        fieldPadding = 10f;
        Table panelTable = new Table();
        panelTable.top().left();
        addDismissOnClick(panelTable);
        Table header = new Table();
        if (Assets.headerPatch != null) {
            NinePatchDrawable headerBg = new NinePatchDrawable(Assets.headerPatch);
            header.setBackground(headerBg);
        }
        header.pad(0f);
        // The header's height comes from GameSettings.getPanelWidth(). The back button takes 80%
        // of that height, and its width follows the image aspect, with the same 46/64 fallback as
        // the desktop layout.
        float hh = GameSettings.getPanelWidth();
        float backBtnH = hh * 0.80f;
        float backAspect = (Assets.buttonBackIdle != null)
                ? ((float) Assets.buttonBackIdle.getWidth()) / Math.max(1, Assets.buttonBackIdle.getHeight())
                : (46f / 64f);
        float backBtnW = backBtnH * backAspect;
        ImageButton.ImageButtonStyle sty = new ImageButton.ImageButtonStyle();
        TextureRegionDrawable up = (TextureRegionDrawable) (sty.imageUp = new TextureRegionDrawable(new TextureRegion(Assets.buttonBackIdle)));
        if (Assets.buttonBackActive != null) {
            sty.imageDown = new TextureRegionDrawable(new TextureRegion(Assets.buttonBackActive));
        } else {
            sty.imageDown = up;
        }
        ImageButton backBtn = new ImageButton(sty);
        backBtn.getImage().setScaling(Scaling.fit);
        backBtn.getImageCell().pad(0f).expand().fill();
        backBtn.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                Sfx.play(3);
                fadeOutAndRun(() -> game.setScreen(new VocationScreen(game, connector, worldSelector)));
            }
        });
        Label title = LabelUtil.createLabel(Assets.getText(lang, "id_new_game"),
                Color.WHITE, false, Align.center);
        Actor rightSpacer = new Actor();
        rightSpacer.setTouchable(Touchable.disabled);
        header.add(backBtn).size(backBtnW, backBtnH).left().padLeft(15f);
        header.add(title).expand().fill().center().minWidth(0);
        header.add(rightSpacer).size(backBtnW, backBtnH).right().padRight(15f);
        panelTable.add(header).growX().height(hh).row();
        // This local shadows the field of the same name. The field is set by the caller from this
        // method's return value.
        Table contentTable = new Table();
        contentTable.top().left();
        contentTable.defaults().pad(10f).space(0f).growX();
        float heroSize = 120f;
        Table heroTable = createHeroIcon(heroSize);
        contentTable.add(heroTable).center().padBottom(5f).row();
        String nameKey = getHeroNameKey(heroClass, heroGender);
        Label nameLabel = LabelUtil.createLabel(Assets.getText(lang, nameKey),
                Color.WHITE, true, Align.center);
        Table descTable = new Table();
        // On mobile only the localized class name is shown, in a quest-log panel under the hero
        // icon.
        descTable.setBackground(new NinePatchDrawable(Assets.questLogPatch));
        descTable.add(nameLabel).growX().pad(15f);
        contentTable.add(descTable).growX().padBottom(20f).row();
        Table formTable = createInputFields(lang, 1.0f, true);
        contentTable.add(formTable).growX().row();
        ScrollPane scrollPane = new ScrollPane(contentTable);
        configureScrollPane(scrollPane);
        panelTable.add(scrollPane).grow().row();
        String startText = Assets.getText(lang, "id_start_game");
        TextButton startBtn = createStartButton(startText != null ? startText : "Start");
        startBtn.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                submitForm();
            }
        });
        Table footer = new Table();
        // The footer's single start button gets a fixed height of 110 and fills the width.
        footer.defaults().growX().height(110f);
        footer.add(startBtn).pad(10f);
        panelTable.add(footer).growX().padBottom(10f).row();
        bindTextFieldListeners();
        return panelTable;
    }

    /* ---------------- input fields ---------------- */

    public final Table createInputFields(String lang,
                                         float fontScale,
                                         boolean largePad) {

        String nameTxt = Assets.getText(lang, "id_name");
        String pwTxt = Assets.getText(lang, "id_password");
        String rePwTxt = Assets.getText(lang, "id_repeat_password");
        String worldTxt = Assets.getText(lang, "id_world");

        // The font is requested for the four joined labels. Its scale is then set to fontScale,
        // which every field style built here shares.
        BitmapFont base = Assets.getScaledFont(nameTxt + pwTxt + rePwTxt + worldTxt);
        base.getData().setScale(fontScale);

        // The cursor is 2 px wide and as tall as the cap height times fontScale, but at least 2. A
        // cap height of 20 at scale 1, for example, gives a 2×20 texture.
        Pixmap pm = new Pixmap(2, (int) Math.max(2, base.getCapHeight() * fontScale), Pixmap.Format.RGBA8888);
        pm.setColor(Color.WHITE);
        pm.fill();
        Texture cursorTex = new Texture(pm);
        pm.dispose();
        // Each generated texture is recorded, so rebuildLayout and dispose can free it; this call
        // adds two per layout.
        fieldTextures.add(cursorTex);
        TextureRegionDrawable cursor = new TextureRegionDrawable(new TextureRegion(cursorTex));

        // A 2×2 white texture at 28% alpha, stretched to draw the selection highlight.
        pm = new Pixmap(2, 2, Pixmap.Format.RGBA8888);
        pm.setColor(1f, 1f, 1f, 0.28f);
        pm.fill();
        Texture selTex = new Texture(pm);
        pm.dispose();
        fieldTextures.add(selTex);
        TextureRegionDrawable selection = new TextureRegionDrawable(new TextureRegion(selTex));

        TextField.TextFieldStyle defaultStyle = new TextField.TextFieldStyle(base, Color.WHITE, cursor, selection, null);
        defaultStyle.messageFontColor = new Color(1f, 1f, 1f, 0.5f);

        // It is built from the same font, color, cursor and selection as defaultStyle. On focus,
        // the visible change comes from the wrapper's active background.
        TextField.TextFieldStyle focusedStyle = new TextField.TextFieldStyle(base, Color.WHITE, cursor, selection, null);
        focusedStyle.messageFontColor = defaultStyle.messageFontColor;

        float wrapperPad = largePad ? 15f : 5f;

        // Name
        nameField = new TextField("", defaultStyle);
        nameField.setMessageText(nameTxt);
        nameField.setBlinkTime(0.5f);
        // The name is pre-filled from the settings' most recent file value, when one is present
        // and non-empty.
        String mostRecentFileName = game.getSettings().getMostRecentFile();
        if (mostRecentFileName != null && !mostRecentFileName.isEmpty()) {
            nameField.setText(mostRecentFileName);
        }
        nameField.setMaxLength(10);
        // The filter sees the text before the new character is added, so only letters are
        // accepted, up to 10 in all. At 9 letters a 10th is accepted; at 10 any further character
        // is rejected, and digits or spaces never pass.
        nameField.setTextFieldFilter((field, c) ->
                Character.isLetter(c) && field.getText().length() < 10);

        final Table nameWrapper = new Table();
        nameWrapper.setBackground(new NinePatchDrawable(Assets.textfieldUserTextIdle));
        nameWrapper.add(nameField).growX().pad(wrapperPad);
        bindFieldFocus(nameWrapper, nameField);

        nameField.addListener(new FocusListener() {
            @Override
            public void keyboardFocusChanged(FocusEvent event, Actor actor, boolean hasFocus) {
                // Swaps the style and switches the wrapper between its idle and active nine-patch
                // as focus comes and goes.
                nameField.setStyle(hasFocus ? focusedStyle : defaultStyle);
                nameWrapper.setBackground(new NinePatchDrawable(hasFocus ? Assets.textfieldUserTextActive : Assets.textfieldUserTextIdle));
            }
        });

        // Password
        passwordField = new TextField("", defaultStyle);
        passwordField.setPasswordMode(true);
        passwordField.setPasswordCharacter('*');
        passwordField.setMessageText(pwTxt);
        passwordField.setBlinkTime(0.5f);
        passwordField.setMaxLength(10);
        // Password characters are not restricted by kind, only by the 10-character limit. With
        // submitForm's minimum of 6, valid passwords are 6 to 10 characters long.
        passwordField.setTextFieldFilter((field, c) ->
                 field.getText().length() < 10);

        final Table passwordWrapper = new Table();
        passwordWrapper.setBackground(new NinePatchDrawable(Assets.textfieldUserTextIdle));
        passwordWrapper.add(passwordField).growX().pad(wrapperPad);
        bindFieldFocus(passwordWrapper, passwordField);

        passwordField.addListener(new FocusListener() {
            @Override
            public void keyboardFocusChanged(FocusEvent event, Actor actor, boolean hasFocus) {
                passwordField.setStyle(hasFocus ? focusedStyle : defaultStyle);
                passwordWrapper.setBackground(new NinePatchDrawable(hasFocus ? Assets.textfieldUserTextActive : Assets.textfieldUserTextIdle));
            }
        });

        // Repeat password
        repeatPasswordField = new TextField("", defaultStyle);
        repeatPasswordField.setPasswordMode(true);
        repeatPasswordField.setPasswordCharacter('*');
        repeatPasswordField.setMessageText(rePwTxt);
        repeatPasswordField.setBlinkTime(0.5f);
        repeatPasswordField.setMaxLength(10);
        repeatPasswordField.setTextFieldFilter((field, c) ->
                 field.getText().length() < 10);

        final Table repeatWrapper = new Table();
        repeatWrapper.setBackground(new NinePatchDrawable(Assets.textfieldUserTextIdle));
        repeatWrapper.add(repeatPasswordField).growX().pad(wrapperPad);
        bindFieldFocus(repeatWrapper, repeatPasswordField);

        repeatPasswordField.addListener(new FocusListener() {
            @Override
            public void keyboardFocusChanged(FocusEvent event, Actor actor, boolean hasFocus) {
                repeatPasswordField.setStyle(hasFocus ? focusedStyle : defaultStyle);
                repeatWrapper.setBackground(new NinePatchDrawable(hasFocus ? Assets.textfieldUserTextActive : Assets.textfieldUserTextIdle));
            }
        });

        worldField = new TextField("", defaultStyle);
        worldField.setMessageText(worldTxt);
        worldField.setBlinkTime(0.5f);
        worldField.setText(String.valueOf(200));
        worldField.setMaxLength(4);
        // This later setText replaces the earlier one, so the field starts with "1".
        worldField.setText("1");
        worldField.setDisabled(false);
        // Only digits pass the filter, up to 4 of them, so the value stays within 0–9999 and
        // parseInt cannot overflow. Only an empty field makes submitForm's parse fail.
        worldField.setTextFieldFilter((field, c) ->
                Character.isDigit(c) && field.getText().length() < 4);

        final Table worldWrapper = new Table();
        worldWrapper.setBackground(new NinePatchDrawable(Assets.textfieldUserTextIdle));
        worldWrapper.add(worldField).growX().pad(wrapperPad);
        bindFieldFocus(worldWrapper, worldField);

        worldField.addListener(new FocusListener() {
            @Override
            public void keyboardFocusChanged(FocusEvent event, Actor actor, boolean hasFocus) {
                worldField.setStyle(hasFocus ? focusedStyle : defaultStyle);
                worldWrapper.setBackground(new NinePatchDrawable(hasFocus ? Assets.textfieldUserTextActive : Assets.textfieldUserTextIdle));
            }
        });

        Table list = new Table();
        list.top().left();
        // Every row gets height fieldHeight and padding fieldPadding, so a row's total height is
        // fieldHeight + 2 × fieldPadding.
        list.defaults().growX().height(fieldHeight).pad(fieldPadding);
        list.add(nameWrapper).row();
        list.add(passwordWrapper).row();
        list.add(repeatWrapper).row();
        list.add(worldWrapper).row();
        return list;
    }

    /* ---------------- panel layout ---------------- */

    private void layoutPanel(boolean animateInIfFirst) {
        float vw = stage.getViewport().getWorldWidth();
        float vh = stage.getViewport().getWorldHeight();
        float uiScale = GameSettings.getUiScale();
        float panelW, panelH;
        // On mobile or narrow screens the panel takes 95% × 90% of the viewport, unscaled by
        // uiScale.
        if ((Assets.isMobilePlatform() && !GameSettings.isLargeScreen()) || narrowScreen) {
            panelW = vw * 0.95f;
            panelH = vh * 0.90f;
        } else {
            float maxW = 680f, maxH = 510f;
            // On desktop the size is capped at 680×510 and divided by uiScale, because the panel
            // is scaled up afterwards. Example: 1280×720 at uiScale 1.5 gives min(680, 810.67) =
            // 680 by min(510, 456) = 456, drawn at 1020×684.
            panelW = Math.min(maxW, vw * 0.95f / uiScale);
            panelH = Math.min(maxH, vh * 0.95f / uiScale);
        }
        // Rounding to whole units keeps the nine-patch edges on pixel boundaries.
        panelW = Math.round(panelW);
        panelH = Math.round(panelH);
        if (overlay != null) overlay.setBounds(0, 0, vw, vh);
        if (panel != null) {
            // Stops any running move, so a slide left over from an earlier layout does not keep
            // moving the panel after it is placed.
            panel.clearActions();
            panel.setSize(panelW, panelH);
            // A Group draws its scale only when transform is enabled, so setScale below has no
            // visible effect without this call.
            panel.setTransform(true);
            panel.setScale(uiScale);
            LabelUtil.applyScale(panel, uiScale);
            // Centers the scaled size. From the example above: x = round((1280 − 1020) / 2) = 130
            // and y = round((720 − 684) / 2) = 18.
            float x = Math.round((vw - panelW * uiScale) * 0.5f);
            float y = Math.round((vh - panelH * uiScale) * 0.5f);
            if (animateInIfFirst && !animatedIn) {
                // The first layout starts the panel just off the right edge at x = vw and slides
                // it to center over 0.3 s.
                panel.setPosition(vw, y);
                panel.addAction(Actions.moveTo(x, y, 0.30f, Interpolation.smooth));
                animatedIn = true;
            } else {
                panel.setPosition(x, y);
            }
        }
    }

    private TextButton createStartButton(String text) {
        TextButton.TextButtonStyle style = new TextButton.TextButtonStyle();
        style.font = Assets.getScaledFont(text != null ? text : "");
        // Hover reuses the idle patch. Pressed uses the active patch when present, otherwise the
        // idle one.
        if (Assets.buttonDefaultIdle != null) {
            NinePatchDrawable npUp = new NinePatchDrawable(Assets.buttonDefaultIdle);
            style.up = npUp;
            style.over = npUp;
        }
        if (Assets.buttonDefaultActive != null) {
            style.down = new NinePatchDrawable(Assets.buttonDefaultActive);
        } else if (Assets.buttonDefaultIdle != null) {
            style.down = new NinePatchDrawable(Assets.buttonDefaultIdle);
        }
        TextButton btn = new TextButton(text != null ? text : "", style);
        btn.getLabel().setAlignment(Align.center);
        btn.getLabel().setWrap(false);
        return btn;
    }

    /* ---------------- transitions ---------------- */

    private void fadeOutAndRun(final Runnable onDone) {
        // Before the panel exists there is nothing to animate, so the callback runs at once.
        if (panel == null) {
            if (onDone != null) onDone.run();
            return;
        }
        if (overlay != null) overlay.addAction(Actions.color(new Color(0, 0, 0, 0), 0.20f));
        float vw = stage.getViewport().getWorldWidth();
        float y = panel.getY();
        Sfx.play(2);
        // The overlay fades out over 0.2 s while the panel slides off to the right over 0.3 s. The
        // callback, usually a screen switch, runs only after the slide ends.
        panel.addAction(Actions.sequence(
                Actions.moveTo(vw, y, 0.30f, Interpolation.smooth),
                Actions.run(onDone)
        ));
    }

    private void rebuildLayout() {
        if (panel == null) return;
        // The old table is detached first and its fields' textures released. buildLayout then
        // creates new fields and reassigns nameField, the other field references and
        // descriptionTable.
        panel.setActor(null);
        for (Texture texture : fieldTextures) texture.dispose();
        fieldTextures.clear();
        contentTable = buildLayout();
        panel.setActor(contentTable);
        // The new content table needs the dismiss-on-tap listener too.
        addDismissOnClick(panel);
        // Re-sizes and re-centers without sliding again, since animatedIn is already set.
        layoutPanel(false);
    }

    /* ---------------- input binding ---------------- */

    private void bindTextFieldListeners() {
        // This listener is shared by all four fields and handles Enter and numpad Enter
        // while a field has focus; the stop keeps the stage's own Enter from submitting again.
        InputListener rawEnter = new InputListener() {
            @Override
            public boolean keyDown(InputEvent event, int keycode) {
                if (keycode == Input.Keys.ENTER || keycode == Input.Keys.NUMPAD_ENTER) {
                    event.stop();
                    stage.setKeyboardFocus(null);
                    Gdx.input.setOnscreenKeyboardVisible(false);
                    submitForm();
                    return true;
                }
                return false;
            }
        };
        // Covers Enter arriving as a typed '\r' or '\n' character, in addition to the keyDown path
        // above.
        TextField.TextFieldListener tfListener = (TextField field, char c) -> {
            if (c == '\r' || c == '\n') {
                stage.setKeyboardFocus(null);
                Gdx.input.setOnscreenKeyboardVisible(false);
                submitForm();
            }
        };
        // Each field is checked for null before its listeners are attached.
        if (nameField != null) {
            nameField.addListener(rawEnter);
            nameField.setTextFieldListener(tfListener);
        }
        if (passwordField != null) {
            passwordField.addListener(rawEnter);
            passwordField.setTextFieldListener(tfListener);
        }
        if (repeatPasswordField != null) {
            repeatPasswordField.addListener(rawEnter);
            repeatPasswordField.setTextFieldListener(tfListener);
        }
        if (worldField != null) {
            worldField.addListener(rawEnter);
            worldField.setTextFieldListener(tfListener);
        }
    }

    /* ---------------- Screen plumbing ---------------- */

    @Override
    public Stage getStage() {
        return stage;
    }

    @Override
    public void onShow() {
        super.onShow();
        // Repeats the constructor's setInputProcessor(stage) call each time the screen is shown.
        Gdx.input.setInputProcessor(stage);
    }

    @Override
    public void resize(int width, int height) {
        // The true argument centers the camera, so world (0, 0) stays at the bottom-left and the
        // centering math in layoutPanel holds.
        stage.getViewport().update(width, height, true);
        final boolean wasNarrow = narrowScreen;
        updateNarrowMode();
        // The table is rebuilt only when the narrow flag flips, because only then does buildLayout
        // choose a different layout. layoutPanel runs on every resize to re-size and re-center.
        if (wasNarrow != narrowScreen) rebuildLayout();
        layoutPanel(false);
        // On wide screens compact is recomputed and fitDescription is queued as an action, so it
        // runs during the next stage.act rather than inside resize. Compact passes max(44,
        // fieldHeight × 1.2), and otherwise the table's current height.
        if (!narrowScreen) {
            compact = isSmallScreen();
            if (descriptionTable != null)
                descriptionTable.addAction(Actions.run(() ->
                        fitDescription(compact ? Math.max(44f, fieldHeight * 1.20f) : descriptionTable.getHeight())
                ));
        }
    }

    @Override
    public void hide() {
        // The native editor a field opened closes with the screen.
        if (game.textInputHost != null) game.textInputHost.hideEditor();
    }

    @Override
    public void dispose() {
        // Releases the stage and batch created in the constructor, and the fields' textures.
        stage.dispose();
        batch.dispose();
        for (Texture texture : fieldTextures) texture.dispose();
    }

    @Override
    public void render(float delta) {
        // clear the color buffer
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        // The backdrop is drawn with the stage camera's matrix, so it fills the same world-size
        // area as the UI.
        batch.setProjectionMatrix(stage.getCamera().combined);
        batch.begin();
        LabelUtil.drawBackground(batch,
                Assets.menuScreenBackdrop,
                stage.getViewport().getWorldWidth(),
                stage.getViewport().getWorldHeight());
        batch.end();
        // The stage acts and draws after the backdrop batch ends, so the overlay and panel appear
        // on top of it.
        stage.act(delta);
        stage.draw();
    }

    /* ---------------- data + helpers ---------------- */

    public final Table createHeroIcon(float size) {
        // The mobile layout's hero icon: the image is fitted into a size × size frame over the
        // vocation background.
        TextureRegion region = getHeroIconRegion();
        Image heroImage = new Image(new TextureRegionDrawable(region));
        heroImage.setScaling(Scaling.fit);
        Table holder = new Table();
        NinePatchDrawable npBg = new NinePatchDrawable(Assets.vocationBackgroundIdle);
        holder.setBackground(npBg);
        Container<Image> frame = new Container<>(heroImage);
        frame.fill();
        frame.prefSize(size, size);
        holder.add(frame).size(size, size).center();
        return holder;
    }

    public final Table createDescriptionPanel(String lang, float iconSize, float descMaxH) {
        TextureRegion region = getHeroIconRegion();
        Image heroImage = new Image(new TextureRegionDrawable(region));
        heroImage.setScaling(Scaling.fit);
        Table iconHolder = new Table();
        NinePatchDrawable npBg = new NinePatchDrawable(Assets.vocationBackgroundIdle);
        iconHolder.setBackground(npBg);
        iconHolder.defaults().pad(0f).space(0f);
        Container<Image> box = new Container<>(heroImage);
        box.fill();
        // Minimum, preferred and maximum sizes are all pinned to iconSize, so the image can
        // neither grow nor shrink the column.
        box.minSize(iconSize, iconSize).prefSize(iconSize, iconSize).maxSize(iconSize, iconSize);
        iconHolder.add(box).size(iconSize, iconSize).center().row();
        String key = getHeroNameKey(heroClass, heroGender);
        descriptionLabel = LabelUtil.createLabel(Assets.getText(lang, key),
                Color.WHITE, true, Align.center);
        descriptionLabel.setEllipsis(false);
        if (compact) descriptionLabel.setFontScale(0.95f);
        descriptionTable = new Table();
        descriptionTable.setBackground(new NinePatchDrawable(Assets.questLogPatch));
        descriptionTable.defaults().pad(compact ? 8f : 10f).space(0f).growX();
        descriptionTable.add(descriptionLabel).growX().row();
        // Fitting is queued as an action, so it runs on a later stage.act once the table is on the
        // stage, not while it is being constructed.
        descriptionTable.addAction(Actions.run(() -> fitDescription(descMaxH)));
        Table rightCol = new Table();
        rightCol.top().left();
        rightCol.defaults().pad(compact ? 4f : 6f).space(0f).growX();
        rightCol.add(iconHolder).left().row();
        rightCol.add(descriptionTable).growX().row();
        return rightCol;
    }

    public final void fitDescription(float maxHeight) {
        if (descriptionLabel == null || descriptionTable == null) return;
        final float pad = compact ? 16f : 20f;
        // The usable width is the table width minus its two side pads (10 each, or 8 in compact
        // mode), but at least 10. A table 200 wide that is not compact gives 180.
        float targetW = Math.max(10f, descriptionTable.getWidth() - pad);
        // Compact mode always uses a single line with ellipsis at scale 0.92 and pins the table's
        // height to maxHeight.
        if (compact) {
            descriptionLabel.setWrap(false);
            descriptionLabel.setEllipsis(true);
            descriptionLabel.setFontScale(0.92f);
            descriptionLabel.setWidth(targetW);
            descriptionLabel.invalidateHierarchy();
            descriptionLabel.layout();
            descriptionTable.setHeight(maxHeight);
            return;
        }
        descriptionLabel.setWrap(true);
        descriptionLabel.setEllipsis(false);
        descriptionLabel.setFontScale(1.0f);
        descriptionLabel.setWidth(targetW);
        descriptionLabel.invalidateHierarchy();
        descriptionLabel.layout();
        float prefH = descriptionLabel.getPrefHeight();
        float s = 1.0f;
        final float minS = 0.85f;
        // The wrapped text shrinks in 0.05 steps from scale 1.0 until it fits within maxHeight or
        // the scale reaches the 0.85 floor. Every step re-lays out the label at the target width
        // before measuring again.
        while (prefH > maxHeight && s > minS) {
            s -= 0.05f;
            descriptionLabel.setFontScale(s);
            descriptionLabel.setWidth(targetW);
            descriptionLabel.invalidateHierarchy();
            descriptionLabel.layout();
            prefH = descriptionLabel.getPrefHeight();
        }
        // If the text is still too tall at the floor, it switches to one ellipsized line and pins
        // the table height. Otherwise the hierarchy is invalidated so the parent re-lays out
        // around the new wrapped height.
        if (prefH > maxHeight) {
            descriptionLabel.setWrap(false);
            descriptionLabel.setEllipsis(true);
            descriptionLabel.setFontScale(Math.max(minS, s));
            descriptionLabel.setWidth(targetW);
            descriptionLabel.invalidateHierarchy();
            descriptionLabel.layout();
            descriptionTable.setHeight(maxHeight);
        } else {
            descriptionTable.invalidateHierarchy();
        }
    }

    public final TextureRegion getHeroIconRegion() {
        // Class 1 uses frames 1 and 2, and classes 2 and 3 both use frames 3 and 4, with gender 1
        // taking the first of each pair. Any other class gets a new region over the add-character
        // texture.
        if (heroClass == 1) {
            return (heroGender == 1) ? Assets.spriteFrame1 : Assets.spriteFrame2;
        } else if (heroClass == 2) {
            return (heroGender == 1) ? Assets.spriteFrame3 : Assets.spriteFrame4;
        } else if (heroClass == 3) {
            return (heroGender == 1) ? Assets.spriteFrame3 : Assets.spriteFrame4;
        }
        return new TextureRegion(Assets.characterAddTexture);
    }

    public final String getHeroNameKey(int heroClass, int heroGender) {
        // Any gender other than 1 maps to the female key, and an unknown class returns the warrior
        // male key.
        boolean male = (heroGender == 1);
        switch (heroClass) {
            case 1: return male ? "id_warrior_male" : "id_warrior_female";
            case 2: return male ? "id_wizard_male" : "id_wizard_female";
            case 3: return male ? "id_hunter_male" : "id_hunter_female";
        }
        return "id_warrior_male";
    }

    public final boolean isSmallScreen() {
        // This is the threshold for compact sizing: a world width below 620.
        return stage.getViewport().getWorldWidth() < 620f;
    }

    public final void submitForm() {
        Sfx.play(3);
        String lang = game.getSettings().getLanguage();
        // The checks run in order, and the first failure shows a popup and stops. The name is
        // trimmed first, so "  Ab  " becomes "Ab" and fails the three-character minimum.
        final String name = nameField.getText().trim();
        final String pass = passwordField.getText();
        final String pass2 = repeatPasswordField.getText();
        if (name.isEmpty()) {
            PopupMessage.show(stage, Assets.getText(lang, "id_name_empty"));
            return;
        }
        if (name.length() < 3) {
            PopupMessage.show(stage, Assets.getText(lang, "id_name_not_available"));
            return;
        }
        // Lengths of 5 or fewer are rejected. With the field's 10-character cap, accepted
        // passwords are 6 to 10 characters.
        if (pass.length() <= 5) {
            PopupMessage.show(stage, "Password must be at least 6 characters long.");
            return;
        }
        if (!pass.equals(pass2)) {
            PopupMessage.show(stage, Assets.getText(lang, "id_password_not_equal"));
            return;
        }
        int world;
        try {
            // An empty world field throws NumberFormatException here, which is caught and shown as
            // an invalid world.
            world = Integer.parseInt(worldField.getText().trim());
        } catch (Exception ex) {
            PopupMessage.show(stage, Assets.getText(lang, "id_invalid_world"));
            return;
        }
        // pass2 equals pass at this point, since the comparison above passed.
        String enc = LabelUtil.encodePassword(pass2);
        String encodedName = LabelUtil.encodeName(name);
        GameSettings S = game.getSettings();
        // The encoded name goes to setStatusText, the encoded password to setErrorText and the
        // world number to setRetryCount, before any connection starts.
        S.setStatusText(encodedName);
        S.setErrorText(enc);
        S.setRetryCount(world);
        // This flag is set before the connection is attempted, and cleared if the request fails.
        entheraRegistrationSubmitted = true;
        // A world equal to the settings' getMaxPlayers value connects directly to the alternate
        // host and port; any other world is sent through the login client.
        if (world != S.getMaxPlayers()) {
            try {
                worldSelector.sendConnectGameServer(world);
            } catch (IOException e) {
                // On a send failure the stack trace is printed, the submitted flag is cleared and
                // a connection-failed popup is shown, leaving the screen open to retry.
                e.printStackTrace();
                entheraRegistrationSubmitted = false;
                PopupMessage.show(stage, Assets.getText(lang, "id_connection_to_login_server_failed"));
            }
        } else {
            connector.connect(S.getServerHostAlt(), S.getServerPortAlt());
        }
    }

    public void setNameText(String name) {
        // Does nothing until a layout has created the name field.
        if (nameField != null) nameField.setText(name);
    }

    /**
     * Set to true by submitForm before a connection is requested, and cleared only when
     * sendConnectGameServer throws.
     */
    public boolean entheraRegistrationSubmitted;

    public final void configureScrollPane(ScrollPane sp) {
        // Scroll bars stay visible, and horizontal scrolling is off while vertical scrolling is
        // forced on. Flick and smooth scrolling are on, and overscroll is off, so the content
        // stops at its edges.
        sp.setFadeScrollBars(false);
        sp.setScrollingDisabled(true, false);
        sp.setForceScroll(false, true);
        sp.setOverscroll(false, false);
        sp.setFlickScroll(true);
        sp.setSmoothScrolling(true);
        sp.setTouchable(Touchable.enabled);
    }
}
