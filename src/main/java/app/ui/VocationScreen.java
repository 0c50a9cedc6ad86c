/*
 * Shows a vocation picker: a sliding panel over a dimmed backdrop, holding a horizontally
 * scrolling row of character cards, a description card for the current pick and an OK button. The
 * constructor fills the vocation list, builds one of two layouts and slides the panel in from the
 * right. A resize rebuilds the content only when the portrait flag flips. Back, Escape and the
 * header button slide the panel out and return to MenuScreen. Enter and OK go through startGame,
 * which writes the pick into GameSettings, logs in through the LoginClient and, only on success,
 * hands both connections to RegistrationScreen.
 */
package app.ui;

import app.Game;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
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
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.viewport.ScreenViewport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class VocationScreen extends BaseScreen implements StageOwner {

    /**
     * Used for settings lookups and screen switches; the screen never owns it.
     */
    public final Game game;

    /**
     * Passed through unchanged to RegistrationScreen in enterGame.
     */
    public final GameConnection navigator;

    /**
     * Opened in startGame and handed on to RegistrationScreen once login requests are sent;
     * disconnected here only when one of those requests fails.
     */
    public final LoginClient network;

    /**
     * Draws only the full-screen background image before the stage, using the stage camera.
     */
    public final SpriteBatch renderer;

    public final Stage stage;

    /**
     * The order of entries fixes each card's index and so what selectedIndex refers to; entry 0 is
     * preselected and its description is shown first.
     */
    public final List<VocationEntry> vocations;

    /**
     * Rebuilt by every buildCarousel call so the card listeners only restyle the cards now on
     * screen.
     */
    public final List<ImageButton> vocationButtons;

    public Table content;

    /**
     * Wraps content and carries the nine-patch frame; layoutPanel and fadeOut move and scale it as
     * a whole.
     */
    public Container<Table> panel;

    public Actor backdrop;

    /**
     * Replaced on every layout build; card listeners write into whichever label is current.
     */
    public Label descriptionLabel;

    /**
     * Stays -1 until buildCarousel preselects card 0; startGame refuses any value outside the
     * list.
     */
    public int selectedIndex;

    /**
     * Keeps the slide-in animation to the first layoutPanel call; later layouts snap into place.
     */
    public boolean entered;

    /**
     * True when the world is taller than it is wide; together with the compact-mobile check it
     * selects buildWideContent and the near-full-screen panel size.
     */
    public boolean wide;

    public VocationScreen(Game game, GameConnection navigator, LoginClient network) {
        this.entered = false;
        this.wide = false;
        this.vocations = new ArrayList<>();
        this.vocationButtons = new ArrayList<>();
        this.selectedIndex = -1;
        this.game = game;
        this.navigator = navigator;
        this.network = network;

        // The stage has to exist before updateWideFlag, which reads its viewport size.
        renderer = new SpriteBatch();
        stage = new Stage(new ScreenViewport());
        Gdx.input.setInputProcessor(stage);

        // populateVocations must run before buildContent, which reads the description key of entry
        // 0.
        updateWideFlag();
        populateVocations();
        initBackdrop();

        content = buildContent();

        // The panel's padding equals the nine-patch's own padding, so the content sits inside the
        // drawn border.
        panel = new Container<>(content);
        panel.setBackground(new NinePatchDrawable(Assets.mainMenuPatch));
        panel.fill();
        panel.pad(
            Assets.mainMenuPatch.getPadTop(),
            Assets.mainMenuPatch.getPadLeft(),
            Assets.mainMenuPatch.getPadBottom(),
            Assets.mainMenuPatch.getPadRight()
        );
        stage.addActor(panel);

        // panel is set by now, so this first layout starts the slide-in from the right edge.
        layoutPanel(true);
        Sfx.play(1);

        stage.addListener(new InputListener() {
            public boolean keyDown(InputEvent event, int keycode) {
                // Escape and the Android back key leave the screen the same way the header back
                // button does.
                if (keycode == Input.Keys.ESCAPE || keycode == Input.Keys.BACK) {
                    Sfx.play(3);
                    fadeOut(() -> launchGame(game));
                    return true;
                }
                if (keycode != Input.Keys.ENTER && keycode != Input.Keys.NUMPAD_ENTER) {
                    return false;
                }
                // Drops keyboard focus and hides the on-screen keyboard before a possible
                // connection attempt or screen change.
                stage.setKeyboardFocus(null);
                Gdx.input.setOnscreenKeyboardVisible(false);
                startGame();
                return true;
            }

            private void launchGame(Game g) {
                g.setScreen(new MenuScreen(g));
            }
        });
    }

    /**
     * Dims the menu background with a translucent black actor that fades in from alpha 0 to 0.55
     * over 0.15 seconds.
     */
    private void initBackdrop() {
        backdrop = new Actor();
        backdrop.setColor(0f, 0f, 0f, 0.55f);
        var viewport = stage.getViewport();
        backdrop.setBounds(0f, 0f, viewport.getWorldWidth(), viewport.getWorldHeight());
        // Touches pass through to the panel instead of being swallowed by the full-screen
        // backdrop.
        backdrop.setTouchable(Touchable.disabled);
        backdrop.getColor().a = 0f;
        backdrop.addAction(Actions.color(new Color(0f, 0f, 0f, 0.55f), 0.15f));
        stage.addActor(backdrop);
        // Sent behind every other actor so it never covers the panel.
        backdrop.toBack();
    }

    /**
     * The "wide" builder serves phones without a large screen and any portrait viewport; every
     * other case gets the compact desktop layout.
     */
    private Table buildContent() {
        return (Assets.isMobilePlatform() && !GameSettings.isLargeScreen()) || wide
            ? buildWideContent()
            : buildNarrowContent();
    }

    /**
     * Desktop layout: a header with a back button and centred title, a scrolling body with a
     * carousel scaled 1.1 and the description card, and a footer with a right-aligned OK button.
     */
    private Table buildNarrowContent() {
        String language = game.getSettings().getLanguage();

        Table layout = new Table();
        layout.top().left();

        Table header = new Table();
        if (Assets.headerPatch != null) {
            header.setBackground(new NinePatchDrawable(Assets.headerPatch));
        }
        header.pad(0f);

        // The header is at least 32 high. The back button is 2% taller than the header, and its
        // width keeps the idle texture's aspect, falling back to 0.71875. For a 40-high header
        // that gives a 40.8 x 29.3 button.
        float headerHeight = Assets.headerPatch != null
            ? Math.max(Assets.headerPatch.getTotalHeight(), 32f)
            : 32f;
        float buttonHeight = headerHeight * 1.02f;
        float buttonAspect = Assets.buttonBackIdle != null
            ? Assets.buttonBackIdle.getWidth() / Math.max(1f, Assets.buttonBackIdle.getHeight())
            : 0.71875f;
        float buttonWidth = buttonHeight * buttonAspect;

        ImageButton.ImageButtonStyle buttonStyle = new ImageButton.ImageButtonStyle();
        TextureRegionDrawable buttonUp = new TextureRegionDrawable(new TextureRegion(Assets.buttonBackIdle));
        buttonStyle.imageUp = buttonUp;
        // With no pressed texture, the pressed state reuses the idle image.
        if (Assets.buttonBackActive != null) {
            buttonStyle.imageDown = new TextureRegionDrawable(new TextureRegion(Assets.buttonBackActive));
        } else {
            buttonStyle.imageDown = buttonUp;
        }

        ImageButton backButton = new ImageButton(buttonStyle);
        backButton.getImage().setScaling(Scaling.fit);
        backButton.getImageCell().pad(0f).expand().fill();
        backButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                Sfx.play(3);
                fadeOut(() -> openMenuScreen());
            }

            private void openMenuScreen() {
                game.setScreen(new MenuScreen(game));
            }
        });

        Label title = LabelUtil.createLabel(
            Assets.getText(language, "id_new_game_vocation"),
            Color.WHITE,
            false,
            Align.center
        );

        // An invisible spacer the size of the back button keeps the title centred between equal
        // side cells.
        Actor rightSpacer = new Actor();
        rightSpacer.setTouchable(Touchable.disabled);

        // The negative side padding moves both side cells 4 units outward, past the header's
        // edges.
        header.add(backButton).size(buttonWidth, buttonHeight).left().padLeft(-4f);
        header.add(title).expand().fill().center().minWidth(0f);
        header.add(rightSpacer).size(buttonWidth, buttonHeight).right().padRight(-4f);
        layout.add(header).growX().height(headerHeight).row();

        Table carouselContent = new Table();
        carouselContent.top().left();
        carouselContent.defaults().pad(8f).space(0f).growX();

        Table carousel = buildCarousel(language, 1.1f, 6f);
        // 309.6 is the card height at scale 1.1 (236 x 1.1 = 259.6) plus 50 for the name label and
        // padding.
        carouselContent.add(carousel).growX().height(309.6f).padBottom(2f).row();

        // Starts with entry 0's description, matching the card buildCarousel preselects.
        descriptionLabel = LabelUtil.createLabel(
            Assets.getText(language, vocations.get(0).descriptionKey),
            Color.WHITE,
            true,
            Align.left
        );
        Table descriptionCard = new Table();
        descriptionCard.setBackground(new NinePatchDrawable(Assets.questLogPatch));
        descriptionCard.add(descriptionLabel).growX().pad(10f).minHeight(72f);
        carouselContent.add(descriptionCard).growX().padTop(2f).row();

        ScrollPane carouselScroll = new ScrollPane(carouselContent);
        configureScrollPane(carouselScroll);
        layout.add(carouselScroll).grow().row();

        // Footer buttons are at least 38 high, or 85% of the body font's line height when that is
        // larger.
        float buttonHeightFooter = Math.max(Assets.uiFont.getLineHeight() * 0.85f, 38f);
        String okLabel = Assets.getText(language, "id_ok");
        // Falls back to a literal caption when the text table has no entry.
        if (okLabel == null) okLabel = "OK";
        Actor okButton = createTextButton(okLabel);
        okButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                startGame();
            }
        });

        Table footer = new Table();
        footer.top().left();
        footer.defaults().pad(0f).space(0f).growX();
        // An empty cell that expands horizontally pushes the 160-wide OK button to the right edge.
        footer.add().expandX().height(buttonHeightFooter);
        footer.add(okButton).height(buttonHeightFooter).width(160f).right();
        layout.add(footer).growX().row();

        return layout;
    }

    /**
     * Portrait and compact-mobile layout: the same parts as the desktop version, with the header
     * sized from the panel width setting, larger padding, icons scaled with the screen height and
     * a full-width 110-high OK button.
     */
    private Table buildWideContent() {
        String language = game.getSettings().getLanguage();

        Table layout = new Table();
        layout.top().left();

        Table header = new Table();
        if (Assets.headerPatch != null) {
            header.setBackground(new NinePatchDrawable(Assets.headerPatch));
        }
        header.pad(0f);

        // The header height comes from GameSettings.getPanelWidth(); the back button is 80% of it,
        // keeping the texture's aspect.
        float headerHeight = GameSettings.getPanelWidth();
        float buttonHeight = headerHeight * 0.8f;
        float buttonAspect = Assets.buttonBackIdle != null
            ? Assets.buttonBackIdle.getWidth() / Math.max(1f, Assets.buttonBackIdle.getHeight())
            : 0.71875f;
        float buttonWidth = buttonHeight * buttonAspect;

        ImageButton.ImageButtonStyle buttonStyle = new ImageButton.ImageButtonStyle();
        TextureRegionDrawable buttonUp = new TextureRegionDrawable(new TextureRegion(Assets.buttonBackIdle));
        buttonStyle.imageUp = buttonUp;
        if (Assets.buttonBackActive != null) {
            buttonStyle.imageDown = new TextureRegionDrawable(new TextureRegion(Assets.buttonBackActive));
        } else {
            buttonStyle.imageDown = buttonUp;
        }

        ImageButton backButton = new ImageButton(buttonStyle);
        backButton.getImage().setScaling(Scaling.fit);
        backButton.getImageCell().pad(0f).expand().fill();
        backButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                Sfx.play(3);
                fadeOut(() -> openMenuScreen());
            }

            private void openMenuScreen() {
                game.setScreen(new MenuScreen(game));
            }
        });

        Label title = LabelUtil.createLabel(
            Assets.getText(language, "id_new_game_vocation"),
            Color.WHITE,
            false,
            Align.center
        );

        Actor rightSpacer = new Actor();
        rightSpacer.setTouchable(Touchable.disabled);

        // Unlike the desktop layout, the side cells are inset 15 units from the header edges.
        header.add(backButton).size(buttonWidth, buttonHeight).left().padLeft(15f);
        header.add(title).expand().fill().center().minWidth(0f);
        header.add(rightSpacer).size(buttonWidth, buttonHeight).right().padRight(15f);
        layout.add(header).growX().height(headerHeight).row();

        Table carouselContent = new Table();
        carouselContent.top().left();
        carouselContent.defaults().pad(10f).space(4f).growX();

        // Scales the icons with the world height, kept between 1.65 and 2.6. At 1600, 1600
        // * 0.26 / 236 ≈ 1.76, which gives a carousel height of 416 + 70 = 486.
        float iconScale = MathUtils.clamp(
            stage.getViewport().getWorldHeight() * 0.26f / 236f,
            1.65f,
            2.6f
        );
        Table carousel = buildCarousel(language, iconScale, 16f);
        carouselContent.add(carousel).growX().height(iconScale * 236f + 70f).padBottom(2f).row();

        // Rebuilding always resets the label to entry 0's text, as buildCarousel also reselects
        // card 0.
        descriptionLabel = LabelUtil.createLabel(
            Assets.getText(language, vocations.get(0).descriptionKey),
            Color.WHITE,
            true,
            Align.left
        );
        Table descriptionCard = new Table();
        descriptionCard.setBackground(new NinePatchDrawable(Assets.questLogPatch));
        descriptionCard.add(descriptionLabel).growX().pad(15f).minHeight(100f);
        carouselContent.add(descriptionCard).growX().padTop(2f).row();

        ScrollPane carouselScroll = new ScrollPane(carouselContent);
        configureScrollPane(carouselScroll);
        layout.add(carouselScroll).grow().row();

        String okLabel = Assets.getText(language, "id_ok");
        if (okLabel == null) okLabel = "OK";
        Actor okButton = createTextButton(okLabel);
        okButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                startGame();
            }
        });

        Table footer = new Table();
        // Every footer cell fills the width at 110 high, so the lone OK button spans the footer
        // minus its 10 padding.
        footer.defaults().growX().height(110f);
        footer.add(okButton).pad(10f);
        layout.add(footer).growX().padBottom(10f).row();

        return layout;
    }

    private void updateWideFlag() {
        float width = stage.getViewport().getWorldWidth();
        // Set when the viewport's world height exceeds its world width.
        wide = stage.getViewport().getWorldHeight() > width;
    }

    /**
     * Sizes the panel, scales it by the UI scale and centres it; with animate set it slides the
     * panel in once from the right.
     */
    private void layoutPanel(boolean animate) {
        var viewport = stage.getViewport();
        float width = viewport.getWorldWidth();
        float height = viewport.getWorldHeight();
        float scale = GameSettings.getUiScale();

        float targetWidth;
        float targetHeight;
        // Compact mobile and portrait views take 95% x 90% of the world. Otherwise the unscaled
        // size is capped at 680 x 510 and divided by the scale, so the scaled panel still fits in
        // 95% of the world.
        if ((Assets.isMobilePlatform() && !GameSettings.isLargeScreen()) || wide) {
            targetWidth = width * 0.95f;
            targetHeight = height * 0.9f;
        } else {
            targetWidth = Math.min(680f, width * 0.95f / scale);
            targetHeight = Math.min(510f, height * 0.95f / scale);
        }

        // Rounding to whole units keeps the nine-patch edges on pixel boundaries.
        float panelWidth = Math.round(targetWidth);
        float panelHeight = Math.round(targetHeight);

        if (backdrop != null) {
            backdrop.setBounds(0f, 0f, width, height);
        }

        if (panel != null) {
            // Cancels a slide still in progress so a resize cannot leave the panel moving to an
            // old target.
            panel.clearActions();
            panel.setSize(panelWidth, panelHeight);
            // Transform must be on for setScale to affect how the container and its children are
            // drawn.
            panel.setTransform(true);
            panel.setScale(scale);
            LabelUtil.applyScale(panel, scale);

            // Centring uses the scaled size. For a 1280 x 720 world at scale 1.5, the panel is 680
            // x 456 (720 x 0.95 / 1.5 = 456), drawn 1020 x 684, placed at (130, 18).
            float finalX = Math.round((width - panelWidth * scale) * 0.5f);
            float finalY = Math.round((height - panelHeight * scale) * 0.5f);

            if (animate && !entered) {
                // The panel starts just past the right edge at its final height and eases left in
                // 0.3 seconds.
                panel.setPosition(width, finalY);
                panel.addAction(Actions.moveTo(finalX, finalY, 0.3f, Interpolation.smooth));
                entered = true;
            } else {
                panel.setPosition(finalX, finalY);
            }
        }
    }

    /**
     * Builds a nine-patch text button whose font is chosen from the caption text. Hover looks like
     * the idle state, and pressed falls back to idle when no active patch exists.
     */
    private TextButton createTextButton(String caption) {
        TextButton.TextButtonStyle buttonStyle = new TextButton.TextButtonStyle();
        // A null caption is treated as empty for both the font lookup and the label.
        buttonStyle.font = Assets.getScaledFont(caption != null ? caption : "");

        if (Assets.buttonDefaultIdle != null) {
            buttonStyle.up = new NinePatchDrawable(Assets.buttonDefaultIdle);
            buttonStyle.over = buttonStyle.up;
        }

        if (Assets.buttonDefaultActive != null) {
            buttonStyle.down = new NinePatchDrawable(Assets.buttonDefaultActive);
        } else if (Assets.buttonDefaultIdle != null) {
            buttonStyle.down = new NinePatchDrawable(Assets.buttonDefaultIdle);
        }

        TextButton button = new TextButton(caption == null ? "" : caption, buttonStyle);
        button.getLabel().setAlignment(Align.center);
        button.getLabel().setWrap(false);
        return button;
    }

    /**
     * Leaving animation: fades the backdrop to transparent in 0.2 seconds while the panel eases
     * off to the right edge in 0.3 seconds, then runs the callback. With no panel the callback
     * runs at once.
     */
    private void fadeOut(Runnable onFinished) {
        if (panel == null) {
            if (onFinished != null) {
                onFinished.run();
            }
            return;
        }

        if (backdrop != null) {
            backdrop.addAction(Actions.color(new Color(0f, 0f, 0f, 0f), 0.2f));
        }

        float offScreenX = stage.getViewport().getWorldWidth();
        float currentY = panel.getY();
        // The sound plays when the exit starts, not when the callback runs.
        Sfx.play(2);
        panel.addAction(Actions.sequence(
            Actions.moveTo(offScreenX, currentY, 0.3f, Interpolation.smooth),
            Actions.run(onFinished)
        ));
    }

    /**
     * Replaces the panel's content with a freshly built layout for the current flag. This rebuilds
     * the card buttons and description label and resets the selection to the first card; the panel
     * then snaps into place without sliding.
     */
    private void rebuildContent() {
        if (panel == null) {
            return;
        }
        panel.setActor(null);
        content = buildContent();
        panel.setActor(content);
        layoutPanel(false);
    }

    /**
     * Body scroll panes scroll only vertically, always show their vertical bar, do not stretch
     * past their ends and still accept flicks.
     */
    private void configureScrollPane(ScrollPane scrollPane) {
        scrollPane.setFadeScrollBars(false);
        scrollPane.setScrollingDisabled(true, false);
        scrollPane.setForceScroll(false, true);
        scrollPane.setOverscroll(false, false);
        scrollPane.setFlickScroll(true);
        scrollPane.setSmoothScrolling(true);
        scrollPane.setTouchable(Touchable.enabled);
    }

    @Override
    public Stage getStage() {
        return stage;
    }

    @Override
    public void resume() {
        super.resume();
        // Gdx.input holds one processor for the whole application, so the stage is registered
        // again when the app resumes.
        Gdx.input.setInputProcessor(stage);
    }

    /**
     * Builds the card row: one button per vocation with its name below, a horizontal scroll pane
     * and two arrow hints. It clears and refills vocationButtons and preselects card 0, setting
     * selectedIndex to 0 whenever the list is non-empty.
     */
    public final Table buildCarousel(String language, float scale, float horizontalPadding) {
        vocationButtons.clear();

        float baseIconWidth = 118f;
        float baseIconHeight = 236f;
        // All card sizes follow the scale: at 1.1 a card is 129.8 x 259.6 with 6.49 padding on
        // each side.
        float cardPadding = baseIconWidth * scale * 0.05f;
        float buttonWidth = baseIconWidth * scale;
        float buttonHeight = baseIconHeight * scale;

        // The two backgrounds are shared by every card; selection swaps which one each card's own
        // style points at.
        final NinePatchDrawable idleBg = new NinePatchDrawable(Assets.vocationBackgroundIdle);
        final NinePatchDrawable activeBg = new NinePatchDrawable(Assets.vocationBackgroundActive);

        Table itemsTable = new Table();
        itemsTable.top().left();
        itemsTable.defaults().top().padLeft(cardPadding).padRight(cardPadding);

        for (int i = 0; i < vocations.size(); i++) {
            final int index = i;
            VocationEntry vocation = vocations.get(i);

            // Each card gets its own style object, so changing one card's up and down drawables
            // leaves the others alone.
            ImageButton.ImageButtonStyle cardStyle = new ImageButton.ImageButtonStyle();
            cardStyle.up = idleBg;
            cardStyle.down = idleBg;

            cardStyle.imageUp = new TextureRegionDrawable(vocation.image);
            cardStyle.imageDown = cardStyle.imageUp;

            final ImageButton card = new ImageButton(cardStyle);
            card.getImage().setScaling(Scaling.fit);
            card.pad(0f);
            // horizontalPadding is applied on all sides of the portrait inside the card
            // background.
            card.getImageCell().pad(horizontalPadding);
            vocationButtons.add(card);

            Label nameLabel = LabelUtil.createLabel(
                Assets.getText(language, vocation.nameKey),
                Color.WHITE,
                false,
                Align.center
            );

            Table cardBody = new Table();
            cardBody.top();
            cardBody.add(card).size(buttonWidth, buttonHeight).row();
            cardBody.add(nameLabel).growX().padTop(cardPadding).row();

            card.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    // Resets every card to idle, then marks the clicked one active, so only one
                    // card is highlighted at a time.
                    for (ImageButton optionButton : vocationButtons) {
                        optionButton.getStyle().up = idleBg;
                        optionButton.getStyle().down = idleBg;
                    }
                    ImageButton selectedButton = (ImageButton) actor;
                    selectedButton.getStyle().up = activeBg;
                    selectedButton.getStyle().down = activeBg;
                    selectedIndex = index;
                    Sfx.play(3);

                    String descriptionKey = vocation.descriptionKey;
                    // A vocation without a description key shows the warrior description.
                    if (descriptionKey == null) {
                        descriptionKey = "id_warrior_description";
                    }
                    String description = Assets.getText(language, descriptionKey);
                    Assets.setLabelText(descriptionLabel, description);
                }
            });

            itemsTable.add(cardBody);
        }

        // Card 0 starts highlighted and selected, matching the description text set by the layout
        // builders.
        if (!vocationButtons.isEmpty()) {
            vocationButtons.get(0).getStyle().up = activeBg;
            vocationButtons.get(0).getStyle().down = activeBg;
            selectedIndex = 0;
        }

        Table scrollContent = new Table();
        scrollContent.top().left();
        // Expanding empty cells on both sides centre the card row when it is narrower than the
        // scroll pane.
        scrollContent.add().expandX().fillX();
        scrollContent.add(itemsTable);
        scrollContent.add().expandX().fillX();

        ScrollPane vocationScroll = new ScrollPane(scrollContent);
        vocationScroll.setFadeScrollBars(false);
        // The card row scrolls only horizontally and always shows its horizontal bar.
        vocationScroll.setScrollingDisabled(false, true);
        vocationScroll.setForceScroll(true, false);
        vocationScroll.setOverscroll(false, false);
        vocationScroll.setFlickScroll(true);
        vocationScroll.setSmoothScrolling(true);
        vocationScroll.setTouchable(Touchable.enabled);
        // Laying out first gives the pane its scroll limits, so setting the position to 0 puts it
        // at the left end.
        vocationScroll.layout();
        vocationScroll.setScrollX(0f);

        // Both hints use the same triangle marker, sized at 28% of the card width (about 36 at
        // scale 1.1) and rotated about their centre to point left and right.
        float arrowSize = buttonWidth * 0.28f;
        final Image scrollHint = new Image(new TextureRegionDrawable(new TextureRegion(Assets.triangleMarker)));
        scrollHint.setScaling(Scaling.fit);
        scrollHint.setSize(arrowSize, arrowSize);
        scrollHint.setOrigin(1);
        scrollHint.setRotation(-90f);
        scrollHint.setTouchable(Touchable.disabled);
        scrollHint.setVisible(false);

        final Image scrollHintRight = new Image(new TextureRegionDrawable(new TextureRegion(Assets.triangleMarker)));
        scrollHintRight.setScaling(Scaling.fit);
        scrollHintRight.setSize(arrowSize, arrowSize);
        scrollHintRight.setOrigin(1);
        scrollHintRight.setRotation(90f);
        scrollHintRight.setTouchable(Touchable.disabled);
        scrollHintRight.setVisible(false);

        // Shows the side arrows only while the row can still scroll in that direction
        Table carousel = new Table() {
            public void act(float delta) {
                super.act(delta);
                // The row overflows once it can scroll more than 1 unit. The left arrow appears
                // after 2% of the scroll range, and the right arrow stays until 98%.
                boolean hasOverflow = vocationScroll.getMaxX() > 1f;
                scrollHint.setVisible(hasOverflow && vocationScroll.getScrollPercentX() > 0.02f);
                scrollHintRight.setVisible(hasOverflow && vocationScroll.getScrollPercentX() < 0.98f);
            }
        };
        carousel.add(scrollHint).size(arrowSize).padRight(4f);
        carousel.add(vocationScroll).grow();
        carousel.add(scrollHintRight).size(arrowSize).padLeft(4f);
        return carousel;
    }

    /**
     * Fixes the four choices: class 1 and 2, each with gender 1 and 2. Both entries of a class
     * share one description key, and the list order sets the card indexes.
     */
    public final void populateVocations() {
        vocations.clear();
        vocations.add(new VocationEntry(1, 1, Assets.characterFrame1, "id_warrior_male", "id_warrior_description"));
        vocations.add(new VocationEntry(1, 2, Assets.characterFrame2, "id_warrior_female", "id_warrior_description"));
        vocations.add(new VocationEntry(2, 1, Assets.characterFrame4, "id_wizard_male", "id_wizard_description"));
        vocations.add(new VocationEntry(2, 2, Assets.characterFrame3, "id_wizard_female", "id_wizard_description"));
    }

    /**
     * Starts a new character: checks the selection and stores its class and gender ids in
     * settings. It then opens the login connection with a 5000 timeout argument and sends the
     * login and game-server requests. Only when none of them throws does it schedule the switch to
     * registration.
     */
    public final void startGame() {
        // With no valid selection, a popup asks the player to choose first, and nothing is sent.
        if (selectedIndex < 0 || selectedIndex >= vocations.size()) {
            PopupMessage.show(
                stage,
                Assets.getText(game.getSettings().getLanguage(), "id_select_vocation_first")
            );
            return;
        }

        VocationEntry selectedVocation = vocations.get(selectedIndex);
        Sfx.play(3);

        int classType = selectedVocation.classId;
        int genderType = selectedVocation.genderId;
        final GameSettings settings = game.getSettings();
        settings.setDebugMode(true);
        // The class id is stored through setFrameCount and the gender id through setCursorIndex;
        // enterGame reads them back through the matching getters.
        settings.setFrameCount(classType);
        settings.setCursorIndex(genderType);

        try {
            network.connect(settings.getServerHost(), settings.getServerPort(), 5000);
            network.sendLogin(
                settings.getVersionCode(),
                settings.getLanguage(),
                settings.getThemeName(),
                settings.getPlatformId()
            );
            network.sendConnectGameServer(settings.getMaxPlayers());
        } catch (IOException ex) {
            network.disconnect();
            PopupMessage.show(stage, Assets.getText(settings.getLanguage(), "id_connection_to_login_server_failed"));
            return;
        }

        // postRunnable defers the screen change until the current input handling finishes, so this
        // screen is not replaced while its own listener is still running.
        Gdx.app.postRunnable(() -> enterGame(settings));
    }

    /**
     * Opens RegistrationScreen with the stored class and gender ids and passes on both
     * connections; this screen is not disposed here.
     */
    public final void enterGame(GameSettings settings) {
        game.setScreen(new RegistrationScreen(
            game,
            settings.getFrameCount(),
            settings.getCursorIndex(),
            navigator,
            network
        ));
    }

    @Override
    public void resize(int width, int height) {
        // Updates the viewport with the camera centred. The layout is rebuilt only when the
        // portrait flag flips, but the panel is always resized and re-centred without sliding.
        stage.getViewport().update(width, height, true);
        boolean previousWide = wide;
        updateWideFlag();
        if (previousWide != wide) {
            rebuildContent();
        }
        layoutPanel(false);
    }

    @Override
    public void dispose() {
        stage.dispose();
        renderer.dispose();
    }

    @Override
    public void render(float delta) {
        // Clears the frame, draws the background image stretched to the world size with the stage
        // camera, then updates and draws the stage over it.
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        renderer.setProjectionMatrix(stage.getCamera().combined);
        renderer.begin();
        LabelUtil.drawBackground(
            renderer,
            Assets.menuScreenBackdrop,
            stage.getViewport().getWorldWidth(),
            stage.getViewport().getWorldHeight()
        );
        renderer.end();
        stage.act(delta);
        stage.draw();
    }

    /**
     * Immutable description of one selectable vocation: the ids saved into settings, the card
     * portrait and the text keys for its name and description.
     */
    public static class VocationEntry {

        public final int classId;

        public final int genderId;

        public final TextureRegion image;

        public final String nameKey;

        public final String descriptionKey;

        public VocationEntry(int classId, int genderId, TextureRegion image, String nameKey, String descriptionKey) {
            this.classId = classId;
            this.genderId = genderId;
            this.image = image;
            this.nameKey = nameKey;
            this.descriptionKey = descriptionKey;
        }
    }
}
