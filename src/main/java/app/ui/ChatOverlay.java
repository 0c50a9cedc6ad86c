/*
 * Lays out a touch HUD for the game screen on top of ChatPanel's widgets. It places seven movable
 * slots (quest/map panel, button cluster, analog stick, inventory grid, equipment grid and two
 * skill buttons), the chat bar or expanded chat, the HUD bars and the target banner.
 * layoutChildren is the central pass, and nearly every state change ends by calling it with the
 * stage size; it reads slot positions from slotX/slotY, which come from per-orientation in-memory
 * copies, from GameSettings, or from computed defaults. In edit mode, green drag groups write new
 * positions back into slotX/slotY, and editButton persists them to settings. Chat typing goes
 * through game.textInputHost, whose callbacks are posted back to the render thread. The inner
 * AnalogStick turns touches into one of four direction bytes plus a long-press flag, which the
 * getters expose.
 */
package app.ui;

import app.Game;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.RepeatAction;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.BaseDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.DragAndDrop;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.Align;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ChatOverlay extends ChatPanel {
    public ImageButton toggleButton2;
    public ImageButton modeButton;
    public ImageButton buyPotionButton;
    public ImageButton logoutButton;
    public AnalogStick analogStick;

    /**
     * Guards setupChatControls so listeners and reparenting happen only once per overlay.
     */
    public boolean chatSetupDone = false;
    /**
     * True while the expanded chat with its input row is up; layoutChildren picks the tall chat
     * layout or the compact bar layout from this flag.
     */
    public boolean chatOpen = false;
    /**
     * Text kept when the chat closes with unsent input, put back into an empty field by openChat2;
     * private chat with a pending name discards it instead.
     */
    public String draftText = "";
    /**
     * Chooses which widget fills slot 0: 0 is avatarStack, 1 is imageContainer, 2 is replyTable
     * with moreButton; modeButton cycles it modulo 3.
     */
    public int activePanel = 0;
    /**
     * Set once the repeating updateAnalogStick action is attached to panelGroup, so later calls to
     * scheduleAnalogUpdate don't stack more copies.
     */
    public boolean inputScheduled = false;
    /**
     * Written by AnalogStick.updateKnob and resetStick; null while the knob is inside the dead
     * zone or after a reset, otherwise one of the four direction bytes.
     */
    public Byte stickDirection = null;

    /**
     * While true, slot drag groups and toggles are shown, drags are accepted, and hidden slots are
     * shown anyway; an orientation change turns it off.
     */
    public boolean editMode = false;
    /**
     * False makes the next layoutChildren reload slotX/slotY from saved arrays, settings or
     * defaults before placing anything.
     */
    public boolean layoutValid = false;
    /**
     * Slot index convention used by every slot array: 0 Quest/Map, 1 Buttons, 2 AnalogStick, 3
     * Inventory, 4 Equipment, 5 Skill 1, 6 Skill 2. Values are stage coordinates of each slot's
     * lower-left corner.
     */
    public float[] slotX = new float[7];
    public float[] slotY = new float[7];
    public Group[] slotGroups = new Group[7];
    /**
     * A true entry hides that slot's widgets outside edit mode (see updateVisibility); only
     * indices 0, 2, 3 and 4 get a toggle, and index 1 is forced false when loaded from settings.
     */
    public boolean[] slotEnabled = new boolean[7];
    /**
     * Checkbox images for the hideable slots; entries 1, 5 and 6 stay null.
     */
    public Image[] slotToggles = new Image[7];
    /**
     * Set in each layoutChildren as width >= height, so a square stage counts as landscape.
     */
    public boolean landscapeLayout = false;

    // Layout user-saved positions per orientation
    public Boolean lastLandscape = null;
    /**
     * Marks that the in-memory arrays for that orientation hold positions to restore;
     * layoutChildren sets the flag after computing a layout, and restoreLayout clears it.
     */
    public boolean portraitSaved = false;
    public boolean landscapeSaved = false;
    /**
     * Snapshots of slotX, slotY and slotEnabled taken when the stage switches away from portrait
     * (below) or landscape, so each orientation keeps its own arrangement.
     */
    public float[] portraitX = new float[7];
    public float[] portraitY = new float[7];
    public boolean[] portraitEnabled = new boolean[7];
    public float[] landscapeX = new float[7];
    public float[] landscapeY = new float[7];
    public boolean[] landscapeEnabled = new boolean[7];

    /**
     * Erase button at the right end of the expanded input row, created lazily by createClearButton
     * on the first open layout.
     */
    public ImageButton clearButton3;
    /**
     * Background image filling the space beside the input field where clearButton3 sits; created
     * lazily and shown only while the chat is open.
     */
    public Image fieldBackground;
    /**
     * Shared by every overlay instance; built once by ensureBlankScrollStyle and applied to
     * chatScroll by configureScrollPane.
     */
    public static ScrollPane.ScrollPaneStyle blankScrollStyle;
    /**
     * Invisible full-stage catcher: enabled and sized to the stage only while chatOpen, and a tap
     * on it hides the system editor and closes the chat.
     */
    public Actor touchOverlay;
    /**
     * Touchable blank images kept at the back of the stage; in landscape they cover both side
     * columns, in portrait leftEdge covers the bottom strip and rightEdge is hidden.
     */
    public Image leftEdge;
    public Image rightEdge;
    /**
     * Repeating action on inputField that re-attaches the keyboard every frame while the chat
     * input is open; closeChat removes it.
     */
    public Action keyboardPositionAction;
    /**
     * Two-row table for panel mode 2, rebuilt on every layout from coinIcon, timeLabel,
     * bottomImage and amountLabel.
     */
    public Table replyTable;
    public ImageButton moreButton;
    public Image chatTitleBackground;
    public Label chatWithLabel;
    /**
     * Optional position overrides; when null, layoutChildren uses its computed default for the HUD
     * x, the landscape chat button x and the landscape expanded-chat x.
     */
    public Float bottomLeftOffset = null;
    public Float landscapeChatX = null;
    public Float landscapeChatOffset = null;
    public ImageButton editButton;
    /**
     * Handles dragging of the seven slot groups only; no targets are registered, so drops just end
     * the drag.
     */
    public DragAndDrop dragAndDrop2;
    public GameScreen owner;

    /**
     * Builds the edge blockers, moves chat widgets to the stage root, scales labels, then creates
     * the edit button and one draggable, initially hidden group per slot.
     */
    public ChatOverlay(GameScreen screen, Stage stage, Game game, GameConnection connection, GameSettings settings, Map<Integer, WorldEntity> entities, PlayerSprite player) {
        super(screen, stage, game, connection, settings, entities, player);
        this.owner = screen;
        // Both edges exist only when the blank drawable is loaded; every later use checks them for
        // null.
        if (Assets.blankDrawable != null) {
            this.leftEdge = new Image(Assets.blankDrawable);
            this.leftEdge.setTouchable(Touchable.enabled);
            stage.addActor(this.leftEdge);
            this.leftEdge.toBack();
            this.rightEdge = new Image(Assets.blankDrawable);
            this.rightEdge.setTouchable(Touchable.enabled);
            this.rightEdge.setVisible(false);
            stage.addActor(this.rightEdge);
            this.rightEdge.toBack();
        }
        // Runs after the superclass constructor so inputField, badgeStack and the tab buttons
        // already exist; scheduleAnalogUpdate does nothing if panelGroup is still null.
        this.setupChatControls();
        this.scheduleAnalogUpdate();
        // Resets font scales to 1; layoutChildren and layoutLabelsWithScale later set the scales
        // they need for the current transform.
        if (this.timeLabel != null) {
            this.timeLabel.setFontScale(1.0F);
        }
        if (this.amountLabel != null) {
            this.amountLabel.setFontScale(1.0F);
        }
        if (this.targetNameLabel != null) {
            this.targetNameLabel.setFontScale(1.0F);
        }
        if (this.questLogLabel != null) {
            this.questLogLabel.setFontScale(1.0F);
        }
        // The edit button is visible only in edit mode, one cell to the right of the chat button;
        // clicking it leaves edit mode and persists the layout.
        ImageButton.ImageButtonStyle editStyle = new ImageButton.ImageButtonStyle();
        editStyle.up = new NinePatchDrawable(Assets.buttonDefaultIdle);
        editStyle.down = new NinePatchDrawable(Assets.buttonDefaultActive);
        editStyle.imageUp = new TextureRegionDrawable(new TextureRegion(Assets.blankRegion));
        editStyle.imageDown = new TextureRegionDrawable(new TextureRegion(Assets.blankRegion));
        this.editButton = new ImageButton(editStyle);
        this.editButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                ChatOverlay.setEditMode(ChatOverlay.this, false);
                // Landscape and portrait positions go to separate settings arrays, read back in
                // layoutChildren through the matching getters; setFullscreen or setFixedZoom(true)
                // marks that those arrays hold positions. The arrays are cloned so later drags
                // don't change what was handed to settings.
                if (isLandscape(ChatOverlay.this)) {
                    settings.setBarAlpha(slotX.clone());
                    settings.setBarOffsets(slotY.clone());
                    settings.setBarHovered(getSlotEnabled(ChatOverlay.this).clone());
                    settings.setFullscreen(true);
                } else {
                    settings.setBarHeights(slotX.clone());
                    settings.setBarVelocities(slotY.clone());
                    settings.setBarActive(getSlotEnabled(ChatOverlay.this).clone());
                    settings.setFixedZoom(true);
                }
                // Saves, shows the status message, then relayouts; with editMode now false, the
                // pass hides the green groups and applies the slot enabled flags.
                SettingsStore.save(settings);
                connection.showStatus(Assets.getText(settings.getLanguage(), "id_msg_layout_saved"));
                ChatOverlay.this.layoutChildren(stage.getWidth(), stage.getHeight());
            }
        });
        stage.addActor(this.editButton);
        // Slot groups are moved by hand in drag(); DragAndDrop here supplies only the touch
        // tracking and the start and stop callbacks.
        this.dragAndDrop2 = new DragAndDrop();
        // Labels shown on each group, indexed by slot number.
        String[] slotNames = new String[]{"Quest/Map", "Buttons", "AnalogStick", "Inventory", "Equipment", "Skill 1", "Skill 2"};
        // A 1x1 translucent green texture stretched over each group; the pixmap is disposed once
        // uploaded, and the texture stays in use.
        Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pixmap.setColor(0.0F, 0.8F, 0.0F, 0.45F);
        pixmap.fill();
        TextureRegionDrawable highlight = new TextureRegionDrawable(new TextureRegion(new Texture(pixmap)));
        pixmap.dispose();
        int slot = 0;
        while (slot < 7) {
            Group group = new Group();
            Image background = new Image(highlight);
            background.setFillParent(true);
            group.addActor(background);
            Label slotLabel = LabelUtil.createLabel(slotNames[slot], Color.WHITE, true, 1);
            slotLabel.setFillParent(true);
            group.addActor(slotLabel);
            // Only slots 0, 2, 3 and 4 can be hidden, so only they get a checkbox; the button
            // cluster and the two skills are always shown.
            if (slot < 5 && slot != 1) {
                Image toggle = new Image(new TextureRegionDrawable(new TextureRegion(Assets.checkboxIdle)));
                toggle.setTouchable(Touchable.enabled);
                final int toggleIndex = slot;
                toggle.addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        // Flips the flag, swaps the checkbox image, and relayouts so
                        // updateVisibility applies the change at once.
                        getSlotEnabled(ChatOverlay.this)[toggleIndex] = !getSlotEnabled(ChatOverlay.this)[toggleIndex];
                        refreshSlotImageAt(ChatOverlay.this, toggleIndex);
                        ChatOverlay.this.layoutChildren(stage.getWidth(), stage.getHeight());
                    }
                });
                group.addActor(toggle);
                this.slotToggles[slot] = toggle;
            }
            // Groups stay hidden until layoutChildren runs with editMode set.
            group.setVisible(false);
            stage.addActor(group);
            this.slotGroups[slot] = group;
            final int index = slot;
            this.dragAndDrop2.addSource(new DragAndDrop.Source(group) {
                public float startX;
                public float startY;

                @Override
                public DragAndDrop.Payload dragStart(InputEvent event, float x, float y, int pointer) {
                    // Returning null cancels the drag, so groups can't be moved outside edit mode.
                    if (!isEditMode(ChatOverlay.this)) return null;
                    group.toFront();
                    // Remembers where inside the group the touch landed so the group moves with
                    // the finger instead of jumping its corner under it.
                    this.startX = x;
                    this.startY = y;
                    DragAndDrop.Payload payload = new DragAndDrop.Payload();
                    payload.setObject(index);
                    // A zero-size drag actor means DragAndDrop draws nothing; the group itself is
                    // moved in drag().
                    Actor drag = new Actor();
                    drag.setSize(0, 0);
                    payload.setDragActor(drag);
                    return payload;
                }

                @Override
                public void drag(InputEvent event, float x, float y, int pointer) {
                    // Keeps the grab offset and clamps inside the stage. Example: grabbed at (10,
                    // 5), pointer at stage (300, 200), so the group goes to (290, 195); x is
                    // capped at stage width minus group width.
                    float newX = event.getStageX() - this.startX;
                    float newY = event.getStageY() - this.startY;
                    group.setPosition(MathUtils.clamp(newX, 0.0F, stage.getWidth() - group.getWidth()), MathUtils.clamp(newY, 0.0F, stage.getHeight() - group.getHeight()));
                }

                @Override
                public void dragStop(InputEvent event, float x, float y, int pointer, DragAndDrop.Payload payload, DragAndDrop.Target target) {
                    // Commits the dropped position into the live slot arrays, and the relayout
                    // moves the real widgets there; nothing is persisted until editButton is
                    // clicked.
                    if (isEditMode(ChatOverlay.this)) {
                        slotX[index] = group.getX();
                        slotY[index] = group.getY();
                        ChatOverlay.this.layoutChildren(stage.getWidth(), stage.getHeight());
                    }
                }
            });
            slot++;
        }
    }

    /**
     * Lazily builds a style with no background and no vertical bar or knob, so chatScroll scrolls
     * without drawing scroll bars.
     */
    public static void ensureBlankScrollStyle() {
        if (blankScrollStyle != null) {
            return;
        }
        ScrollPane.ScrollPaneStyle style = new ScrollPane.ScrollPaneStyle();
        style.background = null;
        style.vScroll = null;
        style.vScrollKnob = null;
        blankScrollStyle = style;
    }

    /**
     * These static helpers just read, write or forward to the given overlay, and the anonymous
     * listeners in this class call them.
     */
    public static boolean isLandscape(ChatOverlay overlay) {
        return overlay.landscapeLayout;
    }

    public static boolean[] getSlotEnabled(ChatOverlay overlay) {
        return overlay.slotEnabled;
    }

    public static boolean isEditMode(ChatOverlay overlay) {
        return overlay.editMode;
    }

    public static int getActivePanel(ChatOverlay overlay) {
        return overlay.activePanel;
    }

    public static void setEditMode(ChatOverlay overlay, boolean editMode) {
        overlay.editMode = editMode;
    }

    public static void setActivePanel(ChatOverlay overlay, int panel) {
        overlay.activePanel = panel;
    }

    public static void dismissChat(ChatOverlay overlay) {
        overlay.closeChat();
    }

    public static void openChatInput(ChatOverlay overlay) {
        overlay.startChatInput();
    }

    public static void refreshMessageListFromTap(ChatOverlay overlay, boolean scrollToEnd) {
        overlay.refreshMessageList(scrollToEnd);
    }

    public static void refreshSlotImageAt(ChatOverlay overlay, int slot) {
        overlay.refreshSlotImage(slot);
    }

    /**
     * Hooks the system text editor to inputField, opens the chat, and starts the per-frame
     * keyboard tracking; nothing happens without a text host, without a field, or when the chat is
     * already open.
     */
    public final void startChatInput() {
        // While the chat is open its editor is up; a second listener would close the first and
        // with it the chat just opened.
        if (this.game.textInputHost != null && !this.chatOpen) {
            if (this.inputField != null) {
                // The color is copied before alpha is zeroed, and the submit and close callbacks
                // restore it.
                final Color originalColor = new Color(this.inputField.getColor());
                // The stage field is made fully transparent while the system editor shows the
                // text.
                this.inputField.getColor().a = 0.0F;
                this.game.textInputHost.setTextListener(new TextInputHost.TextInputListener() {
                    // Mirrors each edit into the field with line breaks removed, and shows the
                    // hint only while the text is empty.
                    public final void applyDraft(String text) {
                        String cleaned = text.replace("\n", "").replace("\r", "");
                        inputField.setText(cleaned);
                        if (hintLabel != null) {
                            hintLabel.setVisible(cleaned.isEmpty());
                        }
                    }

                    // Sends the cleaned text, then clears the editor. A blank submit (after trim)
                    // closes the input and unfocuses the field; a non-blank one keeps the chat
                    // open with the field transparent for the next message.
                    public final void applyText(String text, Color color) {
                        String cleaned = text.replace("\n", "").replace("\r", "");
                        inputField.setText(cleaned);
                        inputField.getColor().set(color);
                        boolean empty = cleaned.trim().isEmpty();
                        sendChatMessage(cleaned);
                        if (game.textInputHost != null) {
                            game.textInputHost.clearText();
                            if (empty) {
                                closeInput();
                            } else {
                                inputField.getColor().a = 0.0F;
                            }
                        }
                        if (empty && stage != null) {
                            stage.unfocus(inputField);
                        }
                    }

                    // Called when the editor closes: restores the field color, unfocuses it and
                    // closes the chat.
                    public final void applyColor(Color color) {
                        inputField.getColor().set(color);
                        if (stage != null) {
                            stage.unfocus(inputField);
                        }
                        dismissChat(ChatOverlay.this);
                    }

                    // The host may call back off the render thread; postRunnable runs each handler
                    // on the libGDX render thread before a later frame, where touching the stage
                    // is allowed.
                    @Override
                    public void onClose() {
                        Gdx.app.postRunnable(() -> this.applyColor(originalColor));
                    }

                    @Override
                    public void onTextUpdate(String text, int id) {
                        Gdx.app.postRunnable(() -> this.applyDraft(text));
                    }

                    @Override
                    public void onSubmit(String text) {
                        Gdx.app.postRunnable(() -> this.applyText(text, originalColor));
                    }
                });
                // openChat2 runs first so a restored draft is already in the field when showEditor
                // receives its current text.
                this.openChat2();
                this.game.textInputHost.showEditor(this.inputField.getText(), 40, 0, false);
                LoginSupport.attachKeyboard(this.game, this.stage, this.inputField);
                // Removing the previous action first keeps at most one keyboard-tracking action on
                // the field.
                if (this.keyboardPositionAction != null) {
                    this.inputField.removeAction(this.keyboardPositionAction);
                }
                // Re-attaches the keyboard on every act step while the input is open; closeChat
                // removes this action.
                RepeatAction keyboardAction = Actions.forever(Actions.run(() -> {
                    this.updateKeyboardPosition();
                }));
                this.keyboardPositionAction = keyboardAction;
                this.inputField.addAction(keyboardAction);
            }
        }
    }

    /**
     * Creates the erase button once; a click plays a sound, empties both the field and the host
     * editor, then refreshes the prompt and hint.
     */
    public final void createClearButton() {
        if (this.clearButton3 == null) {
            ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle();
            style.imageUp = new TextureRegionDrawable(new TextureRegion(Assets.eraseLineIdle));
            style.imageDown = new TextureRegionDrawable(new TextureRegion(Assets.eraseLineActive));
            this.clearButton3 = new ImageButton(style);
            this.clearButton3.getImage().setScaling(Scaling.fit);
            this.clearButton3.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    Sfx.play(3);
                    inputField.setText("");
                    TextInputHost textInput = game.textInputHost;
                    if (textInput != null) {
                        textInput.clearText();
                    }
                    refreshPrompt();
                    updateHintVisibility();
                }
            });
            this.stage.addActor(this.clearButton3);
        }
    }

    /**
     * Uses the normal input style's background, falls back to the focused style, and ends up with
     * a null drawable if neither exists; it ignores touches so taps reach the clear button.
     */
    public final void createFieldBackground() {
        if (this.fieldBackground == null) {
            TextField.TextFieldStyle style = this.inputStyle;
            if (style == null && this.focusedFieldStyle != null) {
                style = this.focusedFieldStyle;
            }
            Drawable background = style != null ? style.background : null;
            this.fieldBackground = new Image(background);
            this.fieldBackground.setTouchable(Touchable.disabled);
            this.stage.addActor(this.fieldBackground);
        }
    }

    /**
     * Created untouchable; layoutChildren enables it and stretches it over the stage only while
     * the chat is open.
     */
    public final void createTouchOverlay() {
        if (this.touchOverlay == null) {
            this.touchOverlay = new Actor();
            this.touchOverlay.setTouchable(Touchable.disabled);
            this.touchOverlay.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    TextInputHost textInput = game.textInputHost;
                    if (textInput != null) {
                        textInput.hideEditor();
                    }
                    dismissChat(ChatOverlay.this);
                }
            });
            this.stage.addActor(this.touchOverlay);
        }
    }

    /**
     * A progress of zero or below hides the target banner and stops any actions still running on
     * it.
     */
    @Override
    public void updateProgress(int index, float progress) {
        super.updateProgress(index, progress);
        if (progress <= 0.0F) {
            if (this.targetBanner != null) {
                this.targetBanner.clearActions();
                this.targetBanner.setVisible(false);
            }
        }
    }

    /**
     * Runs on the repeating timer: only while the chat panel is visible, the chat is open and the
     * badge is shown, it lets refreshState decide the title and then keeps the title bubble 2 px
     * above the badge. It skips badges whose scaled height is 1 or less, which have not been laid
     * out yet.
     */
    public final void updateAnalogStick() {
        if (this.isChatVisible()) {
            if (this.chatOpen) {
                if (this.chatLabelHolder != null) {
                    if (this.badgeStack != null) {
                        if (this.badgeStack.isVisible()) {
                            this.refreshState();
                            if (!this.chatLabelHolder.isVisible()) {
                                this.hideChatTitle();
                            } else {
                                // Uses scaled sizes because badgeStack may carry a transform
                                // scale.
                                float badgeHeight = this.badgeStack.getHeight() * this.badgeStack.getScaleY();
                                if (badgeHeight > 1.0F) {
                                    float badgeX = this.badgeStack.getX();
                                    float badgeWidth = this.badgeStack.getWidth() * this.badgeStack.getScaleX();
                                    this.layoutChatBubble(badgeX, this.badgeStack.getY() + badgeHeight + 2.0F, badgeWidth, badgeHeight);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds a forever sequence to panelGroup that calls updateAnalogStick about every 0.033 s
     * (roughly 30 times a second). If panelGroup is null the flag stays false, so a later call can
     * still schedule it.
     */
    public final void scheduleAnalogUpdate() {
        if (!this.inputScheduled) {
            if (this.panelGroup != null) {
                this.inputScheduled = true;
                Action delay = Actions.delay(0.033F);
                Action update = Actions.run(() -> {
                    this.updateAnalogStick();
                });
                this.panelGroup.addAction(Actions.forever(Actions.sequence(delay, update)));
            }
        }
    }

    /**
     * Makes the title holder untransformed at scale 1 and its label unwrapped; alignment 9
     * combines Align.left (8) and Align.center (1), which gives left-aligned, vertically centered
     * text.
     */
    public final void configureTitleGroup() {
        if (this.chatLabelHolder != null) {
            this.chatLabelHolder.setTransform(false);
            this.chatLabelHolder.setScale(1.0F);
            Actor content = this.chatLabelHolder.getActor();
            if (content instanceof Label) {
                Label label = (Label) content;
                label.setFontScale(1.0F);
                label.setWrap(false);
                label.setAlignment(9);
            }
            this.chatLabelHolder.invalidateHierarchy();
            this.chatLabelHolder.pack();
        }
    }

    /**
     * Draws the "chat with" bubble over the given rectangle: background over the whole rectangle,
     * the caption 10 px in from the left, and the partner-name holder from 70% of the width to 10
     * px before the right edge.
     */
    public final void layoutChatBubble(float x, float y, float width, float height) {
        if (this.chatLabelHolder != null) {
            this.createChatTitle();
            this.chatTitleBackground.setVisible(true);
            this.chatTitleBackground.setPosition((float) Math.round(x), (float) Math.round(y));
            this.chatTitleBackground.setSize((float) Math.round(width), (float) Math.round(height));
            this.chatTitleBackground.toFront();
            String language = this.settings != null ? this.settings.getLanguage() : null;
            // The name holder starts at 70% of the bubble width. Example: x 0, width 300, height
            // 40 gives holderX 210 and holderWidth 300 - 10 - 210 = 80.
            float titleWidth = width * 0.7F;
            this.chatWithLabel.setVisible(true);
            String title = Assets.getText(language, "id_chat_with");
            // Falls back to the fixed literal when the language table has no entry.
            if (title == null) {
                title = "Chat com";
            }
            this.chatWithLabel.setText(title + ":");
            this.chatWithLabel.setFontScale(1.15F);
            this.chatWithLabel.setAlignment(Align.left);
            this.chatWithLabel.pack();
            // Vertically centers the packed caption in the bubble, rounded to whole pixels.
            this.chatWithLabel.setPosition((float) Math.round(x + 10.0F), (float) Math.round(y + (height - this.chatWithLabel.getHeight()) / 2.0F));
            this.chatWithLabel.toFront();
            if (this.chatTarget != null) {
                this.chatPartnerLabel.setText(this.chatTarget);
            }
            this.configureTitleGroup();
            // configureTitleGroup has just reset the font scale to 1; the partner name is then
            // shrunk to 0.85.
            if (this.chatLabelHolder.getActor() instanceof Label) {
                this.chatLabelHolder.getActor().setFontScale(0.85F);
            }
            this.chatLabelHolder.pack();
            float holderX = x + titleWidth;
            float holderWidth = x + width - 10.0F - holderX;
            // The holder is never narrower than the bubble is tall, even if the 70% split leaves
            // less room.
            holderWidth = Math.max(height, holderWidth);
            this.chatLabelHolder.setVisible(true);
            this.chatLabelHolder.setBounds((float) Math.round(holderX), (float) Math.round(y), (float) Math.round(holderWidth), (float) Math.round(height));
            this.chatLabelHolder.toFront();
        }
    }

    /**
     * Rebuilds the chat list from the active channel's messages, one wrapped, untouchable label
     * per message. It keeps the view pinned to the newest message when asked or when it was
     * already near the bottom.
     */
    public final void refreshMessageList(boolean scrollToEnd) {
        if (this.chatTable != null) {
            if (this.chatScroll != null) {
                this.chatScroll.setTouchable(Touchable.enabled);
                this.chatScroll.setFlickScroll(true);
                this.chatScroll.setScrollingDisabled(true, false);
                this.chatScroll.setFadeScrollBars(false);
                // Leaves 22 px of the scroll width (16 + 6) as margin beside the text;
                // updateMessageLabelWidths uses the same reduction.
                float labelWidth = Math.max(0.0F, this.chatScroll.getWidth() - 16.0F - 6.0F);
                // Must be read before clear(), because clearing and repacking change the scroll
                // position. A list that still fits (max 0) counts as at the bottom.
                boolean atBottom = this.chatScroll.getScrollY() >= this.chatScroll.getMaxY() * 0.97F;
                this.chatTable.clear();
                this.chatTable.setTouchable(Touchable.disabled);
                this.chatTable.top().left().pad(4.0F);
                this.chatTable.defaults().expandX().fillX().left();
                List<String> messages = this.getActiveMessages();
                for (int i = 0; i < messages.size(); ++i) {
                    String message = messages.get(i);
                    // Null entries become empty labels, so the row count still matches the list.
                    if (message == null) {
                        message = "";
                    }
                    Label label = LabelUtil.createLabel(message, Color.WHITE, true, 8);
                    // Markup is a flag on the BitmapFont data, so setting it here affects every
                    // label sharing that font.
                    label.getStyle().font.getData().markupEnabled = true;
                    label.setText(message);
                    label.setFontScale(1.0F);
                    label.setWrap(true);
                    label.setAlignment(Align.left);
                    label.setTouchable(Touchable.disabled);
                    label.setWidth(labelWidth);
                    this.chatTable.add(label).width(labelWidth).expandX().fillX().left().row();
                }
                // Packs the table and lays out the pane so getMaxY reflects the new content before
                // any scroll.
                this.chatTable.invalidateHierarchy();
                this.chatTable.pack();
                this.chatScroll.layout();
                // Example: maxY 200 and scrollY 195 gives 195 >= 194, so the view counts as at the
                // bottom and jumps to the end.
                if (scrollToEnd || atBottom) {
                    this.chatScroll.setScrollY(this.chatScroll.getMaxY());
                    // Snaps the visual position to the target instead of letting the pane animate
                    // there.
                    this.chatScroll.updateVisualScroll();
                }
            }
        }
    }

    /**
     * Hides the caption background, the "chat with" label and the partner-name holder; each may
     * still be null.
     */
    public final void hideChatTitle() {
        if (this.chatTitleBackground != null) {
            this.chatTitleBackground.setVisible(false);
        }
        if (this.chatWithLabel != null) {
            this.chatWithLabel.setVisible(false);
        }
        if (this.chatLabelHolder != null) {
            this.chatLabelHolder.setVisible(false);
        }
    }

    /**
     * Enters open state: creates the tap-outside catcher, focuses the field, restores the draft,
     * sets chatOpen, then refreshes the prompt, hint and list scrolled to the end.
     */
    public final void openChat2() {
        this.createTouchOverlay();
        if (this.stage != null && this.inputField != null) {
            this.stage.setKeyboardFocus(this.inputField);
        }
        // A private chat with a pending name starts from an empty draft.
        if (this.channel == ChatChannel.PRIVATE && this.hasName) {
            this.draftText = "";
        } else if (this.inputField != null && !this.draftText.isEmpty() && this.inputField.getText().isEmpty()) {
            this.inputField.setText(this.draftText);
            this.inputField.setCursorPosition(this.draftText.length());
        }
        boolean wasOpen = this.chatOpen;
        this.chatOpen = true;
        // A full relayout happens only on the closed-to-open transition.
        if (!wasOpen && this.stage != null) {
            this.layoutChildren(this.stage.getWidth(), this.stage.getHeight());
        }
        this.refreshPrompt();
        this.updateHintVisibility();
        this.refreshMessageList(true);
    }

    /**
     * While the chat is closed the hint is always shown; when open, the superclass decides from
     * the field's contents.
     */
    @Override
    public void updateHintVisibility() {
        Actor hint = this.hintLabel;
        if (hint != null && this.inputField != null) {
            if (!this.chatOpen) {
                hint.setVisible(true);
            } else {
                super.updateHintVisibility();
            }
        }
    }

    /**
     * Leaves open state: stops keyboard tracking, drops focus, clears any pending name, stores
     * unsent text as draft and empties the field, then relayouts if it was open.
     */
    public final void closeChat() {
        boolean wasOpen = this.chatOpen;
        if (this.keyboardPositionAction != null) {
            if (this.inputField != null) {
                this.inputField.removeAction(this.keyboardPositionAction);
            }
            this.keyboardPositionAction = null;
        }
        if (this.stage != null) {
            this.stage.setKeyboardFocus(null);
            if (this.inputField != null) {
                this.stage.unfocus(this.inputField);
            }
        }
        // This runs before the draft is saved, so when a name was pending the field is already
        // empty and the draft becomes "".
        this.clearPendingInput();
        if (wasOpen && this.inputField != null) {
            this.draftText = this.inputField.getText();
            if (!this.draftText.isEmpty()) {
                this.inputField.setText("");
            }
        }
        this.chatOpen = false;
        if (wasOpen && this.stage != null) {
            this.layoutChildren(this.stage.getWidth(), this.stage.getHeight());
        }
        this.refreshPrompt();
        this.updateHintVisibility();
        this.refreshMessageList(true);
    }

    /**
     * After the superclass opens the private chat, the overlay stays in its closed bar layout with
     * no keyboard focus until the user taps the badge.
     */
    @Override
    public void openPrivateChat(String name) {
        super.openPrivateChat(name);
        this.scheduleAnalogUpdate();
        this.chatOpen = false;
        if (this.stage != null) {
            this.stage.setKeyboardFocus(null);
        }
        if (this.stage != null) {
            this.layoutChildren(this.stage.getWidth(), this.stage.getHeight());
        }
        this.refreshMessageList(true);
    }

    /**
     * Shows the whole chat panel in its closed bar form: panel, badge, enabled field and container
     * become visible, focus is dropped, and the layout and list are refreshed.
     */
    @Override
    public void showChatPanelAlt() {
        if (this.panelGroup != null) {
            this.chatOpen = false;
            this.panelGroup.setVisible(true);
            if (this.badgeStack != null) {
                this.badgeStack.setVisible(true);
            }
            if (this.inputField != null) {
                this.inputField.setVisible(true);
                this.inputField.setDisabled(false);
            }
            if (this.fieldContainer != null) {
                this.fieldContainer.setVisible(true);
            }
            if (this.stage != null) {
                this.stage.setKeyboardFocus(null);
            }
            this.refreshPrompt();
            this.updateHintVisibility();
            this.refreshState();
            this.scheduleAnalogUpdate();
            if (this.stage != null) {
                this.layoutChildren(this.stage.getWidth(), this.stage.getHeight());
            }
            this.refreshMessageList(true);
        }
    }

    /**
     * Opens the chat straight into text input and makes sure the title timer is running.
     */
    @Override
    public void showChatPanel() {
        this.startChatInput();
        this.scheduleAnalogUpdate();
    }

    /**
     * The title shows only while the chat is open, the badge is visible, the channel is PRIVATE, a
     * target is set and no name is pending; in every other case it is hidden.
     */
    @Override
    public void refreshState() {
        if (!this.chatOpen
                || this.badgeStack == null
                || !this.badgeStack.isVisible()
                || this.channel != ChatChannel.PRIVATE
                || this.chatTarget == null) {
            this.hideChatTitle();
        } else if (this.hasName) {
            this.hideChatTitle();
        } else {
            if (this.chatLabelHolder != null) {
                this.chatLabelHolder.setVisible(true);
            }
            if (this.chatTitleBackground != null) {
                this.chatTitleBackground.setVisible(true);
            }
            if (this.chatWithLabel != null) {
                this.chatWithLabel.setVisible(true);
            }
        }
    }

    /**
     * Only acts when a name is pending: clears the flag and the field, then refreshes prompt, hint
     * and title.
     */
    public final void clearPendingInput() {
        if (this.hasName) {
            this.hasName = false;
            if (this.inputField != null) {
                this.inputField.setText("");
            }
            this.refreshPrompt();
            this.updateHintVisibility();
            this.refreshState();
        }
    }

    /**
     * Like closeChat it stores the draft and drops focus, but it relayouts even when already
     * closed and leaves the keyboard action and pending name as they are.
     */
    @Override
    public void closeKeepingDraft() {
        boolean wasOpen = this.chatOpen;
        this.chatOpen = false;
        if (wasOpen && this.inputField != null) {
            this.draftText = this.inputField.getText();
            if (!this.draftText.isEmpty()) {
                this.inputField.setText("");
            }
        }
        if (this.stage != null) {
            this.stage.setKeyboardFocus(null);
        }
        if (this.stage != null) {
            this.layoutChildren(this.stage.getWidth(), this.stage.getHeight());
        }
    }

    /**
     * Money and time changes re-place the footer, whose scale depends on its packed width.
     */
    @Override
    public void setAmount(long amount) {
        super.setAmount(amount);
        if (this.stage != null) {
            this.layoutLabelsWithScale(this.stage.getWidth(), this.stage.getHeight());
        }
    }

    @Override
    public void setTime(long time) {
        super.setTime(time);
        if (this.stage != null) {
            this.layoutLabelsWithScale(this.stage.getWidth(), this.stage.getHeight());
        }
    }

    /**
     * Fits footerTable into one block width above the right column and scales its labels inversely
     * so text size stays put. It does nothing unless the footer is visible, and layoutChildren
     * hides it on every pass.
     */
    public final void layoutLabelsWithScale(float width, float height) {
        if (this.footerTable != null) {
            if (this.footerTable.isVisible()) {
                float cellSize = this.settings.getCellSize();
                float scale = this.settings.cameraDistance;
                // A block is three scaled cells plus two 2 px gaps. Example: cell 32, distance 1.5
                // gives 32 * 1.5 * 3 + 4 = 148.
                float blockSize = cellSize * scale * 3.0F + 4.0F;
                float footerX = width - 4.0F - blockSize;
                this.footerTable.pack();
                float footerWidth = this.footerTable.getWidth();
                // Example: block 148 and packed width 80 give a table scale of 1.85 and a label
                // font scale of about 0.54; the scale never goes below 1, and a zero width uses
                // the camera scale instead.
                float footerScale = Math.max(footerWidth > 0.0F ? blockSize / footerWidth : scale, 1.0F);
                if (this.timeLabel != null) {
                    this.timeLabel.setFontScale(1.0F / footerScale);
                }
                if (this.amountLabel != null) {
                    this.amountLabel.setFontScale(1.0F / footerScale);
                }
                // Origin 12 is Align.bottom | Align.left, so the scale grows the table up and to
                // the right from its position.
                this.footerTable.setTransform(true);
                this.footerTable.setScale(footerScale);
                this.footerTable.setOrigin(12);
                float footerY = 4.0F + blockSize + 2.0F;
                this.footerTable.setPosition((float) Math.round(footerX), (float) Math.round(footerY));
                this.footerTable.toFront();
                // Keeps the footer drawn above the HUD anchor, then restacks the overlay, menu and
                // logout dialog above it.
                if (this.anchorImage != null && this.footerTable.getZIndex() <= this.anchorImage.getZIndex()) {
                    this.footerTable.setZIndex(this.anchorImage.getZIndex() + 1);
                }
                if (this.isOverlayShown() && this.overlayGroup2 != null) {
                    if (this.overlayActor != null) {
                        this.overlayActor.toFront();
                    }
                    this.overlayGroup2.toFront();
                    if (this.closeButton2 != null) {
                        this.closeButton2.toFront();
                    }
                }
                if (this.isMenuVisible()) {
                    if (this.layoutMenu != null) {
                        this.layoutMenu.toFront();
                    }
                }
                if (this.logoutDialog != null) {
                    this.logoutDialog.toFront();
                }
            }
        }
    }

    /**
     * Places every HUD widget for the given stage size. The order is: per-orientation save and
     * restore of slot positions, edge blockers, equipment, buttons, inventory, slot-0 panel,
     * stick, chat, HUD bars, banner, superclass panels, then z-order, edit groups and visibility.
     * Each step reads sizes from the same blockSize and scaledCell values.
     */
    @Override
    public void layoutChildren(float width, float height) {
        // Replaces any slot array that was nulled or shortened, so the fixed indexing 0..6 below
        // stays in range.
        if (this.slotX == null || this.slotX.length < 7) {
            this.slotX = new float[7];
        }
        if (this.slotY == null || this.slotY.length < 7) {
            this.slotY = new float[7];
        }
        if (this.slotGroups == null || this.slotGroups.length < 7) {
            this.slotGroups = new Group[7];
        }
        if (this.slotEnabled == null || this.slotEnabled.length < 7) {
            this.slotEnabled = new boolean[7];
        }
        if (this.slotToggles == null || this.slotToggles.length < 7) {
            this.slotToggles = new Image[7];
        }
        // Square stages take the landscape path.
        boolean landscape = width >= height;
        this.landscapeLayout = landscape;

        // Salvar posições da orientação anterior quando a orientação mudar
        if (this.lastLandscape == null || this.lastLandscape.booleanValue() != landscape) {
            // On the very first pass there is nothing to save; on a switch, the current arrays are
            // copied into the orientation being left.
            if (this.lastLandscape != null) {
                // Salvar posições atuais na orientação anterior
                float[] previousX = this.lastLandscape ? this.landscapeX : this.portraitX;
                float[] previousY = this.lastLandscape ? this.landscapeY : this.portraitY;
                boolean[] previousEnabled = this.lastLandscape ? this.landscapeEnabled : this.portraitEnabled;
                System.arraycopy(this.slotX, 0, previousX, 0, 7);
                System.arraycopy(this.slotY, 0, previousY, 0, 7);
                System.arraycopy(this.slotEnabled, 0, previousEnabled, 0, 7);
            }
            this.lastLandscape = landscape;
            // Mudança de orientação: recalcular o layout para a nova orientação
            this.layoutValid = false;
            // Edit mode is dropped on rotation, so drags don't carry over between layouts.
            if (this.editMode) {
                this.editMode = false;
            }
        }
        // The camera distance is derived from the shorter stage side and then read back as the
        // scale for every cell below.
        if (this.settings != null) {
            this.settings.setCameraDistance(Math.min(width, height));
        }

        float cellSize = this.settings.getCellSize();
        float scale = this.settings.cameraDistance;
        float scaledCell = cellSize * scale;
        // A block fits a 3x3 grid of scaled cells with 2 px gaps. Example: cell 32, scale 1.5
        // gives scaledCell 48 and blockSize 48 * 3 + 4 = 148.
        float blockSize = scaledCell * 3.0F + 4.0F;

        // Source order when reloading: in-memory arrays for this orientation, then settings if
        // their flag is set, then computed defaults.
        if (!this.layoutValid) {
            // Restaurar layout salvo pelo usuário para a orientação atual
            if (landscape ? this.landscapeSaved : this.portraitSaved) {
                // Copies the saved arrays for the current orientation back into the live arrays,
                // then refreshes each checkbox image.
                float[] savedX = landscape ? this.landscapeX : this.portraitX;
                float[] savedY = landscape ? this.landscapeY : this.portraitY;
                boolean[] savedEnabled = landscape ? this.landscapeEnabled : this.portraitEnabled;
                System.arraycopy(savedX, 0, this.slotX, 0, 7);
                System.arraycopy(savedY, 0, this.slotY, 0, 7);
                System.arraycopy(savedEnabled, 0, this.slotEnabled, 0, 7);
                for (int i = 0; i < 7; ++i) {
                    this.refreshSlotImage(i);
                }
            } else if (landscape ? this.settings.getFullscreen() : this.settings.getFixedZoom()) {
                float[] storedX = landscape ? this.settings.getBarAlpha() : this.settings.getBarHeights();
                float[] storedY = landscape ? this.settings.getBarOffsets() : this.settings.getBarVelocities();
                for (int i = 0; i < 7; ++i) {
                    this.slotX[i] = storedX[i];
                    this.slotY[i] = storedY[i];
                }
                // Restaurar estados enabled: barHovered=landscape, barActive=portrait
                boolean[] storedEnabled = landscape ? this.settings.getBarHovered() : this.settings.getBarActive();
                // Settings without enabled flags leave the current flags unchanged.
                if (storedEnabled != null) {
                    for (int i = 0; i < 5 && i < storedEnabled.length; ++i) {
                        // Only slots 0..4 are read, and slot 1 is forced visible even if the
                        // stored value says otherwise.
                        this.slotEnabled[i] = i == 1 ? false : storedEnabled[i];
                        this.refreshSlotImage(i);
                    }
                }
            } else if (landscape) {
                // Example, with blockSize 148, scaledCell 48 and height 720: questSize is 133.2,
                // slot 0 is at (11.4, 582.8), slot 1 at y 482.8 and slot 2 at y 332.8.
                float rightColumnX = width - 4.0F - blockSize;
                float defaultQuestSize = blockSize * 0.9F;
                float buttonsHeight = scaledCell * 2.0F;
                this.slotX[0] = (blockSize - defaultQuestSize) / 2.0F + 4.0F;
                float defaultQuestY = this.slotY[0] = height - 4.0F - defaultQuestSize;
                this.slotX[1] = 4.0F;
                float defaultButtonsY = this.slotY[1] = defaultQuestY - 2.0F - (buttonsHeight + 2.0F);
                this.slotX[2] = 4.0F;
                this.slotY[2] = defaultButtonsY - 2.0F - blockSize;
                this.slotX[4] = rightColumnX;
                float defaultEquipmentY = this.slotY[4] = height - 39.0F - blockSize;
                // The two skill cells plus their 10 px gap are as wide as buttonsHeight + 10, so
                // this centers the pair within the right column.
                float skillX = this.slotX[5] = (blockSize - (buttonsHeight + 10.0F)) / 2.0F + rightColumnX;
                float skillY = defaultEquipmentY - 20.0F - scaledCell;
                this.slotY[5] = skillY;
                this.slotX[6] = skillX + scaledCell + 10.0F;
                this.slotY[6] = skillY;
                this.slotX[3] = rightColumnX;
                this.slotY[3] = skillY - 20.0F - blockSize;
            } else {
                float buttonsWidth = scaledCell * 2.0F + 2.0F;
                float rightX = width - 4.0F;
                float rightColumnX = rightX - blockSize;
                // The second row starts one block plus the 4 px margin plus a 20 px gap up.
                // Example: block 148 gives rowY 172 and skillY 322.
                float rowY = blockSize + 4.0F + 20.0F;
                float skillY = rowY + blockSize + 2.0F;
                float skillX = rightX - buttonsWidth;
                this.slotX[0] = 4.0F;
                this.slotY[0] = rowY + (blockSize - blockSize * 0.9F) / 2.0F;
                this.slotX[1] = rightColumnX - 10.0F - buttonsWidth;
                this.slotY[1] = rowY;
                this.slotX[2] = 0.4F * scaledCell + 4.0F;
                this.slotY[2] = 4.0F;
                this.slotX[3] = rightColumnX;
                this.slotY[3] = rowY;
                this.slotX[4] = rightColumnX;
                this.slotY[4] = 4.0F;
                this.slotX[5] = skillX;
                this.slotY[5] = skillY;
                this.slotX[6] = skillX + scaledCell + 2.0F;
                this.slotY[6] = skillY;
            }

            // Marcar layout como válido para a orientação atual
            if (landscape) {
                this.landscapeSaved = true;
            } else {
                this.portraitSaved = true;
            }
            // Marking this orientation as saved means later passes, and a return after rotating
            // away, use the in-memory arrays instead of recomputing.
            this.layoutValid = true;
        }

        // Local copies of the slot corners used by the placement code below.
        float questX = this.slotX[0];
        float questY = this.slotY[0];
        float buttonsX = this.slotX[1];
        float buttonsY = this.slotY[1];
        float stickX = this.slotX[2];
        float stickY = this.slotY[2];
        float inventoryX = this.slotX[3];
        float inventoryY = this.slotY[3];
        float equipmentX = this.slotX[4];
        float equipmentY = this.slotY[4];
        // Fresh drawables for the default button up and down looks, applied to every button this
        // pass; a missing patch gives a null drawable.
        NinePatch normalPatch = Assets.buttonDefaultIdle;
        NinePatchDrawable upDrawable = normalPatch != null ? new NinePatchDrawable(normalPatch) : null;
        NinePatch pressedPatch = Assets.buttonDefaultActive;
        NinePatchDrawable downDrawable = pressedPatch != null ? new NinePatchDrawable(pressedPatch) : null;
        // The footer is hidden on every layout, so layoutLabelsWithScale only acts after something
        // makes it visible again.
        if (this.footerTable != null) {
            this.footerTable.setVisible(false);
        }
        // Landscape reserves a column of block + 8 on each side and narrows the play area to the
        // space between them; portrait keeps the full width and covers the bottom strip instead.
        if (landscape) {
            float edgeWidth = blockSize + 8.0F;
            if (this.leftEdge != null) {
                this.leftEdge.setVisible(true);
                this.leftEdge.setSize(edgeWidth, height);
                this.leftEdge.setPosition(0.0F, 0.0F);
                this.leftEdge.toBack();
            }
            if (this.rightEdge != null) {
                this.rightEdge.setVisible(true);
                this.rightEdge.setSize(edgeWidth, height);
                this.rightEdge.setPosition(width - edgeWidth, 0.0F);
                this.rightEdge.toBack();
            }
            // These statics on GameScreen are shared by every instance.
            GameScreen.playAreaLeft = edgeWidth;
            GameScreen.playAreaRight = width - edgeWidth;
        } else {
            GameScreen.playAreaLeft = 0.0F;
            GameScreen.playAreaRight = width;
            // The strip height is 2 * block + 28, the two bottom rows with their margins and gap.
            // Example: block 148 gives 324.
            float edgeHeight = this.computeBubbleWidth(blockSize, 4.0F, 20.0F);
            if (this.rightEdge != null) {
                this.rightEdge.setVisible(false);
            }
            if (this.leftEdge != null) {
                this.leftEdge.setVisible(true);
                this.leftEdge.setSize(width, edgeHeight);
                this.leftEdge.setPosition(0.0F, 0.0F);
                this.leftEdge.toBack();
            }
        }
        // Column and row of each equipment stack in the 3x3 equipment grid. Cell (1,1) is left for
        // gridCenterImage and cell (1,0) for closeButton2.
        int[][] gridCells = new int[][]{{1, 2}, {0, 2}, {2, 1}, {0, 0}, {2, 2}, {0, 1}, {2, 0}};
        for (int i = 0; i < 7; ++i) {
            Stack[] stacks = this.equipmentStacks;
            // Places at most as many stacks as the array holds, up to seven.
            if (i >= stacks.length) {
                break;
            }
            int column = gridCells[i][0];
            int row = gridCells[i][1];
            Stack stack = stacks[i];
            if (stack != null) {
                // Each stack is sized one unscaled cell and scaled from its lower-left corner, so
                // on screen it covers scaledCell. Example: column 2, row 1 lands at (equipmentX +
                // 2 * step, equipmentY + step).
                stack.setSize(cellSize, cellSize);
                stack.setTransform(true);
                stack.setScale(scale);
                stack.setOrigin(12);
                float step = scaledCell + 2.0F;
                stack.setPosition((float) column * step + equipmentX, equipmentY + (float) row * step);
                stack.setVisible(true);
                stack.toFront();
                // The stack itself ignores touches, and only its children can be hit.
                stack.setTouchable(Touchable.childrenOnly);
                Iterator iterator = stack.getChildren().iterator();
                while (iterator.hasNext()) {
                    Actor child = (Actor) iterator.next();
                    // Button children fill the stack and fit their image; plain images fill it
                    // without scaling their texture.
                    if (child instanceof ImageButton) {
                        ImageButton button = (ImageButton) child;
                        button.setFillParent(true);
                        if (button.getImage() != null) {
                            button.getImage().setScaling(Scaling.fit);
                        }
                    } else if (child instanceof Image) {
                        Image image = (Image) child;
                        image.setFillParent(true);
                        image.setScaling(Scaling.none);
                    }
                }
            }
        }
        // Placed at the middle cell of the equipment grid, one step right and one step up from the
        // slot corner.
        if (this.gridCenterImage != null) {
            this.gridCenterImage.setSize(cellSize, cellSize);
            this.gridCenterImage.setOrigin(12);
            this.gridCenterImage.setScale(scale);
            float offset = (scaledCell + 2.0F) * 1.0F;
            this.gridCenterImage.setPosition(equipmentX + offset, equipmentY + offset);
            this.gridCenterImage.setScaling(Scaling.none);
            this.gridCenterImage.setTouchable(Touchable.disabled);
            this.gridCenterImage.toFront();
        }
        // closeButton2 takes the bottom-middle equipment cell.
        if (this.closeButton2 != null) {
            this.placeButton(this.closeButton2, cellSize, scale, equipmentX + (scaledCell + 2.0F) * 1.0F, equipmentY);
        }
        // Each of these buttons is created once, on the first layout that finds it null, and
        // placed on every pass.
        if (this.modeButton == null) {
            ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle();
            style.up = upDrawable;
            style.down = downDrawable;
            style.imageUp = new TextureRegionDrawable(new TextureRegion(Assets.switchIdle));
            style.imageDown = new TextureRegionDrawable(new TextureRegion(Assets.switchActive));
            this.modeButton = new ImageButton(style);
            this.modeButton.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // Cycles 0 to 1 to 2 and back to 0, then relayouts so the matching slot-0
                    // widget is shown.
                    setActivePanel(ChatOverlay.this, (getActivePanel(ChatOverlay.this) + 1) % 3);
                    if (stage != null) {
                        layoutChildren(stage.getWidth(), stage.getHeight());
                    }
                }
            });
            this.stage.addActor(this.modeButton);
        }
        // This button gets only the shared background; no image or listener is set here.
        if (this.toggleButton2 == null) {
            ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle();
            style.up = upDrawable;
            style.down = downDrawable;
            this.toggleButton2 = new ImageButton(style);
            this.stage.addActor(this.toggleButton2);
        }
        if (this.buyPotionButton == null) {
            ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle();
            style.up = upDrawable;
            style.down = downDrawable;
            style.imageUp = new TextureRegionDrawable(new TextureRegion(Assets.buyPotIdle));
            style.imageDown = new TextureRegionDrawable(new TextureRegion(Assets.buyPotActive));
            this.buyPotionButton = new ImageButton(style);
            this.buyPotionButton.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // Clicks are ignored while busy or while the overlay is shown.
                    if (!busy) {
                        if (!isOverlayShown()) {
                            Sfx.play(3);
                            connection.dispatch(0, 141);
                        }
                    }
                }
            });
            this.stage.addActor(this.buyPotionButton);
        }
        if (this.logoutButton == null) {
            ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle();
            style.up = upDrawable;
            style.down = downDrawable;
            style.imageUp = new TextureRegionDrawable(new TextureRegion(Assets.logoutIdle));
            style.imageDown = new TextureRegionDrawable(new TextureRegion(Assets.logoutActive));
            this.logoutButton = new ImageButton(style);
            this.logoutButton.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    showLogoutDialog();
                }
            });
            this.stage.addActor(this.logoutButton);
        }
        // Slot 1 holds six buttons: in landscape a 3-wide by 2-high grid (mode, toggle, menu over
        // potion, center, logout); in portrait 2 wide by 3 high (mode, toggle over potion, center
        // over menu, logout). topY and middleX are reused for anchorButton below.
        float topY;
        float middleX;
        if (landscape) {
            float step = scaledCell + 2.0F;
            float oneStep = step * 1.0F;
            middleX = buttonsX + oneStep;
            float rightX = buttonsX + step * 2.0F;
            topY = buttonsY + oneStep;
            this.placeButton(this.modeButton, cellSize, scale, buttonsX, topY);
            this.placeButton(this.toggleButton2, cellSize, scale, middleX, topY);
            if (this.menuButton != null) {
                this.placeButton(this.menuButton, cellSize, scale, rightX, topY);
            }
            this.placeButton(this.buyPotionButton, cellSize, scale, buttonsX, buttonsY);
            if (this.centerButton != null) {
                this.placeButton(this.centerButton, cellSize, scale, middleX, buttonsY);
            }
            this.placeButton(this.logoutButton, cellSize, scale, rightX, buttonsY);
        } else {
            float step = scaledCell + 2.0F;
            topY = buttonsY + step * 2.0F;
            this.placeButton(this.modeButton, cellSize, scale, buttonsX, topY);
            float oneStep = step * 1.0F;
            middleX = buttonsX + oneStep;
            this.placeButton(this.toggleButton2, cellSize, scale, middleX, topY);
            if (this.centerButton != null) {
                this.placeButton(this.centerButton, cellSize, scale, middleX, buttonsY + oneStep);
            }
            this.placeButton(this.buyPotionButton, cellSize, scale, buttonsX, buttonsY + oneStep);
            if (this.menuButton != null) {
                this.placeButton(this.menuButton, cellSize, scale, buttonsX, buttonsY);
            }
            this.placeButton(this.logoutButton, cellSize, scale, middleX, buttonsY);
        }
        // Buttons owned by the superclass get the same backgrounds as the rest of the cluster.
        if (this.centerButton != null) {
            ImageButton.ImageButtonStyle style = this.centerButton.getStyle();
            style.up = upDrawable;
            style.down = downDrawable;
            this.centerButton.setStyle(style);
        }
        if (this.menuButton != null) {
            ImageButton.ImageButtonStyle style = this.menuButton.getStyle();
            style.up = upDrawable;
            style.down = downDrawable;
            this.menuButton.setStyle(style);
        }
        // anchorButton is drawn on the same cell as toggleButton2, and buttonOverlay is removed
        // from the stage and dropped for good.
        if (this.anchorButton != null) {
            ImageButton.ImageButtonStyle style = this.anchorButton.getStyle();
            style.up = upDrawable;
            style.down = downDrawable;
            this.anchorButton.setStyle(style);
            this.placeButton(this.anchorButton, cellSize, scale, middleX, topY);
            if (this.buttonOverlay != null) {
                this.buttonOverlay.remove();
                this.buttonOverlay = null;
            }
            // The animated icon shares the anchor button's cell and scale.
            if (this.animatedIcon != null) {
                this.animatedIcon.setOrigin(12);
                this.animatedIcon.setScale(scale);
                this.animatedIcon.setSize(cellSize, cellSize);
                this.animatedIcon.setPosition(middleX, topY);
            }
        }
        // Inventory buttons fill a 3x3 grid at slot 3, with index = row * 3 + column. Row 0 is
        // drawn at the top (2 - row), so inventoryButtons[0..2] form the top row.
        for (int row = 0; row < 3; ++row) {
            for (int column = 0; column < 3; ++column) {
                int index = row * 3 + column;
                if (index < 9) {
                    // inventoryButtons must hold at least nine entries. Example: row 0, column 2
                    // goes to (inventoryX + 2 * step, inventoryY + 2 * step), the top-right cell.
                    ImageButton button = this.inventoryButtons[index];
                    if (button != null) {
                        float step = scaledCell + 2.0F;
                        this.placeButton(button, cellSize, scale, inventoryX + (float) column * step, inventoryY + (float) (2 - row) * step);
                    }
                }
            }
        }
        // Slot 0 is 90% of a block on screen; panels there are scaled by the transform, so their
        // local size is divided by scale. Example: block 148, scale 1.5 gives 133.2 on screen and
        // 88.8 local.
        float questSize = 0.9F * blockSize;
        float questUnscaled = questSize / scale;
        if (this.avatarStack != null) {
            // Only the widget for the current activePanel is shown and placed; the others are
            // hidden.
            this.avatarStack.setVisible(this.activePanel == 0);
            if (this.activePanel == 0) {
                this.avatarStack.setSize((float) Math.round(questUnscaled), (float) Math.round(questUnscaled));
                this.avatarStack.setOrigin(12);
                this.avatarStack.setTransform(true);
                this.avatarStack.setScale(scale);
                this.avatarStack.setPosition((float) Math.round(questX), (float) Math.round(questY));
                this.avatarStack.setTouchable(Touchable.childrenOnly);
                this.avatarStack.toFront();
                if (this.toggleButton != null) {
                    this.toggleButton.setFillParent(true);
                    if (this.toggleButton.getImageCell() != null) {
                        this.toggleButton.getImageCell().expand().fill();
                    }
                }
                if (this.scrollContainer != null) {
                    this.scrollContainer.setFillParent(true);
                }
                if (this.questLogLabel != null) {
                    // Dividing by the transform scale keeps the label's text at its unscaled size.
                    this.questLogLabel.setFontScale(1.0F / scale);
                }
            }
        }
        // Mode 1 shows imageContainer at slot 0 with panelImage inset by the container's pads.
        if (this.imageContainer != null) {
            this.imageContainer.setVisible(this.activePanel == 1);
            if (this.activePanel == 1) {
                this.imageContainer.setSize((float) Math.round(questUnscaled), (float) Math.round(questUnscaled));
                this.imageContainer.setOrigin(12);
                this.imageContainer.setTransform(true);
                this.imageContainer.setScale(scale);
                this.imageContainer.setPosition((float) Math.round(questX), (float) Math.round(questY));
                this.imageContainer.toFront();
                if (this.panelImage != null) {
                    float padLeft = this.imageContainer.getPadLeft();
                    float padRight = this.imageContainer.getPadRight();
                    float padTop = this.imageContainer.getPadTop();
                    float padBottom = this.imageContainer.getPadBottom();
                    this.panelImage.setSize(questUnscaled - padLeft - padRight, questUnscaled - padTop - padBottom);
                    this.panelImage.setPosition(padLeft, padBottom);
                }
                if (this.highlightImage != null) {
                    this.highlightImage.setVisible(true);
                    // The marker lives in stage coordinates, not inside the scaled container, so
                    // it is sized in pixels: 8 when compact, otherwise 3.
                    float markerSize = this.compact ? 8.0F : 3.0F;
                    this.highlightImage.setSize(markerSize, markerSize);
                    float padLeft = this.imageContainer.getPadLeft();
                    float padBottom = this.imageContainer.getPadBottom();
                    float innerWidth = questUnscaled - padLeft - this.imageContainer.getPadRight();
                    float innerHeight = questUnscaled - this.imageContainer.getPadTop() - padBottom;
                    // Centers the marker on the scaled inner area. Example: no pads, questUnscaled
                    // 88.8, scale 1.5, marker 3 gives questX + (133.2 - 3) / 2 = questX + 65.1.
                    this.highlightImage.setPosition((float) Math.round(padLeft * scale + questX + (innerWidth * scale - markerSize) * 0.5F),
                            (float) Math.round(padBottom * scale + questY + (innerHeight * scale - markerSize) * 0.5F));
                    this.highlightImage.toFront();
                }
            } else if (this.highlightImage != null) {
                this.highlightImage.setVisible(false);
            }
        } else if (this.highlightImage != null) {
            this.highlightImage.setVisible(false);
        }
        // The reply table is built once: the four reused widgets are detached from wherever they
        // were and re-added into its rows on each layout.
        if (this.replyTable == null) {
            this.replyTable = new Table();
            this.stage.addActor(this.replyTable);
            // Actor.remove does nothing for an actor that has no parent, so this is harmless on a
            // fresh setup.
            if (this.coinIcon != null) {
                this.coinIcon.remove();
            }
            if (this.timeLabel != null) {
                this.timeLabel.remove();
            }
            if (this.bottomImage != null) {
                this.bottomImage.remove();
            }
            if (this.amountLabel != null) {
                this.amountLabel.remove();
            }
            ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle();
            style.up = upDrawable;
            style.down = downDrawable;
            style.imageUp = new TextureRegionDrawable(new TextureRegion(Assets.moreIdle));
            style.imageDown = new TextureRegionDrawable(new TextureRegion(Assets.moreActive));
            this.moreButton = new ImageButton(style);
            this.moreButton.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    if (!busy) {
                        if (!isOverlayShown()) {
                            connection.dispatch(0, 13);
                        }
                    }
                }
            });
            this.stage.addActor(this.moreButton);
        }
        if (this.replyTable != null) {
            if (this.moreButton != null) {
                // Mode 2 shows the reply table and moreButton; any other mode hides both.
                boolean showReply = this.activePanel == 2;
                this.replyTable.setVisible(showReply);
                this.moreButton.setVisible(showReply);
                if (showReply) {
                    // Leaves room for moreButton. Scaled, the table is questSize - scaledCell - 2
                    // wide, so the button placed 2 px after it ends exactly at the slot's right
                    // edge.
                    float tableWidth = questUnscaled - cellSize - 2.0F / scale;
                    float rowHeight = cellSize / 2.0F;
                    // Rows are rebuilt from scratch each pass; each row is half a cell high.
                    this.replyTable.clear();
                    Table topRow = new Table();
                    topRow.setBackground(new NinePatchDrawable(Assets.goldPlatinumPatch));
                    if (this.coinIcon != null) {
                        Cell cell = topRow.add(this.coinIcon);
                        float coinSize = rowHeight * 0.8F;
                        cell.size(coinSize, coinSize).padRight(2.0F);
                    }
                    float iconSize = 0.8F * rowHeight;
                    float labelWidth = tableWidth - iconSize - 2.0F - 4.0F;
                    if (this.timeLabel != null) {
                        float fontScale = 1.0F / scale;
                        this.timeLabel.setFontScale(fontScale);
                        LabelUtil.fitLabel(this.timeLabel, labelWidth, fontScale);
                        topRow.add(this.timeLabel).expandX().right().padRight(4.0F);
                    }
                    Table bottomRow = new Table();
                    bottomRow.setBackground(new NinePatchDrawable(Assets.goldPlatinumPatch));
                    if (this.bottomImage != null) {
                        bottomRow.add(this.bottomImage).size(iconSize, iconSize).padRight(2.0F);
                    }
                    if (this.amountLabel != null) {
                        float fontScale = 1.0F / scale;
                        this.amountLabel.setFontScale(fontScale);
                        LabelUtil.fitLabel(this.amountLabel, labelWidth, fontScale);
                        bottomRow.add(this.amountLabel).expandX().right().padRight(4.0F);
                    }
                    this.replyTable.add(topRow).width(tableWidth).height(rowHeight).row();
                    this.replyTable.add(bottomRow).width(tableWidth).height(rowHeight);
                    this.replyTable.setSize((float) Math.round(tableWidth), (float) Math.round(cellSize));
                    this.replyTable.setOrigin(12);
                    this.replyTable.setTransform(true);
                    this.replyTable.setScale(scale);
                    float replyX = (float) Math.round(questX);
                    // Aligns the one-cell-high table with the top of the slot-0 square.
                    float replyY = questY + questSize - scaledCell;
                    this.replyTable.setPosition(replyX, (float) Math.round(replyY));
                    this.replyTable.toFront();
                    this.placeButton(this.moreButton, cellSize, scale, questX + tableWidth * scale + 2.0F, replyY);
                }
            }
        }
        // The stick is created lazily and always fills one block at slot 2.
        if (this.analogStick == null) {
            this.analogStick = new AnalogStick();
            this.stage.addActor(this.analogStick);
        }
        this.analogStick.setBounds(stickX, stickY, blockSize, blockSize);
        float chatButtonX;
        float chatButtonY;
        // Landscape puts the chat button at the bottom, just right of the left column unless
        // overridden; portrait puts it at the left edge above the two bottom rows.
        if (landscape) {
            chatButtonX = this.landscapeChatX != null ? this.landscapeChatX.floatValue() : blockSize + 8.0F + 4.0F;
            chatButtonY = 4.0F;
        } else {
            chatButtonY = 4.0F + blockSize + 20.0F + blockSize + 2.0F;
            chatButtonX = 4.0F;
        }
        if (this.chatButton != null) {
            ImageButton.ImageButtonStyle style = this.chatButton.getStyle();
            style.up = upDrawable;
            style.down = downDrawable;
            this.chatButton.setStyle(style);
            this.placeButton(this.chatButton, cellSize, scale, chatButtonX, chatButtonY);
        }
        // placeButton turns the button visible, so it is hidden explicitly outside edit mode.
        if (this.editButton != null) {
            if (this.editMode) {
                this.placeButton(this.editButton, cellSize, scale, chatButtonX + (scaledCell + 2.0F), chatButtonY);
            } else {
                this.editButton.setVisible(false);
            }
        }
        // The tab buttons use the pressed look when checked as well, so the selected tab looks
        // held down.
        if (this.scopeLocalButton != null) {
            this.scopeLocalButton.getStyle().up = upDrawable;
            this.scopeLocalButton.getStyle().down = downDrawable;
            this.scopeLocalButton.getStyle().checked = downDrawable;
        }
        if (this.clearButton != null) {
            this.clearButton.getStyle().up = upDrawable;
            this.clearButton.getStyle().down = downDrawable;
            this.clearButton.getStyle().checked = downDrawable;
        }
        if (this.leftButton != null) {
            this.leftButton.getStyle().up = upDrawable;
            this.leftButton.getStyle().down = downDrawable;
            this.leftButton.getStyle().checked = downDrawable;
        }
        if (this.hideButton != null) {
            this.hideButton.getStyle().up = upDrawable;
            this.hideButton.getStyle().down = downDrawable;
            this.hideButton.getStyle().checked = downDrawable;
        }
        // Skill buttons take slots 5 and 6; the array must hold at least two entries.
        if (this.skillButtons[0] != null) {
            this.placeButton(this.skillButtons[0], cellSize, scale, this.slotX[5], this.slotY[5]);
        }
        if (this.skillButtons[1] != null) {
            this.placeButton(this.skillButtons[1], cellSize, scale, this.slotX[6], this.slotY[6]);
        }
        // Chat geometry is handled only while the chat panel is visible.
        if (this.panelGroup != null && this.panelGroup.isVisible()) {
            this.scheduleAnalogUpdate();
            // The input row is 95% of a cell high; the tabs column is as wide as one cell plus 8
            // scaled units, which matches bottomScroll's scaled width below.
            float rowHeight = scaledCell * 0.95F;
            float tabsWidth = scaledCell + scale * 8.0F;
            // The catcher covers the whole stage only while the chat is open; the panel pieces are
            // raised above it at the end of the pass.
            if (this.touchOverlay != null) {
                this.touchOverlay.setVisible(this.chatOpen);
                this.touchOverlay.setTouchable(this.chatOpen ? Touchable.enabled : Touchable.disabled);
                if (this.chatOpen) {
                    this.touchOverlay.setBounds(0.0F, 0.0F, width, height);
                    this.touchOverlay.toFront();
                }
            }
            // The expanded chat runs from chatX to the right margin (stopping before the right
            // column in landscape), starting at 68% of the stage height.
            if (this.chatOpen) {
                float chatX;
                if (landscape) {
                    if (this.landscapeChatOffset != null) {
                        chatX = this.landscapeChatOffset;
                    } else {
                        chatX = blockSize + 8.0F + 4.0F;
                    }
                } else {
                    chatX = 4.0F;
                }
                // Example: portrait width 400 gives chatWidth 400 - 4 - 4 = 392.
                float chatWidth = (landscape ? width - (blockSize + 8.0F) - 4.0F : width - 4.0F) - chatX;
                float chatY = 0.68F * height;
                float inputRowHeight = rowHeight + 2.0F;
                // Example: height 720 gives chatY 489.6 and chatHeight 720 - 35 - 489.6 = 195.4;
                // it never falls below one input row plus a cell.
                float chatHeight = Math.max(inputRowHeight + scaledCell, height - 35.0F - chatY);
                this.panelGroup.setPosition((float) Math.round(chatX), (float) Math.round(chatY));
                this.panelGroup.setSize((float) Math.round(chatWidth), (float) Math.round(chatHeight));
                if (this.headerImage != null) {
                    this.headerImage.setVisible(true);
                    this.headerImage.setPosition(0.0F, 0.0F);
                    this.headerImage.setSize((float) Math.round(chatWidth), (float) Math.round(chatHeight));
                }
                // The tab column is hidden in expanded mode.
                if (this.bottomScroll != null) {
                    this.bottomScroll.setVisible(false);
                }
                this.updateScrollArrows();
                // Tab buttons are hidden only when they still sit inside panelGroup.
                if (this.scopeLocalButton != null && this.scopeLocalButton.getParent() == this.panelGroup) {
                    this.scopeLocalButton.setVisible(false);
                }
                if (this.clearButton != null && this.clearButton.getParent() == this.panelGroup) {
                    this.clearButton.setVisible(false);
                }
                if (this.leftButton != null && this.leftButton.getParent() == this.panelGroup) {
                    this.leftButton.setVisible(false);
                }
                if (this.hideButton != null && this.hideButton.getParent() == this.panelGroup) {
                    this.hideButton.setVisible(false);
                }
                // The input row gets a clear button at its right end; the field stops short of it
                // and fieldBackground fills the gap.
                this.createClearButton();
                float inset = Math.max(0.0F, (rowHeight - scaledCell) / 2.0F);
                float clearAreaWidth = scaledCell + inset * 2.0F;
                if (this.badgeStack != null) {
                    this.badgeStack.setTransform(false);
                    this.badgeStack.setScale(1.0F);
                    this.badgeStack.setOrigin(12);
                    this.badgeStack.setBounds((float) Math.round(chatX), (float) Math.round(chatY), (float) Math.round(chatWidth), (float) Math.round(rowHeight));
                }
                // badgeStack spans the full row, while the field and its container stop at
                // fieldWidth.
                float fieldWidth = chatWidth - clearAreaWidth;
                if (this.inputField != null) {
                    this.inputField.setBounds((float) Math.round(chatX), (float) Math.round(chatY), (float) Math.round(fieldWidth), (float) Math.round(rowHeight));
                }
                if (this.fieldContainer != null) {
                    this.fieldContainer.setBounds((float) Math.round(chatX), (float) Math.round(chatY), (float) Math.round(fieldWidth), (float) Math.round(rowHeight));
                }
                this.createFieldBackground();
                this.fieldBackground.setVisible(true);
                // Background covers exactly the part of the row that the field leaves free.
                this.fieldBackground.setBounds((float) Math.round(chatX + fieldWidth), (float) Math.round(chatY), (float) Math.round(chatWidth - fieldWidth), (float) Math.round(rowHeight));
                this.clearButton3.setVisible(true);
                this.clearButton3.setBounds((float) Math.round(chatX + chatWidth - scaledCell - inset), (float) Math.round(inset + chatY), (float) Math.round(scaledCell), (float) Math.round(scaledCell));
                // Stacking order from bottom to top: badge, field, background, container, clear
                // button.
                if (this.badgeStack != null) {
                    this.badgeStack.toFront();
                }
                if (this.inputField != null) {
                    this.inputField.toFront();
                }
                this.fieldBackground.toFront();
                if (this.fieldContainer != null) {
                    this.fieldContainer.toFront();
                }
                this.clearButton3.toFront();
                // refreshState decides whether the "chat with" title shows; if so it takes one row
                // directly above the input row.
                this.refreshState();
                boolean titleVisible = this.chatLabelHolder != null && this.chatLabelHolder.isVisible();
                float titleHeight = titleVisible ? rowHeight : 0.0F;
                if (titleVisible) {
                    this.layoutChatBubble(chatX, chatY + rowHeight + 2.0F, chatWidth, rowHeight);
                } else {
                    this.hideChatTitle();
                }
                // The message list starts above the input row and, if shown, the title row.
                // Example: rowHeight 45.6 gives an input row of 47.6 and, with a title, listY
                // 97.2.
                float listY = inputRowHeight + (titleVisible ? titleHeight + 2.0F : 0.0F) + 2.0F;
                float listWidth = chatWidth - 4.0F;
                float listHeight = chatHeight - listY - 2.0F;
                if (this.chatScroll != null) {
                    this.chatScroll.setBounds((float) Math.round(2.0F), (float) Math.round(listY), (float) Math.round(listWidth), (float) Math.round(listHeight));
                    this.chatScroll.layout();
                    this.configureScrollPane();
                    if (this.chatTable != null) {
                        this.chatTable.setWidth(listWidth);
                        this.chatTable.top().left();
                    }
                    this.updateMessageLabelWidths(listWidth);
                }
            } else {
                if (this.chatLabelHolder != null) {
                    this.chatLabelHolder.setVisible(false);
                }
                this.hideChatTitle();
                if (this.clearButton3 != null) {
                    this.clearButton3.setVisible(false);
                }
                // Both cases start 2 px right of the chat button's scaled cell; portrait's button
                // is at x 4, hence scaledCell + 6.
                float barX;
                if (landscape) {
                    barX = chatButtonX + scaledCell + 2.0F;
                } else {
                    barX = scaledCell + 4.0F + 2.0F;
                }
                // The bar is at least one cell wide, even on very narrow stages.
                float barWidth = Math.max(scaledCell, (landscape ? width - (blockSize + 8.0F) - 4.0F : width - 4.0F) - barX);
                float inputRowHeight = rowHeight + 2.0F;
                float barHeight = inputRowHeight + blockSize;
                this.panelGroup.setPosition((float) Math.round(barX), (float) Math.round(chatButtonY));
                this.panelGroup.setSize((float) Math.round(barWidth), (float) Math.round(barHeight));
                if (this.headerImage != null) {
                    this.headerImage.setVisible(true);
                    this.headerImage.setPosition(0.0F, 0.0F);
                    this.headerImage.setSize((float) Math.round(barWidth), (float) Math.round(barHeight));
                }
                if (this.bottomScroll != null) {
                    // The tab pane is scaled like the buttons, from its lower-left corner.
                    this.bottomScroll.setTransform(true);
                    this.bottomScroll.setScale(scale);
                    this.bottomScroll.setOrigin(12);
                    this.bottomScroll.setVisible(true);
                    this.bottomScroll.setScrollBarPositions(false, true);
                    Actor widget = this.bottomScroll.getWidget();
                    if (widget instanceof Table) {
                        Table tabs = (Table) widget;
                        Iterator iterator = tabs.getCells().iterator();
                        while (iterator.hasNext()) {
                            Cell cell = (Cell) iterator.next();
                            // Every tab cell is one unscaled cell, and tab images fit inside.
                            cell.size(cellSize, cellSize);
                            if (cell.getActor() instanceof ImageButton) {
                                ImageButton tabButton = (ImageButton) cell.getActor();
                                tabButton.getImageCell().expand().fill();
                                if (tabButton.getImage() != null) {
                                    tabButton.getImage().setScaling(Scaling.fit);
                                }
                            }
                        }
                        tabs.invalidate();
                        tabs.pack();
                    }
                    // Divided by scale so that once scaled the pane is block - 4 tall, the same as
                    // the list beside it.
                    float scrollWidth = cellSize + 8.0F;
                    float scrollHeight = (blockSize - 4.0F) / scale;
                    this.bottomScroll.setBounds(0.0F, (float) Math.round(inputRowHeight + 2.0F), scrollWidth, scrollHeight);
                    this.bottomScroll.toFront();
                    this.bottomScroll.layout();
                    this.updateScrollArrows();
                }
                if (this.scopeLocalButton != null && this.scopeLocalButton.getParent() == this.panelGroup) {
                    this.scopeLocalButton.setVisible(false);
                }
                if (this.clearButton != null && this.clearButton.getParent() == this.panelGroup) {
                    this.clearButton.setVisible(false);
                }
                if (this.leftButton != null && this.leftButton.getParent() == this.panelGroup) {
                    this.leftButton.setVisible(false);
                }
                if (this.hideButton != null && this.hideButton.getParent() == this.panelGroup) {
                    this.hideButton.setVisible(false);
                }
                // The list begins just right of the tab column and fills the rest of the bar above
                // the input row.
                float listX = tabsWidth + 2.0F;
                float listWidth = barWidth - listX - 2.0F;
                float listY = inputRowHeight + 2.0F;
                float listHeight = blockSize - 4.0F;
                if (this.chatScroll != null) {
                    this.chatScroll.setBounds((float) Math.round(listX), (float) Math.round(listY), (float) Math.round(listWidth), (float) Math.round(listHeight));
                    this.chatScroll.layout();
                    this.configureScrollPane();
                    if (this.chatTable != null) {
                        this.chatTable.setWidth(listWidth);
                        this.chatTable.top().left();
                    }
                    this.updateMessageLabelWidths(listWidth);
                }
                // Bar mode has no clear button, so the field, container and badge span the bar's
                // whole width at its bottom.
                if (this.fieldBackground != null) {
                    this.fieldBackground.setVisible(false);
                }
                if (this.badgeStack != null) {
                    this.badgeStack.setTransform(false);
                    this.badgeStack.setScale(1.0F);
                    this.badgeStack.setOrigin(12);
                    this.badgeStack.setBounds((float) Math.round(barX), (float) Math.round(chatButtonY), (float) Math.round(barWidth), (float) Math.round(rowHeight));
                }
                if (this.inputField != null) {
                    this.inputField.setBounds((float) Math.round(barX), (float) Math.round(chatButtonY), (float) Math.round(barWidth), (float) Math.round(rowHeight));
                }
                if (this.fieldContainer != null) {
                    this.fieldContainer.setBounds((float) Math.round(barX), (float) Math.round(chatButtonY), (float) Math.round(barWidth), (float) Math.round(rowHeight));
                }
            }
            // Brings the chat panel and its input row above the buttons placed earlier.
            this.panelGroup.toFront();
            if (this.badgeStack != null) {
                this.badgeStack.toFront();
            }
            if (this.inputField != null) {
                this.inputField.toFront();
            }
            if (this.fieldContainer != null) {
                this.fieldContainer.toFront();
            }
        }
        // Rebuilds the visible list without forcing a scroll, so a reader keeps their place unless
        // they were at the bottom.
        if (this.isChatVisible()) {
            this.refreshMessageList(false);
        }
        // HUD scale adds 30% of a cell relative to the anchor's height, with 62 used when there is
        // no anchor or it has no height. Example: scale 1.5, scaledCell 48, height 62 gives 1.5 +
        // 14.4 / 62 ≈ 1.73.
        float anchorBaseHeight = this.anchorImage != null && this.anchorImage.getHeight() > 0.0F ? this.anchorImage.getHeight() : 62.0F;
        float hudScale = scale + scaledCell * 0.3F / anchorBaseHeight;
        float hudX;
        if (this.bottomLeftOffset != null) {
            hudX = this.bottomLeftOffset;
        } else if (landscape) {
            hudX = blockSize + 8.0F + 4.0F;
        } else {
            hudX = 4.0F;
        }
        // The HUD hangs from near the top: 8 px margin in landscape, 35 in portrait, and the
        // anchor's scaled top meets hudTop.
        float topMargin = landscape ? 8.0F : 35.0F;
        float anchorHeight = this.anchorImage != null ? this.anchorImage.getHeight() : 0.0F;
        float hudTop = height - 4.0F - topMargin;
        // Everything from here through the icon row needs anchorImage; the bars and labels below
        // are then used without null checks, except the caption, footer and side panel.
        float hudY = hudTop - anchorHeight * hudScale;
        if (this.anchorImage != null) {
            this.anchorImage.setOrigin(12);
            this.anchorImage.setScale(hudScale);
            this.anchorImage.setPosition((float) Math.round(hudX), (float) Math.round(hudY));
            this.anchorImage.toFront();
            // Bars sit at fixed offsets in the anchor's unscaled frame, each multiplied by
            // hudScale: health and its background at (6,40), mana at (6,21), XP at (6,10).
            this.barBackground.setSize(105.0F, 14.0F);
            this.placeScaledActor(this.barBackground, hudX, hudY, 6.0F, 40.0F, hudScale);
            this.placeScaledActor(this.healthBar, hudX, hudY, 6.0F, 40.0F, hudScale);
            this.placeScaledActor(this.manaBar, hudX, hudY, 6.0F, 21.0F, hudScale);
            this.placeScaledActor(this.xpBar, hudX, hudY, 6.0F, 10.0F, hudScale);
            // Labels are sized in stage units to cover the scaled bar; placeScaledActor sets their
            // font scale to hudScale, and it is reset to 1 right after.
            float labelWidth = hudScale * 105.0F;
            float labelHeight = hudScale * 14.0F;
            this.healthLabel.setSize(labelWidth, labelHeight);
            this.healthLabel.setAlignment(Align.center);
            this.placeScaledActor(this.healthLabel, hudX, hudY, 6.0F, 40.0F, hudScale);
            this.healthLabel.setFontScale(1.0F);
            this.manaLabel.setSize(labelWidth, labelHeight);
            this.manaLabel.setAlignment(Align.center);
            this.placeScaledActor(this.manaLabel, hudX, hudY, 6.0F, 21.0F, hudScale);
            this.manaLabel.setFontScale(1.0F);
            if (this.captionLabel != null) {
                this.captionLabel.setVisible(false);
            }
            // The footer label spans the anchor's width beyond 111 scaled units, and shrinks to
            // zero width if the anchor is narrower.
            if (this.footerLabel != null) {
                float anchorWidth = this.anchorImage.getWidth() * hudScale;
                float footerOffset = 111.0F * hudScale;
                float footerWidth = Math.max(0.0F, anchorWidth - footerOffset);
                this.footerLabel.setSize(footerWidth, labelHeight);
                this.footerLabel.setAlignment(Align.center);
                this.footerLabel.setFontScale(1.0F);
                this.footerLabel.setPosition(footerOffset + hudX, 40.0F * hudScale + hudY);
                this.footerLabel.toFront();
            }
            // The superclass side panel hangs below the anchor with a 5-unit scaled gap, and hudY
            // moves down past it so the icon row goes below.
            if (this.chatPanel != null && this.chatPanel.isVisible()) {
                this.chatPanel.setTransform(true);
                this.chatPanel.setScale(hudScale);
                this.chatPanel.setOrigin(12);
                float panelHeight = this.chatPanel.getHeight() * hudScale;
                if (panelHeight > 0.0F) {
                    hudY -= panelHeight + hudScale * 5.0F;
                    this.chatPanel.setPosition(hudX, hudY);
                    this.chatPanel.toFront();
                }
            }
            // A row of 27-unit icons goes below, but only if at least one container is visible.
            if (this.slotContainers != null) {
                float iconSize = hudScale * 27.0F;
                boolean anyVisible = false;
                Iterator<Container<Image>> iterator = this.slotContainers.iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().isVisible()) {
                        anyVisible = true;
                        break;
                    }
                }
                if (anyVisible) {
                    float iconY = hudY - (5.0F * hudScale + iconSize);
                    // Container 1 goes first, then the rest in index order; each visible one
                    // advances x by the icon size plus a 4-unit scaled gap, and hidden ones take
                    // no space.
                    if (this.slotContainers.size() > 1) {
                        Container<Image> container = this.slotContainers.get(1);
                        if (container.isVisible()) {
                            container.setTransform(true);
                            container.setScale(hudScale);
                            container.setOrigin(12);
                            container.setSize(27.0F, 27.0F);
                            container.setPosition(hudX, iconY);
                            container.toFront();
                            hudX += hudScale * 4.0F + iconSize;
                        }
                    }
                    for (int i = 0; i < this.slotContainers.size(); ++i) {
                        if (i != 1) {
                            Container<Image> container = this.slotContainers.get(i);
                            if (container.isVisible()) {
                                container.setTransform(true);
                                container.setScale(hudScale);
                                container.setOrigin(12);
                                container.setSize(27.0F, 27.0F);
                                container.setPosition(hudX, iconY);
                                container.toFront();
                                hudX += hudScale * 4.0F + iconSize;
                            }
                        }
                    }
                }
            }
        }
        // Banner children sit at fixed offsets in the banner's own frame; the whole banner is then
        // scaled by hudScale.
        if (this.targetBanner != null) {
            if (this.bannerImage != null && this.targetHealthBar != null && this.targetNameLabel != null) {
                float bannerWidth = this.bannerImage.getWidth();
                float bannerHeight = this.bannerImage.getHeight();
                this.targetBanner.setSize(bannerWidth, bannerHeight);
                this.bannerImage.setPosition(0.0F, 0.0F);
                this.targetHealthBar.setPosition(30.0F, 11.0F);
                this.targetHealthBar.setHeight(14.0F);
                this.targetNameLabel.setSize(105.0F, 24.0F);
                this.targetNameLabel.setPosition(30.0F, 32.0F);
                this.targetNameLabel.setAlignment(Align.center);
                // Offsets the banner's transform so the name text keeps its unscaled size.
                this.targetNameLabel.setFontScale(1.0F / hudScale);
            }
            this.targetBanner.setTransform(true);
            this.targetBanner.setScale(hudScale);
            this.targetBanner.setOrigin(12);
            float groupWidth = this.targetBanner.getWidth() * hudScale;
            float groupHeight = this.targetBanner.getHeight() * hudScale;
            // Right-aligns the banner to the right margin (or to the right column's edge in
            // landscape) and top-aligns it with the HUD.
            float groupX = (landscape ? width - (blockSize + 8.0F) - 4.0F : width - 4.0F) - groupWidth;
            this.targetBanner.setPosition((float) Math.round(groupX), (float) Math.round(hudTop - groupHeight));
            this.targetBanner.toFront();
        }
        // The superclass lays out its own panel and popup after the HUD, so the edges are sent to
        // the back again afterwards.
        this.layoutPanel(width, height);
        this.layoutPopup(width, height);
        if (this.leftEdge != null) {
            this.leftEdge.toBack();
        }
        if (this.rightEdge != null) {
            this.rightEdge.toBack();
        }
        // In compact mode the grids, cluster buttons and stick are raised above what the
        // superclass placed.
        if (this.compact) {
            ImageButton[] buttons = this.inventoryButtons;
            int buttonCount = buttons.length;
            for (int i = 0; i < buttonCount; ++i) {
                Actor button = buttons[i];
                if (button != null) {
                    button.toFront();
                }
            }
            Stack[] stacks = this.equipmentStacks;
            int stackCount = stacks.length;
            for (int i = 0; i < stackCount; ++i) {
                Actor stack = stacks[i];
                if (stack != null) {
                    stack.toFront();
                }
            }
            if (this.closeButton2 != null) {
                this.closeButton2.toFront();
            }
            if (this.modeButton != null) {
                this.modeButton.toFront();
            }
            if (this.toggleButton2 != null) {
                this.toggleButton2.toFront();
            }
            if (this.anchorButton != null) {
                this.anchorButton.toFront();
            }
            if (this.animatedIcon != null) {
                this.animatedIcon.toFront();
            }
            if (this.buyPotionButton != null) {
                this.buyPotionButton.toFront();
            }
            if (this.logoutButton != null) {
                this.logoutButton.toFront();
            }
            if (this.analogStick != null) {
                this.analogStick.toFront();
            }
        }
        // Each toFront puts its actor on top, so this run builds the final order: buttons, then
        // the open chat parts, then the active slot-0 widget, then overlays, menu and dialog, and
        // edit groups last.
        if (this.chatButton != null) {
            this.chatButton.toFront();
        }
        if (this.menuButton != null) {
            this.menuButton.toFront();
        }
        if (this.centerButton != null) {
            this.centerButton.toFront();
        }
        ImageButton[] levels = this.skillButtons;
        int levelCount = levels.length;
        for (int i = 0; i < levelCount; ++i) {
            Actor level = levels[i];
            if (level != null) {
                level.toFront();
            }
        }
        // The tap-outside catcher sits below the chat panel, which is raised right after it.
        if (this.touchOverlay != null && this.touchOverlay.isVisible()) {
            this.touchOverlay.toFront();
        }
        if (this.panelGroup != null && this.panelGroup.isVisible()) {
            this.panelGroup.toFront();
        }
        if (this.badgeStack != null && this.badgeStack.isVisible()) {
            this.badgeStack.toFront();
        }
        if (this.inputField != null && this.inputField.isVisible()) {
            this.inputField.toFront();
        }
        if (this.fieldBackground != null && this.fieldBackground.isVisible()) {
            this.fieldBackground.toFront();
        }
        if (this.fieldContainer != null && this.fieldContainer.isVisible()) {
            this.fieldContainer.toFront();
        }
        if (this.chatTitleBackground != null && this.chatTitleBackground.isVisible()) {
            this.chatTitleBackground.toFront();
        }
        if (this.chatWithLabel != null && this.chatWithLabel.isVisible()) {
            this.chatWithLabel.toFront();
        }
        if (this.chatLabelHolder != null && this.chatLabelHolder.isVisible()) {
            this.chatLabelHolder.toFront();
        }
        if (this.clearButton3 != null && this.clearButton3.isVisible()) {
            this.clearButton3.toFront();
        }
        // Only the widget for the current mode is raised.
        if (this.activePanel == 0 && this.avatarStack != null && this.avatarStack.isVisible()) {
            this.avatarStack.toFront();
        }
        if (this.activePanel == 1 && this.imageContainer != null && this.imageContainer.isVisible()) {
            this.imageContainer.toFront();
            if (this.highlightImage != null) {
                this.highlightImage.toFront();
            }
        }
        if (this.activePanel == 2 && this.replyTable != null && this.replyTable.isVisible()) {
            this.replyTable.toFront();
            if (this.moreButton != null) {
                this.moreButton.toFront();
            }
        }
        // Without the overlay the chat, menu, center and close buttons take touches again; with
        // it, the overlay covers the stage, inventory and equipment stay usable above it, and
        // those three buttons are disabled.
        if (!this.isOverlayShown() || this.overlayGroup2 == null) {
            if (this.overlayActor != null) {
                this.overlayActor.setVisible(false);
            }
            if (this.chatButton != null) {
                this.chatButton.setTouchable(Touchable.enabled);
            }
            if (this.menuButton != null) {
                this.menuButton.setTouchable(Touchable.enabled);
            }
            if (this.centerButton != null) {
                this.centerButton.setTouchable(Touchable.enabled);
            }
            if (this.closeButton2 != null) {
                this.closeButton2.setTouchable(Touchable.enabled);
            }
        } else {
            // overlayActor is stretched over the whole stage behind overlayGroup2.
            if (this.overlayActor != null) {
                this.overlayActor.setVisible(true);
                this.overlayActor.setBounds(0.0F, 0.0F, width, height);
                this.overlayActor.toFront();
            }
            this.overlayGroup2.toFront();
            ImageButton[] buttons = this.inventoryButtons;
            int buttonCount = buttons.length;
            for (int i = 0; i < buttonCount; ++i) {
                Actor button = buttons[i];
                if (button != null) {
                    button.toFront();
                    button.setTouchable(Touchable.enabled);
                }
            }
            Stack[] stacks = this.equipmentStacks;
            int stackCount = stacks.length;
            for (int i = 0; i < stackCount; ++i) {
                Actor stack = stacks[i];
                if (stack != null) {
                    stack.toFront();
                    stack.setTouchable(Touchable.childrenOnly);
                }
            }
            if (this.closeButton2 != null) {
                this.closeButton2.toFront();
                this.closeButton2.setTouchable(Touchable.enabled);
            }
            // These three buttons sit under the overlay and must not react through it.
            if (this.chatButton != null) {
                this.chatButton.setTouchable(Touchable.disabled);
            }
            if (this.menuButton != null) {
                this.menuButton.setTouchable(Touchable.disabled);
            }
            if (this.centerButton != null) {
                this.centerButton.setTouchable(Touchable.disabled);
            }
        }
        // The menu and logout dialog stay above everything else except the edit groups.
        if (this.isMenuVisible()) {
            if (this.layoutMenu != null) {
                this.layoutMenu.toFront();
            }
        }
        if (this.logoutDialog != null) {
            this.logoutDialog.toFront();
        }
        // Each edit group is sized to its slot's footprint so the green box matches the widgets it
        // moves.
        for (int i = 0; i < 7; ++i) {
            Actor group = this.slotGroups[i];
            if (group != null) {
                float groupHeight;
                float groupWidth;
                // Slot 0 is the square quest area at 90% of a block.
                if (i == 0) {
                    groupHeight = questSize;
                    groupWidth = groupHeight;
                } else if (i == 1) {
                    if (landscape) {
                        groupHeight = scaledCell * 2.0F + 2.0F;
                        groupWidth = blockSize;
                    } else {
                        groupWidth = scaledCell * 2.0F + 2.0F;
                        groupHeight = blockSize;
                    }
                } else {
                    // Skill slots are one cell; the stick, inventory and equipment are one block.
                    if (i != 5 && i != 6) {
                        groupHeight = blockSize;
                    } else {
                        groupHeight = scaledCell;
                    }
                    groupWidth = groupHeight;
                }
                group.setBounds(this.slotX[i], this.slotY[i], groupWidth, groupHeight);
                this.slotGroups[i].setVisible(this.editMode);
                if (i < 5 && this.slotToggles[i] != null) {
                    // The checkbox is half a cell, or half the group's smaller side if that is
                    // less, inset 4 px from the top-right corner. Example: cell 48, group 148
                    // gives a 24-unit toggle at (120, 120).
                    float toggleSize = Math.min(scaledCell * 0.5F, Math.min(groupWidth, groupHeight) * 0.5F);
                    this.slotToggles[i].setSize(toggleSize, toggleSize);
                    this.slotToggles[i].setPosition(groupWidth - toggleSize - 4.0F, groupHeight - toggleSize - 4.0F);
                    this.slotToggles[i].setVisible(this.editMode);
                    if (this.editMode) {
                        this.slotToggles[i].toFront();
                    }
                }
                if (this.editMode) {
                    this.slotGroups[i].toFront();
                }
            }
        }
        // Runs last so that slots flagged as hidden stay hidden after placeButton and the panel
        // code made them visible.
        this.updateVisibility();
    }

    /**
     * After a resize the footer is re-fitted to the new size.
     */
    @Override
    public void onResize(int width, int height) {
        super.onResize(width, height);
        this.layoutLabelsWithScale((float) width, (float) height);
    }

    /**
     * Has the side effect of updating the camera distance, then returns the portrait bottom-strip
     * height, 2 * block + 28.
     */
    public float computeChatHeight(float width, float height) {
        if (this.settings != null) {
            this.settings.setCameraDistance(Math.min(width, height));
        }
        return this.computeBubbleWidth(this.settings.getCellSize() * this.settings.cameraDistance * 3.0F + 4.0F, 4.0F, 20.0F);
    }

    /**
     * Adds two blocks, two margins and one gap. Example: block 148, margin 4, gap 20 gives 324.
     */
    public final float computeBubbleWidth(float block, float margin, float gap) {
        return gap + block + block + margin + margin;
    }

    /**
     * After the superclass handles the position change, the whole HUD is laid out again.
     */
    @Override
    public void notifyPosition() {
        super.notifyPosition();
        if (this.stage != null) {
            this.layoutChildren(this.stage.getWidth(), this.stage.getHeight());
        }
    }

    /**
     * These getters report neutral values (0, false) before the stick exists.
     */
    public float getAnalogX() {
        return this.analogStick != null ? this.analogStick.knobX : 0.0F;
    }

    public float getAnalogY() {
        return this.analogStick != null ? this.analogStick.knobY : 0.0F;
    }

    public boolean isAnalogTouching() {
        return this.analogStick != null && this.analogStick.touching;
    }

    public boolean isAnalogLongPressed() {
        return this.analogStick != null && AnalogStick.isLongPressed(this.analogStick);
    }

    /**
     * Null while idle or within the dead zone.
     */
    public Byte getStickDirection() {
        return this.stickDirection;
    }

    /**
     * Raw distance from the stick center, not clamped to the radius.
     */
    public float getAnalogDistance() {
        return this.analogStick != null ? AnalogStick.getDistance(this.analogStick) : 0.0F;
    }

    public final boolean isChatVisible() {
        return this.panelGroup != null && this.panelGroup.isVisible();
    }

    /**
     * Clears both the in-memory and the settings flag for the current orientation, so the next
     * layout falls back to computed defaults; the other orientation keeps its arrangement.
     */
    public void restoreLayout() {
        this.layoutValid = false; // forçar recarga dos defaults
        if (this.landscapeLayout) {
            this.landscapeSaved = false;
        } else {
            this.portraitSaved = false;
        }
        this.editMode = false;
        // All hideable slots become visible again.
        for (int i = 0; i < 5; ++i) {
            this.slotEnabled[i] = false;
            this.refreshSlotImage(i);
        }
        if (this.landscapeLayout) {
            this.settings.setFullscreen(false);
        } else {
            this.settings.setFixedZoom(false);
        }
        SettingsStore.save(this.settings);
        this.connection.showStatus(Assets.getText(this.settings.getLanguage(), "id_msg_layout_restored"));
        this.layoutChildren(this.stage.getWidth(), this.stage.getHeight());
    }

    /**
     * Installs external positions for the current orientation without a relayout; both arrays need
     * at least seven entries, and all enabled flags are cleared.
     */
    public void applySavedLayout(float[] xs, float[] ys) {
        if (this.slotX == null || this.slotX.length < 7) {
            this.slotX = new float[7];
        }
        if (this.slotY == null || this.slotY.length < 7) {
            this.slotY = new float[7];
        }
        if (this.slotEnabled == null || this.slotEnabled.length < 7) {
            this.slotEnabled = new boolean[7];
        }
        System.arraycopy(xs, 0, this.slotX, 0, 7);
        System.arraycopy(ys, 0, this.slotY, 0, 7);
        // All slots become visible with the new layout.
        Arrays.fill(this.slotEnabled, false);
        // Marking the layout valid and saved makes the next layoutChildren use these positions as
        // they are, unless the orientation differs from the last pass.
        this.layoutValid = true;
        if (this.landscapeLayout) {
            this.landscapeSaved = true;
        } else {
            this.portraitSaved = true;
        }
    }

    /**
     * Each edge is changed only if it exists.
     */
    public void setSideEdgesVisible(boolean visible) {
        if (this.leftEdge != null) {
            this.leftEdge.setVisible(visible);
        }
        if (this.rightEdge != null) {
            this.rightEdge.setVisible(visible);
        }
    }

    /**
     * Signed comparison, so only movement in the positive direction counts. The threshold is 20%
     * of the stick's width; example: width 148 needs at least 29.6; false when there is no stick.
     */
    public boolean isSwipeLongEnough(float start, float end) {
        if (this.analogStick == null) {
            return false;
        }
        float distance = end - start;
        float threshold = this.analogStick.getWidth() * 0.2F;
        return distance >= threshold;
    }

    /**
     * Turns on edit mode, announces it, and relayouts so the drag groups and toggles appear.
     */
    public void enableEditMode() {
        this.editMode = true;
        this.connection.showStatus(Assets.getText(this.settings.getLanguage(), "id_msg_edit_mode_active"));
        this.layoutChildren(this.stage.getWidth(), this.stage.getHeight());
    }

    /**
     * Called every frame by keyboardPositionAction while the chat input is open.
     */
    public final void updateKeyboardPosition() {
        LoginSupport.attachKeyboard(this.game, this.stage, this.inputField);
    }

    public final void updateVisibility() {
        if (this.slotEnabled == null) {
            return;
        }
        // Slots habilitados ficam ocultos fora do modo de edição
        if (!this.editMode && this.slotEnabled[0]) {
            // Hiding slot 0 hides every mode's widget; showing them again is left to
            // layoutChildren's activePanel checks.
            if (this.avatarStack != null) {
                this.avatarStack.setVisible(false);
            }
            if (this.imageContainer != null) {
                this.imageContainer.setVisible(false);
            }
            if (this.highlightImage != null) {
                this.highlightImage.setVisible(false);
            }
            if (this.replyTable != null) {
                this.replyTable.setVisible(false);
            }
            if (this.moreButton != null) {
                this.moreButton.setVisible(false);
            }
        }
        // Edit mode shows every slot regardless of its flag.
        boolean stickVisible = this.editMode || !this.slotEnabled[2];
        if (this.analogStick != null) {
            this.analogStick.setVisible(stickVisible);
        }
        // Loops over the whole inventory array, hiding or showing each non-null button.
        boolean inventoryVisible = this.editMode || !this.slotEnabled[3];
        ImageButton[] buttons = this.inventoryButtons;
        int buttonCount = buttons.length;
        for (int i = 0; i < buttonCount; ++i) {
            Actor button = buttons[i];
            if (button != null) {
                button.setVisible(inventoryVisible);
            }
        }
        // Hiding equipment also hides the grid center image and closeButton2, which share that
        // grid.
        boolean equipmentVisible = true;
        if (!this.editMode && this.slotEnabled[4]) {
            equipmentVisible = false;
        }
        Stack[] stacks = this.equipmentStacks;
        int stackCount = stacks.length;
        for (int i = 0; i < stackCount; ++i) {
            Actor stack = stacks[i];
            if (stack != null) {
                stack.setVisible(equipmentVisible);
            }
        }
        if (this.gridCenterImage != null) {
            this.gridCenterImage.setVisible(equipmentVisible);
        }
        if (this.closeButton2 != null) {
            this.closeButton2.setVisible(equipmentVisible);
        }
    }

    /**
     * Moves the chat pieces to the stage root, where layoutChildren gives them stage coordinates.
     * It makes the field hidden and untouchable, so taps land on badgeStack, which opens input.
     */
    public final void setupChatControls() {
        if (this.chatSetupDone) {
            return;
        }
        this.chatSetupDone = true;
        if (this.inputField != null) {
            if (this.badgeStack != null) {
                // Each piece is re-added only if it is not already a direct child of the root.
                if (this.badgeStack.getParent() != this.stage.getRoot()) {
                    this.badgeStack.remove();
                    this.stage.addActor(this.badgeStack);
                }
                if (this.chatLabelHolder != null && this.chatLabelHolder.getParent() != this.stage.getRoot()) {
                    this.chatLabelHolder.remove();
                    this.stage.addActor(this.chatLabelHolder);
                }
                if (this.fieldContainer != null && this.fieldContainer.getParent() != this.stage.getRoot()) {
                    this.fieldContainer.remove();
                    this.stage.addActor(this.fieldContainer);
                }
                if (this.inputField.getParent() != this.stage.getRoot()) {
                    this.inputField.remove();
                    this.stage.addActor(this.inputField);
                }
                // The field stays hidden until showChatPanelAlt or a later layout shows it.
                this.inputField.setVisible(false);
                if (this.fieldContainer != null) {
                    this.fieldContainer.setVisible(false);
                }
                this.inputField.setTouchable(Touchable.disabled);
                this.badgeStack.setTouchable(Touchable.enabled);
                this.badgeStack.addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        openChatInput(ChatOverlay.this);
                    }
                });
            }
        }
        // Any tab button tap rebuilds the list and scrolls to the newest message.
        ClickListener tabListener = new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                refreshMessageListFromTap(ChatOverlay.this, true);
            }
        };
        if (this.scopeLocalButton != null) {
            this.scopeLocalButton.addListener(tabListener);
        }
        if (this.clearButton != null) {
            this.clearButton.addListener(tabListener);
        }
        if (this.leftButton != null) {
            this.leftButton.addListener(tabListener);
        }
        if (this.hideButton != null) {
            this.hideButton.addListener(tabListener);
        }
        // The tab pane gets its own visible vertical bar, unlike chatScroll.
        if (this.bottomScroll != null) {
            ScrollPane.ScrollPaneStyle style = new ScrollPane.ScrollPaneStyle();
            style.vScroll = new NinePatchDrawable(Assets.scrollbarBackdrop);
            style.vScrollKnob = new NinePatchDrawable(Assets.scrollbar);
            // The bar is at least 8 px wide and the knob at least 18 px tall, whatever the patch
            // sizes.
            if (style.vScroll instanceof BaseDrawable) {
                ((BaseDrawable) style.vScroll).setMinWidth(8.0F);
            }
            if (style.vScrollKnob instanceof BaseDrawable) {
                ((BaseDrawable) style.vScrollKnob).setMinWidth(8.0F);
                ((BaseDrawable) style.vScrollKnob).setMinHeight(18.0F);
            }
            this.bottomScroll.setStyle(style);
            // Vertical flick scrolling only, with the bars always shown.
            this.bottomScroll.setFlickScroll(true);
            this.bottomScroll.setFadeScrollBars(false);
            this.bottomScroll.setScrollingDisabled(true, false);
            // The pane does not cancel touch focus when it starts scrolling, so a tab button under
            // the finger still gets its touch.
            this.bottomScroll.setCancelTouchFocus(false);
        }
    }

    /**
     * Slots without a checkbox are ignored; a new drawable is created on each call.
     */
    public final void refreshSlotImage(int slot) {
        if (this.slotToggles[slot] != null) {
            boolean enabled = this.slotEnabled[slot];
            Texture texture = enabled ? Assets.checkboxActive : Assets.checkboxIdle;
            this.slotToggles[slot].setDrawable(new TextureRegionDrawable(new TextureRegion(texture)));
        }
    }

    /**
     * The button is sized one unscaled cell and scaled from its lower-left corner. Example: size
     * 32, scale 1.5 covers 48 on screen from its rounded position.
     */
    public final void placeButton(ImageButton button, float size, float scale, float x, float y) {
        button.setSize((float) Math.round(size), (float) Math.round(size));
        button.setPosition((float) Math.round(x), (float) Math.round(y));
        button.setTransform(true);
        button.setScale(scale);
        // Origin 12 is Align.bottom | Align.left, so scaling keeps the rounded position as the
        // lower-left corner.
        button.setOrigin(12);
        button.setVisible(true);
        button.toFront();
        button.setTouchable(Touchable.enabled);
        // The image stays at the unscaled cell size, centered, and passes touches to the button.
        if (button.getImageCell() != null) {
            button.getImageCell().size(Math.round(size), Math.round(size)).align(Align.center);
        }
        if (button.getImage() != null) {
            button.getImage().setScaling(Scaling.none);
            button.getImage().setTouchable(Touchable.disabled);
        }
    }

    /**
     * Positions an actor at a scaled offset from a base point, so offsets can be given in the
     * anchor's unscaled frame.
     */
    public final void placeScaledActor(Actor actor, float baseX, float baseY, float offsetX, float offsetY, float scale) {
        if (actor != null) {
            actor.setPosition((float) Math.round(baseX + offsetX * scale), (float) Math.round(baseY + offsetY * scale));
            actor.setOrigin(12);
            if (actor instanceof Image) {
                ((Image) actor).setScaling(Scaling.stretch);
            }
            // Labels get their size through the font scale instead of a transform; a scale of 0.01
            // or less falls back to 1.
            if (actor instanceof Label) {
                float fontScale = scale <= 0.01F ? 1.0F : scale;
                ((Label) actor).setFontScale(fontScale);
            } else {
                actor.setScale(scale);
            }
            actor.toFront();
        }
    }

    /**
     * Builds the title background and caption once, adding both to the stage root.
     */
    public final void createChatTitle() {
        if (this.chatTitleBackground == null) {
            this.chatTitleBackground = new Image(new NinePatchDrawable(Assets.backdropChatPatch));
            this.chatTitleBackground.setTouchable(Touchable.disabled);
            this.stage.addActor(this.chatTitleBackground);
        }
        if (this.chatWithLabel == null) {
            // The cast picks the String overload of getScaledFont for a null argument.
            this.chatWithLabel = new Label("", new Label.LabelStyle(Assets.getScaledFont((String) null), Color.WHITE));
            this.chatWithLabel.setTouchable(Touchable.disabled);
            this.stage.addActor(this.chatWithLabel);
        }
    }

    /**
     * Re-applies width and wrapping to the existing labels after the list is resized, without
     * rebuilding them, using the same 22 px reduction as refreshMessageList.
     */
    public final void updateMessageLabelWidths(float width) {
        if (this.chatTable == null) {
            return;
        }
        float labelWidth = Math.max(0.0F, width - 16.0F - 6.0F);
        Iterator iterator = this.chatTable.getChildren().iterator();
        while (iterator.hasNext()) {
            Actor actor = (Actor) iterator.next();
            if (actor instanceof Label) {
                Label label = (Label) actor;
                label.setFontScale(1.0F);
                label.setWrap(true);
                label.setAlignment(Align.left);
                label.setWidth(labelWidth);
                label.setTouchable(Touchable.disabled);
                // Updates the cell too, since the table sizes rows from the cell's width, not the
                // label's.
                Cell cell = this.chatTable.getCell(label);
                if (cell != null) {
                    cell.width(labelWidth).expandX().fillX().left();
                }
            }
        }
        this.chatTable.invalidateHierarchy();
    }

    /**
     * Applies the shared bar-less style and vertical-only flick scrolling.
     */
    public final void configureScrollPane() {
        if (this.chatScroll == null) {
            return;
        }
        ensureBlankScrollStyle();
        this.chatScroll.setStyle(blankScrollStyle);
        this.chatScroll.setFadeScrollBars(false);
        this.chatScroll.setScrollingDisabled(true, false);
        this.chatScroll.setFlickScroll(true);
        this.chatScroll.setTouchable(Touchable.enabled);
        this.chatScroll.setScrollBarPositions(false, true);
        // Forces vertical scrolling on even when the content fits.
        this.chatScroll.setForceScroll(false, true);
    }

    /**
     * Any channel other than PRIVATE, GUILD or GLOBAL reads the local list.
     */
    public final List<String> getActiveMessages() {
        switch (this.channel) {
            case PRIVATE:
                return this.privateMessages;
            case GUILD:
                return this.guildMessages;
            case GLOBAL:
                return this.globalMessages;
            default:
                return this.localMessages;
        }
    }

    /**
     * Each channel list keeps only the newest 25 messages, dropping the oldest; the view is
     * refreshed only if that channel is shown and the chat is visible.
     */
    @Override
    public void addGlobalMessage(String message) {
        String formatted = this.formatChatName(message, ChatChannel.GLOBAL);
        this.globalMessages.add(formatted);
        if (this.globalMessages.size() > 25) {
            this.globalMessages.remove(0);
        }
        if (this.channel == ChatChannel.GLOBAL && this.isChatVisible()) {
            this.refreshMessageList(false);
        }
    }

    /**
     * Same capping and refresh rule as addGlobalMessage, for the local list.
     */
    @Override
    public void addLocalMessage(String message) {
        String formatted = this.formatChatName(message, ChatChannel.LOCAL);
        this.localMessages.add(formatted);
        if (this.localMessages.size() > 25) {
            this.localMessages.remove(0);
        }
        if (this.channel == ChatChannel.LOCAL && this.isChatVisible()) {
            this.refreshMessageList(false);
        }
    }

    /**
     * Same capping and refresh rule, for the private list.
     */
    @Override
    public void addPrivateMessage(String message) {
        String formatted = this.formatChatName(message, ChatChannel.PRIVATE);
        this.privateMessages.add(formatted);
        if (this.privateMessages.size() > 25) {
            this.privateMessages.remove(0);
        }
        if (this.channel == ChatChannel.PRIVATE && this.isChatVisible()) {
            this.refreshMessageList(false);
        }
    }

    /**
     * Same capping and refresh rule, for the guild list.
     */
    @Override
    public void addGuildMessage(String message) {
        String formatted = this.formatChatName(message, ChatChannel.GUILD);
        this.guildMessages.add(formatted);
        if (this.guildMessages.size() > 25) {
            this.guildMessages.remove(0);
        }
        if (this.channel == ChatChannel.GUILD && this.isChatVisible()) {
            this.refreshMessageList(false);
        }
    }

    /**
     * After the floating text is shown, the HUD is laid out again.
     */
    @Override
    public void showFloatingTextWithIcon(String text, float x, float y, Color color, TextureRegion icon) {
        super.showFloatingTextWithIcon(text, x, y, color, icon);
        this.relayout();
    }

    /**
     * Hides every chat piece and leaves open state; it returns early when both the panel and the
     * badge are already hidden.
     */
    @Override
    public void hideOverlays() {
        if (this.panelGroup != null) {
            boolean badgeVisible = this.badgeStack != null && this.badgeStack.isVisible();
            if (!this.panelGroup.isVisible() && !badgeVisible) {
                return;
            }
            // Clearing the pending name first means its text never becomes the draft.
            this.clearPendingInput();
            boolean wasOpen = this.chatOpen;
            this.chatOpen = false;
            this.panelGroup.setVisible(false);
            if (wasOpen && this.inputField != null) {
                this.draftText = this.inputField.getText();
                if (!this.draftText.isEmpty()) {
                    this.inputField.setText("");
                }
            }
            if (this.badgeStack != null) {
                this.badgeStack.setVisible(false);
            }
            if (this.inputField != null) {
                this.inputField.setVisible(false);
            }
            if (this.fieldContainer != null) {
                this.fieldContainer.setVisible(false);
            }
            if (this.fieldBackground != null) {
                this.fieldBackground.setVisible(false);
            }
            if (this.clearButton3 != null) {
                this.clearButton3.setVisible(false);
            }
            this.hideChatTitle();
            if (this.touchOverlay != null) {
                this.touchOverlay.setVisible(false);
                this.touchOverlay.setTouchable(Touchable.disabled);
            }
            // Hides the system editor and drops keyboard focus, but does not relayout.
            if (this.game.textInputHost != null) {
                this.game.textInputHost.hideEditor();
            }
            if (this.stage != null) {
                this.stage.setKeyboardFocus(null);
                this.stage.unfocus(this.inputField);
            }
            this.refreshPrompt();
            this.updateHintVisibility();
            this.refreshState();
        }
    }

    /**
     * Hides the system editor first, then leaves open state through closeChat.
     */
    @Override
    public void closeInput() {
        if (this.game.textInputHost != null) {
            this.game.textInputHost.hideEditor();
        }
        this.closeChat();
    }

    /**
     * Relayouts with the current stage size, and does nothing without a stage.
     */
    public final void relayout() {
        if (this.stage != null) {
            this.layoutChildren(this.stage.getWidth(), this.stage.getHeight());
        }
    }

    @Override
    public void onStageResized() {
        if (this.stage != null) {
            this.layoutChildren(this.stage.getWidth(), this.stage.getHeight());
        }
    }

    /**
     * Shows a direction given from outside on the stick graphic; it is ignored while the stick is
     * being touched, and null clears it.
     */
    public void setStickDirection(Byte direction, boolean longPressed) {
        if (this.analogStick != null) {
            if (direction == null) {
                this.analogStick.clearPendingDirection();
            } else {
                this.analogStick.setPendingDirection(direction, longPressed);
            }
        }
    }

    public void resetAnalog() {
        if (this.analogStick != null) {
            this.analogStick.resetStick();
        }
    }

    /**
     * On-screen stick that draws one of five frames and tracks the knob offset, a direction, and a
     * long press after 2 s held in one direction.
     */
    public class AnalogStick extends Actor {
        /**
         * Frame index into Assets.analogStickFrames: 0 idle, 1 to 4 one per direction.
         */
        public int spriteIndex = 0;
        /**
         * Seconds the current direction has been held; reset when the direction changes or the
         * knob enters the dead zone.
         */
        public float holdTime = 0.0F;
        /**
         * Latched after 2 s of holding; it survives touchUp and is cleared by resetStick, the dead
         * zone or clearPendingDirection.
         */
        public boolean longPressed = false;
        /**
         * Direction chosen by the last knob update; direction changes are measured against it.
         */
        public Byte direction = null;
        /**
         * True only while a direction set by setPendingDirection is being shown.
         */
        public boolean directionPending = false;
        public float knobX = 0.0F;
        public float knobY = 0.0F;
        public boolean touching = false;
        public float distance = 0.0F;

        public AnalogStick() {
            this.setTouchable(Touchable.enabled);
            this.addListener(new InputListener() {
                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    touching = true;
                    setHoldTime(AnalogStick.this, 0.0F);
                    moveKnobTo(AnalogStick.this, x, y);
                    return true;
                }

                @Override
                public void touchDragged(InputEvent event, float x, float y, int pointer) {
                    moveKnobTo(AnalogStick.this, x, y);
                }

                // The knob recenters on release; a long-pressed stick keeps its direction and
                // frame latched, and otherwise everything resets.
                @Override
                public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                    touching = false;
                    knobX = 0.0F;
                    knobY = 0.0F;
                    if (isLongPressed(AnalogStick.this)) {
                        return;
                    }
                    resetStick();
                }
            });
        }

        /**
         * Static helpers wrap single fields or calls for use from the listener.
         */
        public static void moveKnobTo(ChatOverlay.AnalogStick stick, float x, float y) {
            stick.updateKnob(x, y);
        }

        public static float getDistance(ChatOverlay.AnalogStick stick) {
            return stick.distance;
        }

        public static boolean isLongPressed(ChatOverlay.AnalogStick stick) {
            return stick.longPressed;
        }

        public static void setHoldTime(ChatOverlay.AnalogStick stick, float holdTime) {
            stick.holdTime = holdTime;
        }

        /**
         * The timer runs only while the stick is touched outside the dead zone and not yet
         * latched.
         */
        @Override
        public void act(float delta) {
            super.act(delta);
            if (this.touching && !this.longPressed && ChatOverlay.this.stickDirection != null) {
                this.holdTime += delta;
                // Example: at 60 fps about 120 frames in one direction latch the long press.
                if (this.holdTime >= 2.0F) {
                    this.longPressed = true;
                }
            }
        }

        /**
         * Draws nothing unless at least five frames are loaded; a sixth frame is drawn on top
         * while long-pressed, and the batch color is reset to white afterwards.
         */
        @Override
        public void draw(Batch batch, float parentAlpha) {
            TextureRegion[] frames = Assets.analogStickFrames;
            if (frames != null) {
                // spriteIndex is always between 0 and 4, so five frames are enough.
                if (frames.length >= 5) {
                    TextureRegion frame = frames[this.spriteIndex];
                    Color color = this.getColor();
                    batch.setColor(color.r, color.g, color.b, color.a * parentAlpha);
                    batch.draw(frame, this.getX(), this.getY(), this.getWidth(), this.getHeight());
                    if (this.longPressed && frames.length >= 6) {
                        batch.draw(frames[5], this.getX(), this.getY(), this.getWidth(), this.getHeight());
                    }
                    batch.setColor(Color.WHITE);
                }
            }
        }

        /**
         * Clears only what setPendingDirection set, and nothing while a finger is down.
         */
        public void clearPendingDirection() {
            if (!this.touching) {
                if (this.directionPending) {
                    this.directionPending = false;
                    this.spriteIndex = 0;
                    this.longPressed = false;
                }
            }
        }

        /**
         * Clears the direction and long press; the knob offset is kept while still touching.
         */
        public void resetStick() {
            this.longPressed = false;
            this.spriteIndex = 0;
            ChatOverlay.this.stickDirection = null;
            this.holdTime = 0.0F;
            this.direction = null;
            this.directionPending = false;
            if (!this.touching) {
                this.knobX = 0.0F;
                this.knobY = 0.0F;
            }
        }

        /**
         * Uses the same direction-to-frame mapping as updateKnob; unknown values show the idle
         * frame.
         */
        public void setPendingDirection(byte newDirection, boolean pressed) {
            if (!this.touching) {
                this.directionPending = true;
                this.longPressed = pressed;
                switch (newDirection) {
                    case 100:
                        this.spriteIndex = 3;
                        break;
                    case 101:
                        this.spriteIndex = 4;
                        break;
                    case 102:
                        this.spriteIndex = 1;
                        break;
                    case 103:
                        this.spriteIndex = 2;
                        break;
                    default:
                        this.spriteIndex = 0;
                }
            }
        }

        /**
         * Stores the raw distance and a knob offset clamped to half the width, then picks a
         * direction from the angle. Example: width 148, touch 30 right and 40 up from center gives
         * length 50 and angle about 53°, so direction 100 and frame 3.
         */
        public final void updateKnob(float x, float y) {
            float centerX = this.getWidth() / 2.0F;
            float centerY = this.getHeight() / 2.0F;
            float dx = x - centerX;
            float dy = y - centerY;
            float length = (float) Math.sqrt(dx * dx + dy * dy);
            // Example of clamping: dx 90, dy 0 with radius 74 gives a knob at (74, 0).
            float radius = this.getWidth() / 2.0F;
            this.distance = length;
            if (length > radius) {
                this.knobX = dx / length * radius;
                this.knobY = dy / length * radius;
            } else {
                this.knobX = dx;
                this.knobY = dy;
            }
            // The dead zone is 20% of the width (40% of the radius); inside it direction, frame,
            // timer and long press all clear.
            if (length < this.getWidth() * 0.2F) {
                ChatOverlay.this.stickDirection = null;
                this.spriteIndex = 0;
                this.holdTime = 0.0F;
                this.direction = null;
                this.longPressed = false;
            } else {
                // Converts radians to degrees and wraps negatives into 0..360.
                float angle = MathUtils.atan2(dy, dx) * 57.295776F;
                if (angle < 0.0F) {
                    angle += 360.0F;
                }
                Byte newDirection;
                int newSprite;
                // Four 90° sectors centered on 90°, 180°, 270° and 0°; angles of 315° and up and
                // below 45° fall into the last branch.
                if (angle >= 45.0F && angle < 135.0F) {
                    newDirection = (byte) 100;
                    newSprite = 3;
                } else if (angle >= 135.0F && angle < 225.0F) {
                    newDirection = (byte) 103;
                    newSprite = 2;
                } else if (angle >= 225.0F && angle < 315.0F) {
                    newDirection = (byte) 102;
                    newSprite = 1;
                } else {
                    newDirection = (byte) 101;
                    newSprite = 4;
                }
                // A new direction restarts the hold timer unless the long press has already
                // latched, so latching needs 2 s within one sector.
                if (newDirection != this.direction) {
                    if (!this.longPressed) {
                        this.holdTime = 0.0F;
                    }
                    this.direction = newDirection;
                }
                // The frame and the shared stickDirection follow the knob on every update.
                this.spriteIndex = newSprite;
                ChatOverlay.this.stickDirection = newDirection;
            }
        }
    }
}
