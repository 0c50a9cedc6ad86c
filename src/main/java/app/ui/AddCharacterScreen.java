/*
 * Shows a modal panel for creating a character. The panel holds a letters-only name field and a
 * digits-only world field over a fading dark backdrop, with a back button and a save button. The
 * constructor works out the orientation flag, builds the backdrop, and picks the compact or full
 * layout through buildContent. It then wraps that layout in a nine-patch container and slides it
 * in. Every submit path (save button, Enter on the stage or a field, a typed newline, the mobile
 * input dialog) ends in confirm. confirm validates the input, rejects duplicates, saves the store
 * and opens GameScreen. Escape, Back and the back button slide the panel out before MenuScreen is
 * set.
 */
package app.ui;

import app.Game;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.FocusListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.badlogic.gdx.utils.viewport.Viewport;

/**
 * AddCharacterScreen：添加角色界面
 *
 * - 输入：移动平台禁用 TextField 自身输入，只负责展示，输入由点击弹输入框
 */
public class AddCharacterScreen extends BaseScreen implements StageOwner {

    /**
     * Game used for settings, language, characterStore, textInputHost and every screen switch made
     * here.
     */
    public final Game app;
    /**
     * Used only in render, to draw the menu backdrop image underneath the stage; disposed with the
     * screen.
     */
    public final SpriteBatch batch;
    /**
     * ScreenViewport, so world units match screen pixels; the stage is installed as input
     * processor in the constructor and again in resume.
     */
    public final Stage stage;

    /**
     * Not read by this screen except to be passed on to GameScreen in confirm.
     */
    public final GameConnection session;
    public final LoginClient profile;

    /**
     * The current layout table, the panel's only child; rebuildContent replaces it when the
     * orientation flag flips.
     */
    public Table content;
    public Container<Table> panel;
    /**
     * Full-viewport dimming actor kept behind the panel; layoutPanel resizes it and hideThen fades
     * it out.
     */
    public Actor backdrop;

    /**
     * Reassigned by every layout build, so confirm and the listeners always read the fields of the
     * current layout.
     */
    public TextField nameField;
    public TextField worldField;

    /** The fields' caret and selection textures, released when the content is rebuilt and at dispose. */
    public final Array<Texture> fieldTextures = new Array<>();

    /**
     * Set by the first animated layoutPanel call so the slide-in plays only once for this screen.
     */
    public boolean entered = false;
    /**
     * True when the viewport's world height exceeds its width. It forces the compact layout.
     */
    public boolean wide = false;

    /**
     * Order matters: updateWide must run before buildContent because the layout choice reads wide,
     * and panel must exist before layoutPanel can size and place it.
     */
    public AddCharacterScreen(final Game game,
                              final GameConnection session,
                              final LoginClient loginClient) {
        this.app = game;
        this.batch = new SpriteBatch();
        this.session = session;
        this.profile = loginClient;

        stage = new Stage(new ScreenViewport());
        Gdx.input.setInputProcessor(stage);

        // Computes wide from the viewport size before any layout is built.
        updateWide();
        setupBackdrop();

        content = buildContent();

        // fill() makes the content table stretch to the container's size, which layoutPanel then
        // sets.
        panel = new Container<>(content);
        panel.setBackground(new NinePatchDrawable(Assets.mainMenuPatch));
        panel.fill();

        // Taps on the panel that land outside a field or its wrapper drop keyboard focus.
        addDismissOnOutsideClick(panel);

        stage.addActor(panel);
        // true requests the one-time slide in from the right edge.
        layoutPanel(true);

        Sfx.play(1);

        // ESC / Back：回菜单
        stage.addListener(new InputListener() {
            @Override
            public boolean keyDown(InputEvent event, int keycode) {
                // Escape or Back slides the panel out, then switches to the menu; returning true
                // marks the key as handled.
                if (keycode == Input.Keys.ESCAPE || keycode == Input.Keys.BACK) {
                    Sfx.play(3);
                    // The MenuScreen is created only once the slide-out action has finished.
                    hideThen(() -> game.setScreen(new MenuScreen(game)));
                    return true;
                }

                // ✅ 回车/数字键盘回车：提交
                if (keycode == Input.Keys.ENTER || keycode == Input.Keys.NUMPAD_ENTER) {
                    // Focus is dropped and the on-screen keyboard hidden before confirm, as on the
                    // other submit paths.
                    stage.setKeyboardFocus(null);
                    Gdx.input.setOnscreenKeyboardVisible(false);
                    confirm();
                    return true;
                }

                // Other keys are left unhandled so they reach other listeners.
                return false;
            }
        });
    }

    @Override
    public Stage getStage() {
        return stage;
    }

    @Override
    public void resume() {
        super.resume();
        // Puts this stage back as the input processor so key and touch input reach it after the
        // app resumes.
        Gdx.input.setInputProcessor(stage);
    }

    // ---------------------- backdrop ----------------------

    public final void setupBackdrop() {
        backdrop = new Actor();
        // The target tint is 55% black; alpha is zeroed below so the color action fades it in from
        // transparent over 0.15 s.
        backdrop.setColor(0f, 0f, 0f, 0.55f);

        final float w = stage.getViewport().getWorldWidth();
        final float h = stage.getViewport().getWorldHeight();
        // Covers the whole viewport; layoutPanel resets these bounds on each layout.
        backdrop.setBounds(0, 0, w, h);
        // Touchable, so taps outside the panel hit the backdrop and its focus-dropping listener
        // rather than nothing.
        backdrop.setTouchable(Touchable.enabled);

        // ✅ 点击空白关闭键盘
        backdrop.addListener(new ClickListener() {
            // A tap on the backdrop drops keyboard focus and hides the on-screen keyboard.
            @Override public void clicked(InputEvent event, float x, float y) {
                stage.setKeyboardFocus(null);
                Gdx.input.setOnscreenKeyboardVisible(false);
            }
        });

        // fade in
        backdrop.getColor().a = 0f;
        backdrop.addAction(Actions.color(new Color(0f,0f,0f,0.55f), 0.15f));

        stage.addActor(backdrop);
        // Sent to the back so it draws beneath the panel no matter when the panel is added.
        backdrop.toBack();
    }

    // ---------------------- input UX (mobile textfield click => dialog) ----------------------

    public final void wrapInput(Table wrapper, TextField input) {
        // The touchable wrapper carries the name INPUT_WRAPPER, which addDismissOnOutsideClick
        // looks for so that taps inside a field's frame keep focus.
        wrapper.setTouchable(Touchable.enabled);
        wrapper.setName("INPUT_WRAPPER");

        // Only Android and iOS count as mobile here; every other application type takes the
        // desktop branch.
        final boolean isMobile =
                Gdx.app.getType() == Application.ApplicationType.Android ||
                        Gdx.app.getType() == Application.ApplicationType.iOS;

        if (isMobile) {
            // 禁用字段自身输入，点击弹输入框
            input.setTouchable(Touchable.disabled);

            wrapper.addListener(new ClickListener() {
                @Override public void clicked(InputEvent event, float x, float y) {
                    TextInputOpener.openTextInput(app, stage, input, () -> confirm());
                }
            });
        } else {
            wrapper.addListener(new ClickListener() {
                @Override public void clicked(InputEvent event, float x, float y) {
                    // On desktop, a tap anywhere in the wrapper focuses the field and asks for the
                    // keyboard. When the tap hit the wrapper's padding rather than the field, the
                    // caret moves to the end of the text. A tap on the field itself keeps the
                    // field's own caret placement.
                    stage.setKeyboardFocus(input);
                    Gdx.input.setOnscreenKeyboardVisible(true);
                    if (event.getTarget() != input) {
                        input.setCursorPosition(input.getText().length());
                    }
                }
            });
        }
    }

    // ---------------------- content ----------------------

    public final Table buildContent() {
        // Compact when on a mobile platform without a large screen, or when wide is set. For
        // example, an 800×600 desktop viewport gets the full layout, and a 600×800 one gets the
        // compact layout.
        final boolean isMobilePlatform = Assets.isMobilePlatform();
        return (isMobilePlatform && !GameSettings.isLargeScreen()) || wide
                ? buildCompactLayout()
                : buildFullLayout();
    }

    public final Table buildFullLayout() {
        final String lang =app.getSettings().getLanguage();
        final Table root = new Table();
        root.top().left();
        // The root table also drops focus on taps outside the fields.
        addDismissOnOutsideClick(root);

        // header
        final Table header = new Table();
        if (Assets.headerPatch != null) {
            header.setBackground(new NinePatchDrawable(Assets.headerPatch));
        }
        header.pad(0);

        // Header height is headerPatch's height but never below 32. Without the patch it is 32.
        final float headerH = (Assets.headerPatch != null)
                ? Math.max(Assets.headerPatch.getTotalHeight(), 32f)
                : 32f;
        // The back button is 2% taller than the header, so a 32 header gives 32.64.
        final float backH = headerH * 1.02f;

        // Width is backH times the idle image's width/height, the divisor held at 1 or more so it
        // cannot divide by zero. Without the image the 46:64 ratio applies, so backH 32.64 gives
        // about 23.5.
        final float backW = (Assets.buttonBackIdle != null)
                ? (backH * (Assets.buttonBackIdle.getWidth() / Math.max(1f, Assets.buttonBackIdle.getHeight())))
                : (backH * (46f / 64f));

        final ImageButton.ImageButtonStyle imgStyle = new ImageButton.ImageButtonStyle();
        imgStyle.imageUp = new TextureRegionDrawable(new TextureRegion(Assets.buttonBackIdle));
        if (Assets.buttonBackActive != null) {
            imgStyle.imageDown = new TextureRegionDrawable(new TextureRegion(Assets.buttonBackActive));
        } else {
            // Without an active image, the pressed state shows the idle image.
            imgStyle.imageDown = (TextureRegionDrawable) imgStyle.imageUp;
        }

        final ImageButton backBtn = new ImageButton(imgStyle);
        // Scaling.fit keeps the back image's aspect ratio inside its cell.
        backBtn.getImage().setScaling(Scaling.fit);
        backBtn.getImageCell().pad(0).expand().fill();
        backBtn.addListener(new ChangeListener() {
            @Override public void changed(ChangeEvent event, Actor actor) {
                Sfx.play(3);
                hideThen(() -> app.setScreen(new MenuScreen(app)));
            }
        });

        final String title = Assets.getText(lang, "id_add_character_header");
        final Label headerTitle = LabelUtil.createLabel(title, Color.WHITE, false, Align.center);

        // An invisible actor the same size as the back button sits on the right, so the title
        // between them stays centred in the header.
        final Actor rightPlaceholder = new Actor();
        rightPlaceholder.setTouchable(Touchable.disabled);

        // The negative padding pulls the back button 4 units past the header's left edge; the
        // placeholder mirrors this on the right.
        header.add(backBtn).size(backW, backH).left().padLeft(-4f);
        // minWidth(0) lets the title cell shrink instead of pushing the side cells out.
        header.add(headerTitle).expand().fill().center().minWidth(0f);
        header.add(rightPlaceholder).size(backW, backH).right().padRight(-4f);

        root.add(header).growX().height(headerH).row();

        // form
        final Table form = new Table();
        form.top().left();
        form.defaults().pad(8f).space(0f).growX();

        final String lblName = Assets.getText(lang, "id_name");
        final String lblWorld = Assets.getText(lang, "id_world");

        final BitmapFont uiFont = Assets.getScaledFont(lblName + lblWorld);
        // Scale is forced to 1.0 before the caret is made, because createCaretDrawable multiplies
        // the cap height by the font's scaleY.
        uiFont.getData().setScale(1.0f);

        // Both helpers create textures and record them in fieldTextures, so every layout build
        // adds two textures, which rebuildContent and dispose release.
        final TextureRegionDrawable caret = createCaretDrawable(uiFont);
        final TextureRegionDrawable selection = createSelectionDrawable();

        // The base and focus styles carry the same font, colors, caret and selection. The focus
        // listeners swap between them together with the wrapper's idle and active patches. The
        // background drawable is null, so the wrapper table's nine-patch shows through.
        final TextField.TextFieldStyle baseStyle =
                new TextField.TextFieldStyle(uiFont, Color.WHITE, caret, selection, null);
        baseStyle.messageFontColor = new Color(1f, 1f, 1f, 0.5f);

        final TextField.TextFieldStyle focusStyle =
                new TextField.TextFieldStyle(uiFont, Color.WHITE, caret, selection, null);
        focusStyle.messageFontColor = baseStyle.messageFontColor;

        // Name
        nameField = new TextField("", baseStyle);
        nameField.setMessageText(lblName);
        // The filter accepts only Character.isLetter characters while the text is shorter than 10.
        // Digits, spaces and punctuation are refused, and an eleventh letter is refused as well.
        nameField.setMaxLength(10);
        nameField.setTextFieldFilter((tf, c) -> Character.isLetter(c) && tf.getText().length() < 10);
        nameField.setBlinkTime(0.5f);

        final Table nameWrap = new Table();
        nameWrap.setBackground(new NinePatchDrawable(Assets.textfieldUserTextIdle));
        nameWrap.add(nameField).expandX().fillX();

        wrapInput(nameWrap, nameField);
        nameField.addListener(new FocusListener() {
            @Override
            public void keyboardFocusChanged(FocusEvent event, Actor actor, boolean focused) {
                // A new NinePatchDrawable is built for the wrapper on every focus gain or loss.
                nameField.setStyle(focused ? focusStyle : baseStyle);
                nameWrap.setBackground(new NinePatchDrawable(focused ? Assets.textfieldUserTextActive : Assets.textfieldUserTextIdle));
            }
        });

        // World
        worldField = new TextField("", baseStyle);
        worldField.setMessageText(lblWorld);
        // The world field allows up to 4 digits and starts at "1". Clearing it leaves an empty
        // string, which confirm reports as an invalid world.
        worldField.setMaxLength(4);
        worldField.setText("1");
        worldField.setDisabled(false);
        worldField.setTextFieldFilter((tf, c) -> Character.isDigit(c) && tf.getText().length() < 4);
        worldField.setBlinkTime(0.5f);

        final Table worldWrap = new Table();
        worldWrap.setBackground(new NinePatchDrawable(Assets.textfieldUserTextIdle));
        worldWrap.add(worldField).expandX().fillX();

        wrapInput(worldWrap, worldField);
        worldField.addListener(new FocusListener() {
            @Override
            public void keyboardFocusChanged(FocusEvent event, Actor actor, boolean focused) {
                worldField.setStyle(focused ? focusStyle : baseStyle);
                worldWrap.setBackground(new NinePatchDrawable(focused ? Assets.textfieldUserTextActive : Assets.textfieldUserTextIdle));
            }
        });

        form.add(nameWrap).row();
        form.add(worldWrap).row();

        // footer
        final float btnH = Math.max(Assets.buttonGreenIdle.getTotalHeight() * 0.85f, 38f);
        final String saveText = Assets.getText(lang, "id_save");
        final TextButton saveBtn = createButton(saveText == null ? "Save" : saveText);
        saveBtn.addListener(new ChangeListener() {
            @Override public void changed(ChangeEvent event, Actor actor) { confirm(); }
        });

        final Table footer = new Table();
        footer.top().left();
        footer.defaults().pad(0).space(0f).growX();
        // An empty cell that expands horizontally pushes the 160-wide save button to the footer's
        // right edge.
        footer.add().expandX().height(btnH);
        footer.add(saveBtn).height(btnH).width(160f).right();

        root.add(form).grow().row();
        root.add(footer).growX().row();

        // Must run after both fields are assigned, because it attaches its listeners to nameField
        // and worldField.
        bindInputListeners();
        return root;
    }

    public final Table buildCompactLayout() {
        final String lang = app.getSettings().getLanguage();
        final Table root = new Table();
        root.top().left();
        addDismissOnOutsideClick(root);

        // header
        final Table header = new Table();
        if (Assets.headerPatch != null) {
            header.setBackground(new NinePatchDrawable(Assets.headerPatch));
        }
        header.pad(0);

        // The compact header height is taken from GameSettings.getPanelWidth(), and the back
        // button is 80% of that.
        final float headerH = GameSettings.getPanelWidth();
        final float backH = headerH * 0.80f;
        final float backW = (Assets.buttonBackIdle != null)
                ? (backH * (Assets.buttonBackIdle.getWidth() / Math.max(1f, Assets.buttonBackIdle.getHeight())))
                : (backH * (46f / 64f));

        final ImageButton.ImageButtonStyle imgStyle = new ImageButton.ImageButtonStyle();
        imgStyle.imageUp = new TextureRegionDrawable(new TextureRegion(Assets.buttonBackIdle));
        if (Assets.buttonBackActive != null) {
            imgStyle.imageDown = new TextureRegionDrawable(new TextureRegion(Assets.buttonBackActive));
        } else {
            imgStyle.imageDown = (TextureRegionDrawable) imgStyle.imageUp;
        }

        final ImageButton backBtn = new ImageButton(imgStyle);
        backBtn.getImage().setScaling(Scaling.fit);
        backBtn.getImageCell().pad(0).expand().fill();
        backBtn.addListener(new ChangeListener() {
            @Override public void changed(ChangeEvent event, Actor actor) {
                Sfx.play(3);
                hideThen(() -> app.setScreen(new MenuScreen(app)));
            }
        });

        final String title = Assets.getText(lang, "id_add_character_header");
        final Label headerTitle = LabelUtil.createLabel(title, Color.WHITE, false, Align.center);

        final Actor ph = new Actor();
        ph.setTouchable(Touchable.disabled);

        // In the compact layout, the back button and placeholder sit 15 units in from the header
        // edges instead of overhanging them.
        header.add(backBtn).size(backW, backH).left().padLeft(15f);
        header.add(headerTitle).expand().fill().center().minWidth(0f);
        header.add(ph).size(backW, backH).right().padRight(15f);

        root.add(header).growX().height(headerH).row();

        // form
        final Table form = new Table();
        form.top().left();
        // Compact form cells get 10 padding and 15 spacing, and each field row below is fixed at
        // 90 high.
        form.defaults().pad(10f).space(15f).growX();

        final String lblName = Assets.getText(lang, "id_name");
        final String lblWorld = Assets.getText(lang, "id_world");

        final BitmapFont uiFont = Assets.getScaledFont(lblName + lblWorld);
        final TextureRegionDrawable caret = createCaretDrawable(uiFont);
        final TextureRegionDrawable selection = createSelectionDrawable();

        final TextField.TextFieldStyle baseStyle =
                new TextField.TextFieldStyle(uiFont, Color.WHITE, caret, selection, null);
        baseStyle.messageFontColor = new Color(1f, 1f, 1f, 0.5f);

        final TextField.TextFieldStyle focusStyle =
                new TextField.TextFieldStyle(uiFont, Color.WHITE, caret, selection, null);
        focusStyle.messageFontColor = baseStyle.messageFontColor;

        // Name
        nameField = new TextField("", baseStyle);
        nameField.setMessageText(lblName);
        nameField.setMaxLength(10);
        nameField.setTextFieldFilter((tf, c) -> Character.isLetter(c) && tf.getText().length() < 10);
        nameField.setBlinkTime(0.5f);

        final Table nameWrap = new Table();
        nameWrap.setBackground(new NinePatchDrawable(Assets.textfieldUserTextIdle));
        // The field sits 15 units inside its wrapper's frame.
        nameWrap.add(nameField).expandX().fillX().pad(15f);

        wrapInput(nameWrap, nameField);
        nameField.addListener(new FocusListener() {
            @Override
            public void keyboardFocusChanged(FocusEvent event, Actor actor, boolean focused) {
                nameField.setStyle(focused ? focusStyle : baseStyle);
                nameWrap.setBackground(new NinePatchDrawable(focused ? Assets.textfieldUserTextActive : Assets.textfieldUserTextIdle));
            }
        });

        // World
        worldField = new TextField("", baseStyle);
        worldField.setMessageText(lblWorld);
        worldField.setMaxLength(4);
        worldField.setText("1");
        worldField.setDisabled(false);
        worldField.setTextFieldFilter((tf, c) -> Character.isDigit(c) && tf.getText().length() < 4);
        worldField.setBlinkTime(0.5f);

        final Table worldWrap = new Table();
        worldWrap.setBackground(new NinePatchDrawable(Assets.textfieldUserTextIdle));
        worldWrap.add(worldField).expandX().fillX().pad(15f);

        wrapInput(worldWrap, worldField);
        worldField.addListener(new FocusListener() {
            @Override
            public void keyboardFocusChanged(FocusEvent event, Actor actor, boolean focused) {
                worldField.setStyle(focused ? focusStyle : baseStyle);
                worldWrap.setBackground(new NinePatchDrawable(focused ? Assets.textfieldUserTextActive : Assets.textfieldUserTextIdle));
            }
        });

        form.add(nameWrap).height(90f).row();
        form.add(worldWrap).height(90f).row();

        root.add(form).grow().row();

        // footer
        final String saveText = Assets.getText(lang, "id_save");
        final TextButton saveBtn = createButton(saveText == null ? "Save" : saveText);
        saveBtn.addListener(new ChangeListener() {
            @Override public void changed(ChangeEvent event, Actor actor) { confirm(); }
        });

        final Table footer = new Table();
        // The footer row is 110 high, and the save button spans its width less 10 padding on each
        // side.
        footer.defaults().growX().height(110f);
        footer.add(saveBtn).pad(10f);
        root.add(footer).growX().padBottom(10f).row();

        bindInputListeners();
        return root;
    }

    public final void updateWide() {
        // Reads the viewport's current world size, so this must run after the viewport has been
        // updated, as it is in resize.
        final float w = stage.getViewport().getWorldWidth();
        final float h = stage.getViewport().getWorldHeight();
        // wide is set only when h is strictly greater than w. Equal values leave it false.
        wide = h > w;
    }

    // ---------------------- logic ----------------------

    public final void confirm() {
        final String lang = app.getSettings().getLanguage();
        // The name is trimmed; an empty result stops here with the empty-name popup.
        final String name = nameField.getText().trim();

        if (name.isEmpty()) {
            PopupMessage.show(stage, Assets.getText(lang, "id_name_empty"));
            return;
        }

        final int world;
        try {
            // Parses the trimmed world text. An empty string throws and shows the invalid-world
            // popup, and "0012" gives 12.
            world = Integer.parseInt(worldField.getText().trim());
        } catch (NumberFormatException ignored) {
            PopupMessage.show(stage, Assets.getText(lang, "id_invalid_world"));
            return;
        }

        // Duplicates are matched on the trimmed, un-normalised name, ignoring case, within the
        // same world. "alice" is refused when "Alice" already exists in world 1, but allowed in
        // world 2.
        for (CharacterStore.CharacterRecord c : app.characterStore.getCharacters()) {
            if (c.name.equalsIgnoreCase(name) && c.world == world) {
                PopupMessage.show(stage, Assets.getText(lang, "id_character_already_exist"));
                return;
            }
        }

        // The normalised name is the one stored in the record and passed to GameScreen.
        final String normalizedName = LabelUtil.normalizeName(name);
        final CharacterStore.CharacterRecord newChar =
                new CharacterStore.CharacterRecord("1.6", normalizedName, "", world, 1, "0", "none", "none", "never");

        app.characterStore.add(newChar);
        // The store is saved after the add, so the written data includes the new record before the
        // screen changes.
        CharacterStore.save(app.characterStore);

        Sfx.play(3);
        // Unlike the back paths, a successful confirm switches screens at once, with no slide-out.
        app.setScreen(new GameScreen(app, normalizedName, world, session, profile));
    }

    @Override
    public void resize(final int width, final int height) {
        // centerCamera true keeps world coordinates starting at the bottom-left corner after the
        // resize.
        stage.getViewport().update(width, height, true);
        final boolean prev = wide;
        updateWide();
        // The content is rebuilt only when the orientation flag flips. The rebuilt fields start
        // over as an empty name and world "1", so typed text is not carried over.
        if (prev != wide) rebuildContent();
        // Called with false so a resize never replays the slide-in; it also cancels any running
        // panel action.
        layoutPanel(false);
    }

    @Override
    public void hide() {
        // The native editor a field opened closes with the screen.
        if (app.textInputHost != null) app.textInputHost.hideEditor();
    }

    @Override
    public void dispose() {
        stage.dispose();
        batch.dispose();
        // Releases the caret and selection textures of the last layout built.
        for (Texture texture : fieldTextures) texture.dispose();
    }

    // ---------------------- helpers ----------------------

    public final void layoutPanel(boolean animate) {
        final Viewport vp = stage.getViewport();
        final float w = vp.getWorldWidth();
        final float h = vp.getWorldHeight();

        // The panel is sized in unscaled units and then drawn at this scale.
        final float uiScale = GameSettings.getUiScale();

        float basePanelW;
        float basePanelH;

        // The compact case takes 95% × 90% of the viewport. Otherwise the panel takes 95% of each
        // dimension divided by uiScale, capped at 680 × 510. For example, w = 1000 and uiScale =
        // 1.25 give 950 / 1.25 = 760, which is capped to 680.
        if ((Assets.isMobilePlatform() && !GameSettings.isLargeScreen()) || wide) {
            basePanelW = w * 0.95f;
            basePanelH = h * 0.90f;
        } else {
            final float maxW = 680f;
            final float maxH = 510f;
            basePanelW = Math.min(maxW, (w * 0.95f) / uiScale);
            basePanelH = Math.min(maxH, (h * 0.95f) / uiScale);
        }

        // Sizes are rounded to whole units.
        basePanelW = Math.round(basePanelW);
        basePanelH = Math.round(basePanelH);

        if (backdrop != null) backdrop.setBounds(0, 0, w, h);

        if (panel != null) {
            // Clearing actions first means a layout during the slide snaps the panel to its new
            // place instead of finishing the old move.
            panel.clearActions();
            panel.setSize(basePanelW, basePanelH);
            // Transform has to be on for setScale to affect how the container and its children are
            // drawn.
            panel.setTransform(true);
            panel.setScale(uiScale);
            LabelUtil.applyScale(panel, uiScale);

            // Centred using the scaled size. With w = 1000, width 680 and scale 1.25, the drawn
            // width is 850, so x = 75.
            final float finalX = Math.round((w - basePanelW * uiScale) * 0.5f);
            final float finalY = Math.round((h - basePanelH * uiScale) * 0.5f);

            // The slide-in starts at x = w and happens once per screen. Every later layout
            // places the panel directly.
            if (animate && !entered) {
                panel.setPosition(w, finalY);
                panel.addAction(Actions.moveTo(finalX, finalY, 0.30f, Interpolation.smooth));
                entered = true;
            } else {
                panel.setPosition(finalX, finalY);
            }
        }
    }

    public final TextureRegionDrawable createCaretDrawable(BitmapFont font) {
        // The caret is 2 pixels wide and as tall as the font's scaled cap height; any height below
        // 10 becomes 14. For example, a cap height of 8 gives a 14-pixel caret.
        float capH = font.getCapHeight() * font.getScaleY();
        if (capH < 10f) capH = 14f;

        Pixmap pm = new Pixmap(2, (int) capH, Pixmap.Format.RGBA8888);
        pm.setColor(Color.WHITE);
        pm.fill();

        Texture tex = new Texture(pm);
        // The pixmap can be disposed once uploaded to the texture; the texture itself stays alive
        // until fieldTextures is released.
        pm.dispose();
        fieldTextures.add(tex);
        return new TextureRegionDrawable(new TextureRegion(tex));
    }

    @Override
    public void render(final float delta) {
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        // The batch uses the stage camera, so the backdrop image is drawn in the same world units,
        // and it is drawn before the stage so the UI sits on top.
        batch.setProjectionMatrix(stage.getCamera().combined);
        batch.begin();

        LabelUtil.drawBackground(batch, Assets.menuScreenBackdrop,
                stage.getViewport().getWorldWidth(),
                stage.getViewport().getWorldHeight());

        batch.end();

        // act advances the fade and slide actions before the stage is drawn.
        stage.act(delta);
        stage.draw();
    }

    public final TextButton createButton(final String content) {
        final TextButton.TextButtonStyle styleBtn = new TextButton.TextButtonStyle();
        // A null label becomes the empty string, both for choosing the font and for the button
        // text.
        final String text = (content != null) ? content : "";
        styleBtn.font = Assets.getScaledFont(text);

        if (Assets.buttonDefaultIdle != null) {
            styleBtn.up = new NinePatchDrawable(Assets.buttonDefaultIdle);
            // Hover shows the idle patch.
            styleBtn.over = styleBtn.up;
        }

        // Pressed uses the active patch, falls back to the idle patch, and stays unset when
        // neither exists.
        if (Assets.buttonDefaultActive != null) {
            styleBtn.down = new NinePatchDrawable(Assets.buttonDefaultActive);
        } else if (Assets.buttonDefaultIdle != null) {
            styleBtn.down = new NinePatchDrawable(Assets.buttonDefaultIdle);
        }

        final TextButton btn = new TextButton(content == null ? "" : content, styleBtn);
        btn.getLabel().setAlignment(Align.center);
        btn.getLabel().setWrap(false);
        return btn;
    }

    public final TextureRegionDrawable createSelectionDrawable() {
        // A 2×2 translucent blue texture, stretched by the field to cover selected text.
        Pixmap pm = new Pixmap(2, 2, Pixmap.Format.RGBA8888);
        pm.setColor(0.25f, 0.55f, 1.0f, 0.45f);
        pm.fill();
        Texture tex = new Texture(pm);
        pm.dispose();
        fieldTextures.add(tex);
        return new TextureRegionDrawable(new TextureRegion(tex));
    }

    public final void hideThen(Runnable action) {
        // With no panel there is nothing to animate, so the action runs immediately.
        if (panel == null) {
            if (action != null) action.run();
            return;
        }

        if (backdrop != null) {
            backdrop.addAction(Actions.color(new Color(0f, 0f, 0f, 0f), 0.20f));
        }

        final float targetX = stage.getViewport().getWorldWidth();
        // Only x changes in the slide-out; y stays where the panel currently is.
        final float currentY = panel.getY();

        Sfx.play(2);
        // The action runs only after the 0.30 s slide to x = targetX, which keeps the panel's current
        // y. Alongside it, the backdrop fades to transparent over 0.20 s.
        panel.addAction(
                Actions.sequence(
                        Actions.moveTo(targetX, currentY, 0.30f, Interpolation.smooth),
                        Actions.run(action)
                )
        );
    }

    // ---------------------- dynamic rebuild ----------------------

    public final void rebuildContent() {
        // Nothing to rebuild before the panel exists.
        if (panel == null) return;

        // The old content is detached, and its fields' textures released, before the new one is
        // built and set.
        panel.setActor(null);
        for (Texture texture : fieldTextures) texture.dispose();
        fieldTextures.clear();
        content = buildContent();
        panel.setActor(content);

        addDismissOnOutsideClick(panel);
        // Places the new content without replaying the slide-in.
        layoutPanel(false);
    }

    // ---------------------- key bindings / dismiss ----------------------

    public final void bindInputListeners() {
        // One listener instance is shared by both fields. ENTER and numpad ENTER drop focus and
        // submit; the stop keeps the stage's own ENTER from submitting again.
        final InputListener submitListener = new InputListener() {
            @Override
            public boolean keyDown(InputEvent event, int keycode) {
                if (keycode == Input.Keys.ENTER || keycode == Input.Keys.NUMPAD_ENTER) {
                    // Stopping the event keeps it from reaching the stage's own Enter handler.
                    event.stop();
                    stage.setKeyboardFocus(null);
                    Gdx.input.setOnscreenKeyboardVisible(false);
                    confirm();
                    return true;
                }
                return false;
            }
        };

        // Every character a field reports is forwarded to onNewlineTyped, which reacts only to
        // line breaks.
        final TextField.TextFieldListener charListener =
                (tf, c) -> onNewlineTyped(tf, c);

        if (nameField != null) {
            nameField.addListener(submitListener);
            // setTextFieldListener holds a single listener, so this replaces any earlier one on
            // the field.
            nameField.setTextFieldListener(charListener);
        }
        if (worldField != null) {
            worldField.addListener(submitListener);
            worldField.setTextFieldListener(charListener);
        }
    }

    // 输入回车/换行字符时提交
    public final void onNewlineTyped(TextField tf, char c) {
        // Only '\n' and '\r' submit; every other character is ignored here.
        if (c == '\n' || c == '\r') {
            stage.setKeyboardFocus(null);
            Gdx.input.setOnscreenKeyboardVisible(false);
            confirm();
        }
    }

    public final void addDismissOnOutsideClick(Actor root) {
        // Made touchable so the click listener receives taps on empty areas of this actor.
        root.setTouchable(Touchable.enabled);

        root.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Walks from the tapped actor up through its parents. Reaching a TextField or an
                // INPUT_WRAPPER ends the handler and keeps focus. A tap on the header title climbs
                // to the root without a match, so focus is cleared and the keyboard hidden.
                Actor actor = event.getTarget();

                while (actor != null) {
                    if (actor instanceof TextField) return;
                    if ("INPUT_WRAPPER".equals(actor.getName())) return;
                    actor = actor.getParent();
                }

                stage.setKeyboardFocus(null);
                Gdx.input.setOnscreenKeyboardVisible(false);
            }
        });
    }
}
