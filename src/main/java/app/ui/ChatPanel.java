/*
 * Builds the in-game HUD on the given stage and holds the chat's state. The constructor runs
 * buildChat, buildHud and buildStatus, each adding its actors straight to the stage, so actors
 * added later draw above earlier ones. It then sets the placeholder text and its visibility. The
 * channel, chatTarget and hasName fields steer both the placeholder and sendChatMessage; the tabs,
 * openPrivateChat and sendChatMessage change them. Placing widgets, showing or hiding the chat and
 * storing incoming messages are left to the abstract hooks, which the tap handlers here call.
 */
package app.ui;

import app.Game;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The in-game HUD's widgets and chat state: the chat panel with its four channel tabs, list and
 * input strip, the inventory and equipment grids, the skill buttons, the quest, map and value
 * panels, the player's status bars, the target banner and the logout dialog. The constructor
 * builds every widget onto the stage; the layout, the opening and closing of the chat and the
 * message lists' handling are the subclass's hooks (ChatOverlay, the touch HUD).
 */
public abstract class ChatPanel {
    /** Width and height of a status bar in the status backdrop's units. */
    public static final float BAR_WIDTH = 105.0F;
    /**
     * The xp bar uses half of this height, 7 units.
     */
    public static final float BAR_HEIGHT = 14.0F;

    public final GameScreen screen;
    public final Stage stage;
    /** The game, whose text-input host opens the native editor. */
    public final Game game;
    /**
     * Taps go out through it: the skill buttons as dispatch(0, id) and chat text as sendChat.
     */
    public final GameConnection connection;
    public final GameSettings settings;
    /**
     * Keyed by entity index; updateProgress reads a target's name from here and tolerates a null
     * map.
     */
    public final Map<Integer, WorldEntity> entities;
    public final PlayerSprite player;
    /** While set, the buy-potion and more buttons ignore taps. */
    public boolean busy;
    /** Compact HUD: larger map marker, grids raised over the panels. */
    public boolean compact;

    // Chat state.
    public ChatChannel channel = ChatChannel.LOCAL;
    /** The private chat's partner. */
    public String chatTarget;
    /** A partner's name is being typed in the field instead of a message. */
    public boolean hasName;
    /**
     * One list per channel, kept for the subclass's message hooks; nothing in this class adds to
     * them.
     */
    public final List<String> localMessages = new ArrayList<>();
    public final List<String> globalMessages = new ArrayList<>();
    public final List<String> guildMessages = new ArrayList<>();
    /** The private messages. */
    public final List<String> privateMessages = new ArrayList<>();

    // Chat widgets.
    public Group panelGroup;
    /**
     * Added to panelGroup first, so the backdrop draws behind the list and the tabs.
     */
    public Image headerImage;
    public Table chatTable;
    /**
     * Scrolls chatTable inside panelGroup.
     */
    public ScrollPane chatScroll;
    /**
     * Scrolls the vertical column of the four channel tabs.
     */
    public ScrollPane bottomScroll;
    /** The channel tabs: local, global, guild and private. */
    public ImageButton scopeLocalButton;
    /**
     * The GLOBAL channel's tab.
     */
    public ImageButton clearButton;
    /**
     * The GUILD channel's tab.
     */
    public ImageButton leftButton;
    /**
     * The PRIVATE channel's tab; openPrivateChat checks it so the tab column matches the channel.
     */
    public ImageButton hideButton;
    public TextField.TextFieldStyle inputStyle;
    /**
     * A copy of inputStyle that differs only in its active background; nothing in this class
     * applies it.
     */
    public TextField.TextFieldStyle focusedFieldStyle;
    /**
     * Holds at most 40 characters; its text decides whether the placeholder shows.
     */
    public TextField inputField;
    /** The placeholder shown over an empty field. */
    public Label hintLabel;
    /**
     * Carries hintLabel 8 units in from the left and ignores touches, so taps reach the field
     * beneath it.
     */
    public Container<Label> fieldContainer;
    /** The tappable input strip that opens the native editor. */
    public Stack badgeStack;
    public Label chatPartnerLabel;
    /**
     * Hidden when built; refreshState is the hook that shows or hides it.
     */
    public Container<Label> chatLabelHolder;

    // HUD widgets.
    /** The inventory, 3x3. */
    public ImageButton[] inventoryButtons = new ImageButton[9];
    /** The equipment slots. */
    public Stack[] equipmentStacks = new Stack[7];
    /** The two skill buttons, ids 101 and 102. */
    public ImageButton[] skillButtons = new ImageButton[2];
    /**
     * Built from the skill buttons, with their idle and pressed icons at matching indices.
     */
    public SkillButtonBar skillBar;
    public Image gridCenterImage;
    public ImageButton closeButton2;
    public ImageButton menuButton;
    public ImageButton centerButton;
    public ImageButton anchorButton;
    /** The chat button. */
    public ImageButton chatButton;
    public Actor animatedIcon;
    public Actor buttonOverlay;

    // Quest slot: quest log, map, value rows.
    public Stack avatarStack;
    public ImageButton toggleButton;
    /**
     * Scrolls the wrapped quest log text inside avatarStack.
     */
    public ScrollPane scrollContainer;
    public Label questLogLabel;
    /**
     * The map panel: panelImage framed by the quest log backdrop with 4 units of padding.
     */
    public Container<Image> imageContainer;
    public Image panelImage;
    /**
     * Stays null when Assets.minimapPlayer is null, so the marker is optional.
     */
    public Image highlightImage;
    public Image coinIcon;
    /**
     * Written by setTime as hours:minutes.
     */
    public Label timeLabel;
    public Image bottomImage;
    /**
     * Written by setAmount.
     */
    public Label amountLabel;
    public Table footerTable;

    // Player status, status icons and the target banner.
    public Image anchorImage;
    public Image barBackground;
    /**
     * Built at BAR_WIDTH by BAR_HEIGHT and drawn behind the labels that are added after it.
     */
    public Image healthBar;
    public Image manaBar;
    public Image xpBar;
    public Label captionLabel;
    /**
     * showCount writes its number here.
     */
    public Label healthLabel;
    public Label manaLabel;
    public Label footerLabel;
    public Group chatPanel;
    public List<Container<Image>> slotContainers = new ArrayList<>();
    /**
     * Starts hidden; updateProgress fills it in and makes it visible.
     */
    public Group targetBanner;
    public Image bannerImage;
    public Image targetHealthBar;
    public Label targetNameLabel;

    // Overlays: the dimmer and panel, the logout dialog, the menu.
    public Actor overlayActor;
    /**
     * While it is visible and on the stage, skill taps are ignored and layoutPanel centres it.
     */
    public Group overlayGroup2;
    /**
     * Non-null exactly while the logout dialog is open; closeLogoutDialog clears it.
     */
    public Table logoutDialog;
    /**
     * Non-null exactly while the layout menu is open; toggleMenu opens and closes it.
     */
    public Table layoutMenu;

    /**
     * The build steps run in this order and all need stage set. The placeholder calls come after
     * buildChat has made hintLabel and inputField. Both of those calls are overridable and run
     * here, before a subclass's own field initialisers.
     */
    public ChatPanel(GameScreen screen, Stage stage, Game game, GameConnection connection, GameSettings settings, Map<Integer, WorldEntity> entities, PlayerSprite player) {
        this.screen = screen;
        this.stage = stage;
        this.game = game;
        this.connection = connection;
        this.settings = settings;
        this.entities = entities;
        this.player = player;
        buildChat();
        buildHud();
        buildStatus();
        refreshPrompt();
        updateHintVisibility();
    }

    /**
     * The input strip, field, placeholder and partner label are stage actors of their own, outside
     * panelGroup, so they show and hide separately from the chat list.
     */
    public final void buildChat() {
        panelGroup = new Group();
        headerImage = new Image(new NinePatchDrawable(Assets.backdropChatPatch));
        panelGroup.addActor(headerImage);
        chatTable = new Table();
        chatScroll = new ScrollPane(chatTable);
        panelGroup.addActor(chatScroll);
        scopeLocalButton = createTab(Assets.chatPublicIdle, Assets.chatPublicActive, ChatChannel.LOCAL);
        clearButton = createTab(Assets.chatGlobalIdle, Assets.chatGlobalActive, ChatChannel.GLOBAL);
        leftButton = createTab(Assets.chatGuildIdle, Assets.chatGuildActive, ChatChannel.GUILD);
        hideButton = createTab(Assets.chatPrivateIdle, Assets.chatPrivateActive, ChatChannel.PRIVATE);
        ButtonGroup<ImageButton> tabGroup = new ButtonGroup<>(scopeLocalButton, clearButton, leftButton, hideButton);
        // With the group's default maximum of one, a minimum of one means tapping the checked tab
        // cannot uncheck it, so exactly one tab stays checked.
        tabGroup.setMinCheckCount(1);
        // Checking LOCAL matches the initial channel. setChecked fires change events, not the
        // tab's ClickListener, so it plays no sound and calls no hook.
        scopeLocalButton.setChecked(true);
        Table tabs = new Table();
        tabs.add(scopeLocalButton).row();
        tabs.add(clearButton).row();
        tabs.add(leftButton).row();
        tabs.add(hideButton).row();
        bottomScroll = new ScrollPane(tabs);
        panelGroup.addActor(bottomScroll);
        stage.addActor(panelGroup);

        inputStyle = new TextField.TextFieldStyle();
        // The cast selects the String overload of getScaledFont.
        inputStyle.font = Assets.getScaledFont((String) null);
        inputStyle.fontColor = Color.WHITE;
        inputStyle.background = new NinePatchDrawable(Assets.textfieldUserTextIdle);
        focusedFieldStyle = new TextField.TextFieldStyle(inputStyle);
        focusedFieldStyle.background = new NinePatchDrawable(Assets.textfieldUserTextActive);
        // The strip draws the idle field background and starts hidden with the rest of the chat.
        badgeStack = new Stack(new Image(new NinePatchDrawable(Assets.textfieldUserTextIdle)));
        stage.addActor(badgeStack);
        inputField = new TextField("", inputStyle);
        inputField.setMaxLength(40);
        stage.addActor(inputField);
        // Same font as the field, drawn in gray.
        hintLabel = new Label("", new Label.LabelStyle(inputStyle.font, Color.GRAY));
        fieldContainer = new Container<>(hintLabel);
        fieldContainer.align(Align.left).padLeft(8.0F);
        fieldContainer.setTouchable(Touchable.disabled);
        stage.addActor(fieldContainer);
        chatPartnerLabel = new Label("", new Label.LabelStyle(inputStyle.font, Color.WHITE));
        chatLabelHolder = new Container<>(chatPartnerLabel);
        chatLabelHolder.setTouchable(Touchable.disabled);
        chatLabelHolder.setVisible(false);
        stage.addActor(chatLabelHolder);
        // The chat starts hidden; the chat button shows it as its bar.
        panelGroup.setVisible(false);
        badgeStack.setVisible(false);
        fieldContainer.setVisible(false);
    }

    /** A channel tab; a tap selects its channel (the private one asks for a name if none is set). */
    public final ImageButton createTab(Texture idle, Texture active, final ChatChannel tabChannel) {
        ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle();
        style.imageUp = new TextureRegionDrawable(new TextureRegion(idle));
        style.imageDown = new TextureRegionDrawable(new TextureRegion(active));
        // Using the pressed icon for the checked state keeps the selected tab drawn as active.
        style.imageChecked = style.imageDown;
        ImageButton tab = new ImageButton(style);
        tab.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                Sfx.play(3);
                channel = tabChannel;
                // hasName is true only for the PRIVATE tab when there is no partner, and any other
                // tab clears it. For example, tapping PRIVATE with chatTarget null sets it, so the
                // placeholder asks for a name.
                hasName = tabChannel == ChatChannel.PRIVATE && chatTarget == null;
                refreshPrompt();
                updateHintVisibility();
                refreshState();
            }
        });
        return tab;
    }

    /**
     * Every button comes from createTileButton and so has its own style; only the skill, chat and
     * menu buttons get listeners here.
     */
    public final void buildHud() {
        for (int i = 0; i < inventoryButtons.length; i++) {
            inventoryButtons[i] = createTileButton(Assets.tileButtonInventoryIdle, Assets.tileButtonInventoryActive, null, null);
            stage.addActor(inventoryButtons[i]);
        }
        // Row i holds the idle and pressed icons of equipment slot i; there are as many rows as
        // equipmentStacks has slots.
        Texture[][] equipment = {
                {Assets.helmetIdle, Assets.helmetActive}, {Assets.amuletIdle, Assets.amuletActive},
                {Assets.buttonShieldIdle, Assets.buttonShieldActive}, {Assets.ringIdle, Assets.ringActive},
                {Assets.equippedIdle, Assets.equippedActive}, {Assets.armorIdle, Assets.armorActive},
                {Assets.legsIdle, Assets.legsActive}};
        for (int i = 0; i < equipmentStacks.length; i++) {
            // Each slot is a Stack whose only layer here is the tile button carrying the slot's
            // icon.
            equipmentStacks[i] = new Stack(createTileButton(Assets.tileButtonInventoryIdle, Assets.tileButtonInventoryActive, equipment[i][0], equipment[i][1]));
            stage.addActor(equipmentStacks[i]);
        }
        Texture[][] skills = {{Assets.skillAttackIdle, Assets.skillAttackActive}, {Assets.skillDefenseIdle, Assets.skillDefenseActive}};
        Drawable[] ups = new Drawable[2];
        Drawable[] downs = new Drawable[2];
        for (int i = 0; i < skillButtons.length; i++) {
            final ImageButton button = createTileButton(null, null, skills[i][0], skills[i][1]);
            // Each button's idle and pressed icons are kept for skillBar at the same index as the
            // button.
            ups[i] = button.getStyle().imageUp;
            downs[i] = button.getStyle().imageDown;
            // Index 0 becomes skill 101 and index 1 becomes skill 102.
            final int skillId = 101 + i;
            button.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // A scene2d listener still receives clicks on a disabled button, so the check
                    // is made here; taps while the overlay panel is shown are dropped too.
                    if (!button.isDisabled() && !isOverlayShown()) {
                        Sfx.play(3);
                        connection.dispatch(0, skillId);
                    }
                }
            });
            skillButtons[i] = button;
            stage.addActor(button);
        }
        skillBar = new SkillButtonBar(skillButtons, ups, downs);
        chatButton = createTileButton(null, null, Assets.tileButtonShowChatIdle, Assets.tileButtonShowChatActive);
        chatButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                Sfx.play(3);
                // The chat button toggles on panelGroup's visibility: when it is visible the tap
                // goes to hideOverlays, when hidden to showChatPanelAlt.
                if (panelGroup.isVisible()) {
                    hideOverlays();
                } else {
                    showChatPanelAlt();
                }
            }
        });
        stage.addActor(chatButton);
        menuButton = createTileButton(null, null, Assets.tileMenuIdle, Assets.tileMenuActive);
        menuButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                Sfx.play(3);
                toggleMenu();
            }
        });
        stage.addActor(menuButton);

        // The quest slot's three panels: quest log, map with the player's marker, value rows.
        questLogLabel = new Label("", new Label.LabelStyle(Assets.getScaledFont((String) null), Color.WHITE));
        // Long quest text wraps to the pane's width and starts at the top left.
        questLogLabel.setWrap(true);
        questLogLabel.setAlignment(Align.topLeft);
        toggleButton = createTileButton(null, null, null, null);
        // The quest log backdrop replaces the empty tile on this button's own style.
        toggleButton.getStyle().up = new NinePatchDrawable(Assets.questLogPatch);
        scrollContainer = new ScrollPane(questLogLabel);
        // The Stack draws the backdrop button under the scrolling text, both at the same size.
        avatarStack = new Stack(toggleButton, scrollContainer);
        stage.addActor(avatarStack);
        panelImage = new Image(Assets.blankDrawable);
        imageContainer = new Container<>(panelImage);
        imageContainer.setBackground(new NinePatchDrawable(Assets.questLogPatch));
        imageContainer.pad(4.0F);
        stage.addActor(imageContainer);
        if (Assets.minimapPlayer != null) {
            highlightImage = new Image(Assets.minimapPlayer);
            highlightImage.setTouchable(Touchable.disabled);
            stage.addActor(highlightImage);
        }
        // symbolRegions[0] heads the time row and symbolRegions[1] heads the amount row;
        // footerTable lays them out as two rows of icon and label.
        coinIcon = new Image(Assets.symbolRegions[0]);
        timeLabel = new Label("0:00", new Label.LabelStyle(Assets.getScaledFont((String) null), Color.WHITE));
        bottomImage = new Image(Assets.symbolRegions[1]);
        amountLabel = new Label("0", new Label.LabelStyle(Assets.getScaledFont((String) null), Color.WHITE));
        footerTable = new Table();
        footerTable.add(coinIcon);
        footerTable.add(timeLabel).row();
        footerTable.add(bottomImage);
        footerTable.add(amountLabel);
        stage.addActor(footerTable);
    }

    /**
     * The status actors are added in draw order: backdrop, grey bar background, the three bars,
     * then the labels on top. None of them take touches, so taps fall through to whatever lies
     * beneath.
     */
    public final void buildStatus() {
        Label.LabelStyle labelStyle = new Label.LabelStyle(Assets.getScaledFont((String) null), Color.WHITE);
        anchorImage = new Image(Assets.playerStatusBackground);
        barBackground = new Image(new NinePatchDrawable(Assets.statusBarGreyPatch));
        healthBar = new Image(new NinePatchDrawable(Assets.statusBarHealthPatch));
        healthBar.setSize(BAR_WIDTH, BAR_HEIGHT);
        manaBar = new Image(new NinePatchDrawable(Assets.statusBarManaPatch));
        manaBar.setSize(BAR_WIDTH, BAR_HEIGHT);
        xpBar = new Image(new NinePatchDrawable(Assets.statusBarXpPatch));
        // The xp bar is half height, 105 by 7.
        xpBar.setSize(BAR_WIDTH, BAR_HEIGHT / 2.0F);
        healthLabel = new Label("", labelStyle);
        manaLabel = new Label("", labelStyle);
        footerLabel = new Label("", labelStyle);
        Actor[] status = {anchorImage, barBackground, healthBar, manaBar, xpBar, healthLabel, manaLabel, footerLabel};
        for (Actor actor : status) {
            actor.setTouchable(Touchable.disabled);
            stage.addActor(actor);
        }
        targetBanner = new Group();
        bannerImage = new Image(Assets.monsterStatusBackdrop);
        targetHealthBar = new Image(new NinePatchDrawable(Assets.statusBarMonsterPatch));
        // Full width when built; updateProgress narrows it to the target's health share.
        targetHealthBar.setWidth(BAR_WIDTH);
        targetNameLabel = new Label("", labelStyle);
        targetBanner.addActor(bannerImage);
        targetBanner.addActor(targetHealthBar);
        targetBanner.addActor(targetNameLabel);
        targetBanner.setTouchable(Touchable.disabled);
        targetBanner.setVisible(false);
        stage.addActor(targetBanner);
    }

    /** An unscaled HUD button: tile background (or none) and icon (or none), idle and pressed. */
    public static ImageButton createTileButton(Texture upTile, Texture downTile, Texture icon, Texture iconDown) {
        ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle();
        // Each null argument leaves that drawable null. Every call makes a fresh style and fresh
        // drawables, so changing one button's style never affects another button.
        style.up = upTile != null ? new TextureRegionDrawable(new TextureRegion(upTile)) : null;
        style.down = downTile != null ? new TextureRegionDrawable(new TextureRegion(downTile)) : null;
        style.imageUp = icon != null ? new TextureRegionDrawable(new TextureRegion(icon)) : null;
        style.imageDown = iconDown != null ? new TextureRegionDrawable(new TextureRegion(iconDown)) : null;
        return new ImageButton(style);
    }

    /**
     * A button showing drawable at (offsetX, offsetY), drawn at scale, visible or not, tapped
     * through clickListener.
     */
    public static ImageButton createIconButtonStatic(float offsetX, float offsetY, boolean visible, float scale, Drawable drawable, ClickListener clickListener) {
        ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle();
        style.imageUp = drawable;
        ImageButton button = new ImageButton(style);
        button.setPosition(offsetX, offsetY);
        // setScale only affects drawing once the button, a Group, has transform enabled.
        button.setTransform(true);
        button.setScale(scale);
        button.setVisible(visible);
        if (clickListener != null) {
            button.addListener(clickListener);
        }
        return button;
    }

    /** Shows count in the label over the health bar. */
    public static void showCount(ChatPanel panel, Integer count) {
        // A null count shows as the text null, as String.valueOf does for any object.
        panel.healthLabel.setText(String.valueOf(count));
    }

    /** The placeholder asks for a name while one is pending, otherwise for a chat message. */
    public void refreshPrompt() {
        if (hintLabel != null) {
            // settings may be null, and the language is then passed to Assets.getText as null.
            String language = settings != null ? settings.getLanguage() : null;
            // The key follows hasName: id_name while a partner's name is pending, otherwise
            // id_action_chat.
            hintLabel.setText(Assets.getText(language, hasName ? "id_name" : "id_action_chat"));
        }
    }

    /** The placeholder shows while the field is empty. */
    public void updateHintVisibility() {
        if (hintLabel != null && inputField != null) {
            // This only reads the current text, so it has to be called again whenever the field's
            // text changes.
            hintLabel.setVisible(inputField.getText().isEmpty());
        }
    }

    /** The tab list shows its scroll bar only when the tabs overflow it. */
    public void updateScrollArrows() {
        if (bottomScroll != null) {
            // The bars show only when the tab column is taller than the pane, for example a
            // 200-unit column in a 150-unit pane.
            bottomScroll.setScrollbarsVisible(bottomScroll.getWidget() != null && bottomScroll.getWidget().getHeight() > bottomScroll.getHeight());
        }
    }

    public boolean isOverlayShown() {
        // A group that is still marked visible but has been removed from the stage counts as not
        // shown.
        return overlayGroup2 != null && overlayGroup2.isVisible() && overlayGroup2.getStage() != null;
    }

    public boolean isMenuVisible() {
        return layoutMenu != null && layoutMenu.isVisible() && layoutMenu.getStage() != null;
    }

    /** Centres the overlay panel, when one is shown. */
    public void layoutPanel(float width, float height) {
        if (isOverlayShown()) {
            // Rounded to whole units: with a width of 800 and a 300-wide panel, x is 250.
            overlayGroup2.setPosition(Math.round((width - overlayGroup2.getWidth()) / 2.0F), Math.round((height - overlayGroup2.getHeight()) / 2.0F));
        }
    }

    /** Centres the logout dialog, when it is open. */
    public void layoutPopup(float width, float height) {
        if (logoutDialog != null) {
            // pack comes first so the dialog's size is current before it is centred.
            logoutDialog.pack();
            logoutDialog.setPosition(Math.round((width - logoutDialog.getWidth()) / 2.0F), Math.round((height - logoutDialog.getHeight()) / 2.0F));
        }
    }

    /** Asks Yes/No under the logout icon; Yes returns to the menu, which logs out. */
    public void showLogoutDialog() {
        // Only one dialog at a time; a second call while it is open does nothing.
        if (logoutDialog != null) {
            return;
        }
        String language = settings != null ? settings.getLanguage() : null;
        logoutDialog = new Table();
        logoutDialog.setBackground(new NinePatchDrawable(Assets.smallBoxPatch));
        logoutDialog.pad(12.0F);
        // The logout icon spans both button columns, above Yes and No.
        logoutDialog.add(new Image(Assets.logoutIdle)).colspan(2).size(64.0F, 64.0F).padBottom(8.0F).row();
        TextButton yes = LabelUtil.createButton(Assets.getText(language, "id_yes"));
        TextButton no = LabelUtil.createButton(Assets.getText(language, "id_no"));
        yes.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                Sfx.play(3);
                // Closing first removes the dialog and clears logoutDialog before the screen
                // changes.
                closeLogoutDialog();
                // Leaving the game screen logs out of the game server.
                game.setScreen(new MenuScreen(game));
            }
        });
        no.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                Sfx.play(3);
                closeLogoutDialog();
            }
        });
        logoutDialog.add(yes).pad(4.0F).minWidth(96.0F);
        logoutDialog.add(no).pad(4.0F).minWidth(96.0F);
        stage.addActor(logoutDialog);
        // Centred on the stage's current size and brought in front of the HUD actors added
        // earlier.
        layoutPopup(stage.getWidth(), stage.getHeight());
        logoutDialog.toFront();
    }

    /**
     * Opens or closes the menu beside the menu tile: edit the HUD layout, or restore its
     * defaults.
     */
    public void toggleMenu() {
        // A call while the menu is open removes it and clears the field, so each call flips the
        // menu.
        if (layoutMenu != null) {
            layoutMenu.remove();
            layoutMenu = null;
            return;
        }
        layoutMenu = new Table();
        layoutMenu.setBackground(new NinePatchDrawable(Assets.smallBoxPatch));
        layoutMenu.pad(6.0F);
        ImageButton edit = createTileButton(null, null, Assets.settingsIdle, Assets.settingsActive);
        ImageButton restore = createTileButton(null, null, Assets.buttonBackIdle, Assets.buttonBackActive);
        edit.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                Sfx.play(3);
                toggleMenu();
                // Both items close the menu before calling their hook, so the menu is gone while
                // editing or restoring.
                enableEditMode();
            }
        });
        restore.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                Sfx.play(3);
                toggleMenu();
                restoreLayout();
            }
        });
        layoutMenu.add(edit).size(48.0F, 48.0F).pad(4.0F);
        layoutMenu.add(restore).size(48.0F, 48.0F).pad(4.0F);
        layoutMenu.pack();
        // x sits 4 units to the right of the menu tile's scaled width and is clamped so the menu
        // stays inside the stage. On an 800-wide stage, a 120-wide menu wanting x 720 is placed at
        // 680; y is kept at 0 or above.
        float x = menuButton.getX() + menuButton.getWidth() * menuButton.getScaleX() + 4.0F;
        layoutMenu.setPosition(Math.min(x, stage.getWidth() - layoutMenu.getWidth()), Math.max(0.0F, menuButton.getY()));
        stage.addActor(layoutMenu);
        layoutMenu.toFront();
    }

    public final void closeLogoutDialog() {
        if (logoutDialog != null) {
            logoutDialog.remove();
            logoutDialog = null;
        }
    }

    /**
     * Sends text on the current channel; blank text is ignored. While a private partner's name is
     * pending, the text is that name instead.
     */
    public void sendChatMessage(String text) {
        // Null, empty and all-space text send nothing.
        if (text == null || text.trim().isEmpty()) {
            return;
        }
        // On PRIVATE with a name pending or no partner, the trimmed text becomes the partner and
        // nothing is sent. For example, "  Ann " makes chatTarget Ann and clears hasName.
        if (channel == ChatChannel.PRIVATE && (hasName || chatTarget == null)) {
            chatTarget = text.trim();
            hasName = false;
            refreshPrompt();
            refreshState();
            return;
        }
        // The channel number is the ordinal, LOCAL 0 through PRIVATE 3. Only PRIVATE passes a
        // target name; the others pass an empty string. The text is sent untrimmed.
        connection.sendChat(channel.ordinal(), channel == ChatChannel.PRIVATE ? chatTarget : "", text);
    }

    /**
     * A "name: text" message with the name coloured for its channel; square brackets in the
     * message are escaped, since the list draws with colour markup.
     */
    public String formatChatName(String message, ChatChannel messageChannel) {
        // Escaping runs first, so the colon is found in the escaped text. On LOCAL, "Ann: hi [x]"
        // becomes "[#FFFF66]Ann[]: hi [[x]".
        String escaped = message.replace("[", "[[");
        int colon = escaped.indexOf(": ");
        // No ": " at all, or one at the very start, leaves the escaped text uncoloured.
        if (colon <= 0) {
            return escaped;
        }
        String color;
        switch (messageChannel) {
            case GLOBAL:
                color = "#66CCFF";
                break;
            case GUILD:
                color = "#66FF66";
                break;
            case PRIVATE:
                color = "#FF99CC";
                break;
            default:
                color = "#FFFF66";
        }
        return "[" + color + "]" + escaped.substring(0, colon) + "[]" + escaped.substring(colon);
    }

    /**
     * The target banner: the entity's name and its health share (0 to 1). The banner shows while
     * progress is above 0.
     */
    public void updateProgress(int index, float progress) {
        // Zero or negative progress returns at once and leaves the banner as it was.
        if (progress <= 0.0F) {
            return;
        }
        // A null map or an unknown index keeps the name already on the label.
        WorldEntity target = entities != null ? entities.get(index) : null;
        if (target != null) {
            targetNameLabel.setText(target.getName());
        }
        // Progress above 1 is clamped: 0.4 gives a bar 42 wide, and 1.5 gives the full 105.
        targetHealthBar.setWidth(BAR_WIDTH * Math.min(1.0F, progress));
        targetBanner.setVisible(true);
    }

    /** Switches to a private chat with name, or asks for a name when name is empty. */
    public void openPrivateChat(String name) {
        channel = ChatChannel.PRIVATE;
        // Checking this tab unchecks the others in its group; the tab's ClickListener does not
        // run.
        hideButton.setChecked(true);
        // An empty or blank name keeps any earlier partner and asks for a new one.
        if (name == null || name.trim().isEmpty()) {
            hasName = true;
        } else {
            chatTarget = name.trim();
            hasName = false;
            chatPartnerLabel.setText(chatTarget);
        }
        // Only panelGroup is shown here; the input strip is left as it is and refreshState is not
        // called.
        panelGroup.setVisible(true);
        refreshPrompt();
        updateHintVisibility();
    }

    /** The gold shown in the value rows. */
    public void setAmount(long amount) {
        amountLabel.setText(String.valueOf(amount));
    }

    /** The time shown in the value rows, given in seconds and shown as hours:minutes. */
    public void setTime(long time) {
        // Minutes wrap at 60 but hours do not: 3725 gives 1:02 and 90000 gives 25:00.
        timeLabel.setText(String.format("%d:%02d", time / 3600, time / 60 % 60));
    }

    public void onResize(int width, int height) {
        // The size arguments are not passed on to the hook.
        onStageResized();
    }

    /** The player has moved; nothing in the base follows the position. */
    public void notifyPosition() {
    }

    /**
     * Text (with its icon before it, when given) at stage (x, y) in color, rising and fading out
     * over a second.
     */
    public void showFloatingTextWithIcon(String text, float x, float y, Color color, TextureRegion icon) {
        Table floating = new Table();
        if (icon != null) {
            floating.add(new Image(icon)).size(20.0F, 20.0F).padRight(2.0F);
        }
        floating.add(LabelUtil.createLabel(text, color, false, Align.center));
        floating.pack();
        // Centred horizontally on x, with its bottom edge at y.
        floating.setPosition(x - floating.getWidth() / 2.0F, y);
        floating.setTouchable(Touchable.disabled);
        stage.addActor(floating);
        // Rises 40 units while fading over one second, then removes itself from the stage.
        floating.addAction(Actions.sequence(Actions.parallel(Actions.moveBy(0.0F, 40.0F, 1.0F), Actions.fadeOut(1.0F)), Actions.removeActor()));
    }

    // The subclass's hooks.

    /** Shows the chat as its collapsed bar. */
    public abstract void showChatPanelAlt();

    /** Opens the chat's input. */
    public abstract void showChatPanel();

    /** Shows or hides the private chat's title. */
    public abstract void refreshState();

    /** Closes the chat, keeping the typed text as the draft. */
    public abstract void closeKeepingDraft();

    public abstract void layoutChildren(float width, float height);

    public abstract void addGlobalMessage(String message);

    public abstract void addLocalMessage(String message);

    public abstract void addPrivateMessage(String message);

    public abstract void addGuildMessage(String message);

    /** Hides the chat and closes the native editor. */
    public abstract void hideOverlays();

    public abstract void closeInput();

    public abstract void onStageResized();

    /** Shows the HUD's drag handles and hide toggles. */
    public abstract void enableEditMode();

    /** Drops the saved HUD layout of the current orientation. */
    public abstract void restoreLayout();
}
