/*
 * Builds and runs a modal outfit-editing overlay on a scene2d Stage: a dimmed backdrop, a panel
 * that slides in, a live character preview, a menu of four part categories and a scrollable grid
 * of part or colour choices. create reorders the incoming lists, wraps them in a ShopState and
 * calls show, which builds the panel through buildPanel and then matches the current outfit
 * against the lists in resolveSelectedIndices. Each grid tap writes into the shared ShopState,
 * re-renders the preview through createPreview and moves the grid on to the next list. The save
 * button sends the chosen list ids through GameConnection, and the static instance tracks the one
 * shop on screen until hideUi or clearUi removes it.
 */
package app.ui;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;

import java.io.IOException;
import java.util.ArrayList;

public final class OutfitShop {

  /**
   * The shop now on screen; show sets it, and hideUi clears it only while it still points at this
   * shop, so an older shop closing never unsets a newer one.
   */
  public static OutfitShop instance;

  public final GameConnection connection;

  public Group root;
  public Table panel;
  public Actor dimmer;
  /**
   * Stage size captured by show and relayoutPanels; while still 0, createBackdrop and buildPanel
   * fall back to the root's size or the window size.
   */
  public float width = 0f;
  public float height = 0f;
  /**
   * True on small Android screens or when the stage is taller than wide; it sets scale to 2 and
   * layoutScale to 2.1, which enlarges rows, grid cells and the row arrow.
   */
  public boolean narrow = false;
  public float scale = 1.0f;
  public float layoutScale = 1.0f;
  /**
   * Set by leave so repeated Escape presses or close taps send the leave request only once.
   */
  public boolean closing = false;

  /**
   * Created lazily by getWhiteTexture and shared by every fallback, tint and transparent drawable
   * in the class, so no single drawable may dispose it.
   */
  public static Texture whiteTexture;

  /**
   * Keeps the low 24 bits and maps black to white: 0x12345678 gives 0x345678, while 0xFF000000 has
   * zero low bits and gives 0xFFFFFF. createPreview uses it so an unset colour renders white
   * rather than black.
   */
  public static int rgbOrWhite(int rgba) {
    int rgb = rgba & 0x00ffffff;
    return rgb != 0 ? rgb : 0x00ffffff;
  }

  // Reverses the three upper bytes of a packed colour; falls back to the low 24 bits, then to white.
  public static int rgbaToRgb(int rgba) {
    // Example: 0x11223344 takes byte 0x33 into red, 0x22 into green and 0x11 into blue, giving
    // 0x332211.
    int rgb = (((rgba >>> 8) & 0xFF) << 16) | (((rgba >>> 16) & 0xFF) << 8) | ((rgba >>> 24) & 0xFF);
    // Example: 0x000000AB has zero upper bytes, so the low 24 bits 0x0000AB are used; only a value
    // of 0 or 0xFF-style alpha-only input ends at white.
    if (rgb == 0) {
      int legacy = rgba & 0x00ffffff;
      if (legacy != 0) rgb = legacy;
    }
    return rgb != 0 ? rgb : 0x00ffffff;
  }

  /**
   * Only stores the connection; no actors exist until show runs.
   */
  public OutfitShop(GameConnection connection) {
    this.connection = connection;
  }

  /**
   * Needs at least five colour lists and four part lists before reordering; shorter or null lists
   * pass through in their given order. A null or empty title becomes "Outfit Shop", and the new
   * shop is already on screen when returned.
   */
  public static OutfitShop create(
      Stage stage,
      GameSettings context,
      String title,
      int skillId,
      int skillPage,
      int currentHair,
      int currentHead,
      int currentBody,
      int currentMisc,
      int currentHairColor,
      int currentHeadColor,
      int currentBodyColor,
      int currentMiscColor,
      int currentSkinColor,
      java.util.List<int[]> partLists,
      java.util.List<int[]> colorLists,
      GameConnection connection) {
    // Defaults used when the lists are null or too short to reorder.
    java.util.List<int[]> orderedPartLists = partLists;
    java.util.List<int[]> orderedColorLists = colorLists;
    // The first two categories arrive swapped.
    if (colorLists != null && colorLists.size() >= 5) {
      // New lists are built, so the caller's lists keep their order.
      orderedColorLists = new ArrayList<>(5);
      orderedColorLists.add(colorLists.get(1));
      orderedColorLists.add(colorLists.get(0));
      orderedColorLists.add(colorLists.get(2));
      orderedColorLists.add(colorLists.get(3));
      orderedColorLists.add(colorLists.get(4));
    }
    if (partLists != null && partLists.size() >= 4) {
      orderedPartLists = new ArrayList<>(4);
      orderedPartLists.add(partLists.get(1));
      orderedPartLists.add(partLists.get(0));
      orderedPartLists.add(partLists.get(2));
      orderedPartLists.add(partLists.get(3));
    }
    ShopState state =
        new ShopState(
            context,
            skillId,
            skillPage,
            currentHair,
            currentHead,
            currentBody,
            currentMisc,
            currentHairColor,
            currentHeadColor,
            currentBodyColor,
            currentMiscColor,
            currentSkinColor,
            orderedPartLists,
            orderedColorLists);
    OutfitShop shop = new OutfitShop(connection);
    String safeTitle = (title != null && !title.isEmpty()) ? title : "Outfit Shop";
    shop.show(stage, safeTitle, state);
    return shop;
  }

  /**
   * Does nothing when no shop is shown or its UI has been cleared; otherwise lifts the overlay
   * above actors added to the stage after it.
   */
  public static void bringToFront() {
    OutfitShop current = instance;
    if (current != null) {
      Actor currentRoot = current.root;
      if (currentRoot != null) {
        currentRoot.toFront();
      }
    }
  }

  public final void show(Stage stage, String title, ShopState state) {
    // Removes any UI this shop already shows, so calling show twice leaves a single overlay.
    hideUi();

    instance = this;
    width = stage.getWidth();
    height = stage.getHeight();
    // Example: a 720x1280 stage is portrait, so narrow is true even on desktop; a 1280x720 desktop
    // stage is not narrow.
    boolean isAndroidSmall =
        Gdx.app.getType() == Application.ApplicationType.Android && !GameSettings.isLargeScreen();
    boolean isPortrait = height > width;
    narrow = isAndroidSmall || isPortrait;
    if (narrow) {
      scale = 2.0f;
      layoutScale = scale * 1.05f;
    } else {
      scale = 1.0f;
      layoutScale = 1.0f;
    }

    // The root covers the whole stage and takes keyboard focus so the Escape/Back listener below
    // receives key events.
    root = new Group();
    root.setTouchable(Touchable.enabled);
    root.setSize(width, height);
    root.setPosition(0f, 0f);
    stage.addActor(root);
    root.toFront();
    stage.setKeyboardFocus(root);

    // Added before the panel so it draws underneath it and absorbs touches outside the panel.
    dimmer = createBackdrop();
    root.addActor(dimmer);

    panel = buildPanel(title, state);
    panel.setTouchable(Touchable.enabled);
    root.addActor(panel);
    // Runs after buildPanel has drawn the first preview; it fills only the list ids that the save
    // button sends.
    resolveSelectedIndices(state);

    // Example with a 1280x720 stage, a 560x510 panel and UI scale 1: the panel starts at x 1280, y
    // 105 and slides to x 360 in 0.18 seconds; only x moves, y stays at startY.
    float toScale = GameSettings.getUiScale();
    panel.setTransform(true);
    panel.setScale(toScale);
    LabelUtil.applyScale(panel, toScale);
    float scaledW = panel.getWidth() * toScale;
    float scaledH = panel.getHeight() * toScale;
    float startX = Math.round(width);
    float startY = Math.round((height - scaledH) * 0.5f);
    float endX = Math.round((width - scaledW) * 0.5f);
    panel.setPosition(startX, startY);
    float duration = 0.18f;
    panel.addAction(Actions.moveTo(endX, startY, duration, Interpolation.smooth));

    // Re-layout whenever the stage size changes.
    root.addAction(
        new Action() {
          // Stage size when the action is added; any later difference triggers relayoutPanels once
          // and becomes the new baseline.
          float lastW = stage.getWidth();
          float lastH = stage.getHeight();

          @Override
          public boolean act(float delta) {
            // Returning true removes this action once the UI is cleared; returning false keeps it
            // checking every frame.
            if (root == null) return true;
            float w = stage.getWidth();
            float h = stage.getHeight();
            if (lastW != w || lastH != h) {
              lastW = w;
              lastH = h;
              relayoutPanels(stage);
            }
            return false;
          }
        });

    root.addListener(
        new InputListener() {
          @Override
          public boolean keyDown(InputEvent event, int keycode) {
            // First press with a grid open returns to the category menu, the next press leaves the
            // shop; returning true marks the key as handled.
            if (keycode == Input.Keys.ESCAPE || keycode == Input.Keys.BACK) {
              if (state.itemsPanel.isVisible()) {
                hideCategory(state);
              } else {
                leave();
              }
              return true;
            }
            return false;
          }
        });
  }

  /**
   * Full-stage image of the shared white texture tinted black, fading from clear to 55% black over
   * 0.12 seconds.
   */
  public final Actor createBackdrop() {
    Image bg = new Image(new TextureRegionDrawable(new TextureRegion(getWhiteTexture())));
    float w = width > 0f ? width : (root != null ? root.getWidth() : Gdx.graphics.getWidth());
    float h = height > 0f ? height : (root != null ? root.getHeight() : Gdx.graphics.getHeight());
    bg.setSize(w, h);
    bg.setColor(0f, 0f, 0f, 0f);
    bg.addAction(
        Actions.color(new Color(0f, 0f, 0f, 0.55f), 0.12f, Interpolation.smooth));
    bg.setTouchable(Touchable.enabled);
    // Claims every touch-down, so taps outside the panel reach nothing below and do not close the
    // shop.
    bg.addListener(
        new InputListener() {
          @Override
          public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
            return true;
          }
        });
    return bg;
  }

  /**
   * Resizes the dimmer and recentres the panel after a stage resize. Example for a 1280x720 stage
   * at UI scale 1.5: width min(560, 810.67) = 560, height min(510, 456) = 456, position ((1280 -
   * 840) / 2, (720 - 684) / 2) = (220, 18). Grid columns are not recomputed here; they change the
   * next time fillGrid runs.
   */
  public final void relayoutPanels(Stage stage) {
    // Returns early before show has built the UI or after clearUi has nulled it.
    if (root == null || panel == null || dimmer == null) return;
    float curWidth = stage.getWidth();
    float curHeight = stage.getHeight();
    width = curWidth;
    height = curHeight;
    dimmer.setSize(curWidth, curHeight);
    float uiScale = GameSettings.getUiScale();
    float panelScale = uiScale;
    float baseW;
    float baseH;
    // The narrow size ignores the UI scale, while the wide size divides by it so the scaled panel
    // still fits 95% of the stage.
    if (narrow) {
      baseW = curWidth * 0.95f;
      baseH = curHeight * 0.90f;
    } else {
      baseW = Math.min(560f, curWidth * 0.95f / uiScale);
      baseH = Math.min(510f, curHeight * 0.95f / uiScale);
    }
    baseW = Math.round(baseW);
    baseH = Math.round(baseH);
    panel.setSize(baseW, baseH);
    // Clearing actions stops a slide-in still running, so the panel jumps straight to the centred
    // position below.
    panel.clearActions();
    panel.setTransform(true);
    panel.setScale(panelScale);
    LabelUtil.applyScale(panel, panelScale);
    float newX = Math.round((curWidth - baseW * panelScale) * 0.5f);
    float newY = Math.round((curHeight - baseH * panelScale) * 0.5f);
    panel.setPosition(newX, newY);
    panel.invalidateHierarchy();
  }

  /**
   * Builds the 1x1 white texture once; the Pixmap can be disposed right after because the Texture
   * holds its own uploaded copy.
   */
  public static Texture getWhiteTexture() {
    if (whiteTexture != null) return whiteTexture;
    Pixmap pm = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
    pm.setColor(Color.WHITE);
    pm.fill();
    whiteTexture = new Texture(pm);
    pm.dispose();
    return whiteTexture;
  }

  /**
   * Lays out a frame with a header, a preview row, a body that stacks the category menu over the
   * item grid, and a bottom save section, storing in ShopState the widgets later calls change. The
   * frame is returned unpositioned and unscaled; show and relayoutPanels place it.
   */
  public final Table buildPanel(String title, ShopState state) {
    state.title = title;
    // One text line height times layoutScale; it sizes the preview, the swap button and the
    // preview row.
    float baseCell = LabelUtil.lineHeight(state.context) * layoutScale;
    float outerX = narrow ? 8f : 10f;
    // Header height comes from GameSettings.getPanelWidth on narrow layouts and from the context's
    // getCameraZoom otherwise.
    float top = narrow ? GameSettings.getPanelWidth() : state.context.getCameraZoom();
    float viewW = width > 0f ? width : (root != null ? root.getWidth() : Gdx.graphics.getWidth());
    float viewH = height > 0f ? height : (root != null ? root.getHeight() : Gdx.graphics.getHeight());
    float panelW;
    float panelH;
    // Same sizing rule as relayoutPanels, so the first layout matches the one after a resize.
    if (narrow) {
      panelW = viewW * 0.95f;
      panelH = viewH * 0.90f;
    } else {
      panelW = Math.min(560f, viewW * 0.95f / GameSettings.getUiScale());
      panelH = Math.min(510f, viewH * 0.95f / GameSettings.getUiScale());
    }
    panelW = Math.round(panelW);
    panelH = Math.round(panelH);
    // panelHeight receives the panel width here; fillGrid reads it to work out how many columns
    // fit.
    state.panelHeight = panelW;

    Table frame = new Table();
    frame.top();
    // Without the nine-patch asset, a dark-grey tint of the shared white texture is used.
    if (Assets.mainMenuPatch != null) {
      frame.setBackground(new NinePatchDrawable(Assets.mainMenuPatch));
    } else {
      frame.setBackground(new TextureRegionDrawable(new TextureRegion(getWhiteTexture())).tint(Color.DARK_GRAY));
    }
    float padTop = outerX;
    float padBottom = outerX;
    if (narrow) {
      // Example: a narrow panel 648 high gets a bottom pad of max(8, 77.76) = 77.76.
      padBottom = Math.max(outerX, 0.12f * panelH);
    }
    frame.pad(padTop, outerX, padBottom, outerX);
    frame.setSize(panelW, panelH);

    Table header = new Table();
    if (Assets.headerPatch != null) {
      header.setBackground(new NinePatchDrawable(Assets.headerPatch));
    }
    float headerH = top;
    // Example: with a header 40 high on a wide layout, the close button is 40.8 high; with the
    // 46/64 fallback ratio it is about 29.3 wide. The Math.max keeps the ratio finite for a
    // zero-height asset.
    float closeBtnH = narrow ? headerH * 0.80f : headerH * 1.02f;
    float ratio = Assets.tileButtonCloseIdle != null
        ? Assets.tileButtonCloseIdle.getWidth() / Math.max(1.0f, Assets.tileButtonCloseIdle.getHeight())
        : 46f / 64f;
    float closeBtnW = closeBtnH * ratio;
    float closePadLeft = narrow ? 15f : -4f;
    header.pad(0f);
    TextureRegion toggleIdle =
        Assets.buttonBackIdle != null ? new TextureRegion(Assets.buttonBackIdle) : new TextureRegion(getWhiteTexture());
    TextureRegion toggleDown =
        Assets.buttonBackActive != null ? new TextureRegion(Assets.buttonBackActive) : new TextureRegion(getWhiteTexture());
    ImageButton.ImageButtonStyle backStyle = new ImageButton.ImageButtonStyle();
    backStyle.imageUp = new TextureRegionDrawable(toggleIdle);
    backStyle.imageDown = new TextureRegionDrawable(toggleDown);
    // Back button stays hidden until showCategory shows it; a click returns to the category menu.
    state.toggleButton = new ImageButton(backStyle);
    state.toggleButton.getImage().setScaling(Scaling.fit);
    state.toggleButton.getImageCell().pad(0f).expand().fill();
    state.toggleButton.setVisible(false);
    state.toggleButton.addListener(
        new ClickListener() {
          @Override
          public void clicked(InputEvent event, float x, float y) {
            hideCategory(state);
          }
        });
    Actor toggleSpacer = new Actor();
    toggleSpacer.setTouchable(Touchable.disabled);
    // The left header cell is sized like the close button on the right, so the title stays centred
    // whether or not the back button shows.
    Stack toggleStack = new Stack();
    toggleStack.add(toggleSpacer);
    toggleStack.add(state.toggleButton);
    state.titleLabel = new Label(title != null ? title : "", new Label.LabelStyle(Assets.getScaledFont(title), Color.WHITE));
    state.titleLabel.setAlignment(Align.center);
    Button exitBtn = createArrowButton(closeBtnW, closeBtnH);
    header.add(toggleStack).size(closeBtnW, closeBtnH).left().padLeft(closePadLeft);
    header.add(state.titleLabel).expand().fill().center().minWidth(0f);
    header.add(exitBtn).size(closeBtnW, closeBtnH).right().padRight(closePadLeft);

    Table topRow = new Table();
    if (Assets.textfieldListItemIdle != null) {
      topRow.setBackground(new NinePatchDrawable(Assets.textfieldListItemIdle));
    }
    float rowX = narrow ? 24f : 8f;
    float rowY = narrow ? 8f : 6f;
    topRow.pad(rowY, rowX, rowY, rowX);
    Actor preview = createPreviewImage(state, baseCell);
    // The swap button runs closeShop, which sends the pending request and asks for another screen.
    Actor swap = createSwapButton(baseCell, this::closeShop);
    Table previewGroup = new Table();
    previewGroup.add(preview).size(baseCell, baseCell).padRight(15f);
    previewGroup.add(swap).size(baseCell, baseCell);
    topRow.add(previewGroup).left().expandX();

    Stack bodyStack = new Stack();

    // Rows are added for categories 0 to 3, the same indices setOffsetByIndex and populateItems
    // use.
    state.optionsTable = new Table().top();
    state.optionsTable.defaults().growX().space(narrow ? 2f : 0f);

    state.optionsTable.add(
            createOptionRow(
                state, lookupText(state, "id_hair", "Hair"), 0, Assets.outfitHairIcon))
        .row();
    state.optionsTable.add(
            createOptionRow(
                state, lookupText(state, "id_head", "Head"), 1, Assets.outfitFaceIcon))
        .row();
    state.optionsTable.add(
            createOptionRow(
                state, lookupText(state, "id_body", "Body"), 2, Assets.outfitBodyIcon))
        .row();
    state.optionsTable.add(
            createOptionRow(
                state, lookupText(state, "id_extras", "Misc"), 3, Assets.outfitExtrasIcon))
        .row();

    // Vertical scrolling only, with the bar always shown.
    ScrollPane optionsScroll = new ScrollPane(state.optionsTable);
    optionsScroll.setScrollingDisabled(true, false);
    optionsScroll.setFadeScrollBars(false);
    optionsScroll.setForceScroll(false, true);

    // gridTable is refilled by populateItems and populateColors; itemsPanel stays hidden until a
    // category row is clicked.
    state.gridTable = new Table().top().left();
    ScrollPane itemsScroll = new ScrollPane(state.gridTable);
    itemsScroll.setScrollingDisabled(true, false);
    itemsScroll.setFadeScrollBars(false);
    itemsScroll.setForceScroll(false, true);
    // The grid may bounce past its ends vertically but not horizontally.
    itemsScroll.setOverscroll(false, true);
    state.itemsPanel = new Table().top().left();
    state.itemsPanel.add(itemsScroll).expand().fill();
    state.itemsPanel.setVisible(false);

    // The Stack draws both children in the same area; showCategory and hideCategory keep exactly
    // one of them visible.
    bodyStack.add(optionsScroll);
    bodyStack.add(state.itemsPanel);

    Table bottomGroup = new Table();
    bottomGroup.bottom();

    float savePadX = narrow ? 0f : 4f;
    float saveHeight = narrow ? baseCell : state.context.getCameraZoom();
    Table saveRow = new Table();
    if (Assets.interfaceBackdropDrawable != null) {
      saveRow.setBackground(Assets.interfaceBackdropDrawable);
    } else if (Assets.textfieldListItemIdle != null) {
      saveRow.setBackground(new NinePatchDrawable(Assets.textfieldListItemIdle));
    }
    Button.ButtonStyle btnStyle = new Button.ButtonStyle();
    btnStyle.up = new NinePatchDrawable(Assets.buttonDefaultIdle);
    btnStyle.down =
        Assets.buttonDefaultActive != null ? new NinePatchDrawable(Assets.buttonDefaultActive) : btnStyle.up;
    Button startBtn = new Button(btnStyle);
    startBtn.pad(0f, savePadX, 0f, savePadX);
    Label startText = LabelUtil.createLabel(lookupText(state, "id_save", "Salvar"), Color.WHITE, false, 1);
    startText.setFontScale(1.0f);
    startBtn.add(startText).expandX().fillX().center().minHeight(saveHeight);
    // Saving sends the list ids (the part and colour ids), not the offsets or RGB values used for
    // drawing; a failure is only logged and the panel stays open.
    startBtn.addListener(
        new ClickListener() {
          @Override
          public void clicked(InputEvent event, float x, float y) {
            try {
              connection.setOutfit(
                  state.hairPart,
                  state.headPart,
                  state.bodyPart,
                  state.miscPart,
                  state.hairColorId,
                  state.headColorId,
                  state.bodyColorId,
                  state.miscColorId,
                  state.skinColorId);
              connection.beginRequest();
              connection.sendPending();
            } catch (Exception e) {
              Gdx.app.error("OutfitShop0", "Falha ao enviar RequestSetOutfit", e);
            }
          }
        });
    // Height of the backdrop row above the save button, which holds no children here.
    float descHeight = narrow ? GameSettings.getPanelHeight() : state.context.getCameraZoom();
    bottomGroup.add(saveRow).growX().height(descHeight).row();
    bottomGroup.add(startBtn).growX().height(saveHeight).row();

    frame.add(header).growX().height(headerH).row();
    frame.add(topRow).growX().height(baseCell + rowY * 2f).row();
    frame.add(bodyStack).grow().row();
    frame.add(bottomGroup).growX().bottom().row();

    // Draws the opening outfit into the preview image created above.
    refreshPreview(state);
    return frame;
  }

  /**
   * Builds the grid cell for one index; fillGrid calls it with 0 up to count - 1, in order.
   */
  public interface CellFactory {
    Actor createCell(int index);
  }

  /**
   * Clears the grid and shows "Sem itens." when the category has no list or an empty one.
   */
  public final void populateItems(ShopState state, int category) {
    state.gridTable.clearChildren();
    state.gridTable.top().left();
    int[] entries = null;
    if (state.partLists != null && state.partLists.size() > category) {
      entries = state.partLists.get(category);
    }
    if (entries == null || entries.length == 0) {
      Label empty = LabelUtil.createLabel("Sem itens.", Color.WHITE, false, Align.left);
      empty.setFontScale(1.0f);
      state.gridTable.add(empty).top().left();
      return;
    }
    // Part entries are triples: part id, unused, offset.
    int itemCount = entries.length / 3;
    final int[] entriesRef = entries;
    final int categoryRef = category;
    fillGrid(state, itemCount, index -> createOffsetCell(entriesRef, state, categoryRef, index));
    state.gridTable.invalidateHierarchy();
  }

  /**
   * keepOpen is passed on to each colour cell, where applyColor uses it to decide whether body
   * colours lead on to misc colours.
   */
  public final void populateColors(ShopState state, int category, boolean keepOpen) {
    state.gridTable.clearChildren();
    state.gridTable.top().left();
    int[] entries = null;
    if (state.colorLists != null && state.colorLists.size() > category) {
      entries = state.colorLists.get(category);
    }
    if (entries == null || entries.length == 0) {
      Label empty = LabelUtil.createLabel("Sem cores.", Color.WHITE, false, Align.left);
      empty.setFontScale(1.0f);
      state.gridTable.add(empty).top().left();
      return;
    }
    // Colour entries are pairs: colour id, packed colour.
    int itemCount = entries.length / 2;
    final int[] entriesRef = entries;
    final int categoryRef = category;
    final boolean keepOpenRef = keepOpen;
    fillGrid(state, itemCount, index -> createColorCell(entriesRef, state, categoryRef, keepOpenRef, index));
    state.gridTable.invalidateHierarchy();
  }

  /**
   * Lays out count cells in rows inside the grid table. Example: with panelHeight 540, a wide
   * layout, cell 32 and space 4, columns = (540 - 20 - 20 + 4) / 36 = 14.
   */
  public final void fillGrid(ShopState state, int count, CellFactory factory) {
    float lineH = LabelUtil.lineHeight(state.context);
    float cell = lineH * layoutScale;
    float space = LabelUtil.paddingFor(lineH);
    float descHeight21 = narrow ? 24f : 20f;
    int columns =
        (int) ((state.panelHeight - descHeight21 - 20f + space) / (cell + space));
    // At least one column, so a very small panel still lists every cell.
    if (columns < 1) columns = 1;

    Table grid = new Table();
    grid.top().left();
    grid.defaults().space(space).size(cell, cell).top().left();
    for (int i = 0; i < count; i++) {
      grid.add(factory.createCell(i));
      // Breaks the row after every columns-th cell.
      if ((i + 1) % columns == 0) grid.row();
    }
    state.gridTable.add(grid).top().left().expandX();
  }

  /**
   * Each cell previews the current outfit with only this category's offset replaced; a tap stores
   * both the offset and the part id.
   */
  public final Actor createOffsetCell(int[] entries, ShopState state, int category, int index) {
    int base = index * 3;
    int partId = entries[base];
    int offset = entries[base + 2];
    Runnable onClick = () -> applyOffset(state, category, offset, partId);
    return wrapCell(state, createPreview(state, withOffsetValue(state.toSpec(), category, offset)), onClick);
  }

  /**
   * The packed colour is converted once, so the value drawn in the cell is the same one stored on
   * tap.
   */
  public final Actor createColorCell(int[] entries, ShopState state, int category, boolean keepOpen, int index) {
    int base = index * 2;
    int colorId = entries[base];
    int rgb = rgbaToRgb(entries[base + 1]);
    Runnable onClick = () -> applyColor(state, category, rgb, colorId, keepOpen);
    return wrapCell(state, createPreview(state, withColorValue(state.toSpec(), category, rgb)), onClick);
  }

  /**
   * Wraps content in a fixed cell-sized button using the grid backgrounds, and runs onClick on a
   * tap that did not drag.
   */
  public final Actor wrapCell(ShopState state, Actor content, Runnable onClick) {
    float lineH = LabelUtil.lineHeight(state.context);
    float cell = lineH * layoutScale;
    Button.ButtonStyle style = new Button.ButtonStyle();
    style.up = getDefaultBackground();
    style.over = style.up;
    style.checked = getSelectedBackground();
    style.down = style.checked;
    Button cellButton = new Button(style);
    cellButton.defaults().center();
    cellButton.add(content).expand().fill().center();
    cellButton.pack();
    cellButton.setSize(cell, cell);
    // A drag of more than 10 pixels cancels the click so the grid can scroll.
    cellButton.addListener(
        new ClickListener() {
          private boolean dragged = false;
          private float downX;
          private float downY;

          @Override
          public void clicked(InputEvent event, float x, float y) {
            // A press that moved past the threshold is treated as a scroll and runs nothing.
            if (dragged) return;
            if (onClick != null) onClick.run();
          }

          @Override
          public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
            // Reset on every press, so one drag does not block later taps.
            dragged = false;
            downX = event.getStageX();
            downY = event.getStageY();
            return super.touchDown(event, x, y, pointer, button);
          }

          @Override
          public void touchDragged(InputEvent event, float x, float y, int pointer) {
            if (!dragged) {
              float dx = Math.abs(event.getStageX() - downX);
              float dy = Math.abs(event.getStageY() - downY);
              dragged = dx > 10f || dy > 10f;
            }
          }
        });
    return cellButton;
  }

  /**
   * Stores the tapped part, redraws the preview and opens a colour list: hair (0) opens colour
   * list 1, head (1) opens 0, misc (3) opens 4, and body (2) or anything else opens 2.
   */
  public final void applyOffset(ShopState state, int category, int offset, int partId) {
    setOffsetByIndex(state, category, offset);
    switch (category) {
      case 0 -> state.hairPart = partId;
      case 1 -> state.headPart = partId;
      case 2 -> state.bodyPart = partId;
      case 3 -> state.miscPart = partId;
    }
    refreshPreview(state);
    int nextCategory;
    if (category == 0) {
      nextCategory = 1;
    } else if (category == 1) {
      nextCategory = 0;
    } else if (category == 3) {
      nextCategory = 4;
    } else {
      nextCategory = 2;
    }
    populateColors(state, nextCategory, false);
  }

  /**
   * Stores the tapped colour under its category, redraws, then either chains on to another colour
   * list or returns to the part grid of the last opened category.
   */
  public final void applyColor(ShopState state, int category, int rgba, int colorId, boolean keepOpen) {
    setColorByIndex(state, category, rgba);
    switch (category) {
      case 0 -> state.hairColorId = colorId;
      case 1 -> state.headColorId = colorId;
      case 2 -> state.bodyColorId = colorId;
      case 3 -> state.miscColorId = colorId;
      case 4 -> state.skinColorId = colorId;
    }
    refreshPreview(state);
    // Body colour (2) without keepOpen opens colour list 3 with keepOpen true, so the next colour
    // tap returns to the part grid instead of chaining again.
    if (category == 2 && !keepOpen) {
      populateColors(state, 3, true);
      return;
    }
    populateItems(state, state.category);
  }

  /**
   * Categories outside 0 to 3 are ignored; category 4 has no part slot.
   */
  public static void setOffsetByIndex(ShopState state, int category, int value) {
    switch (category) {
      case 0 -> state.hairId = value;
      case 1 -> state.headId = value;
      case 2 -> state.bodyId = value;
      case 3 -> state.miscId = value;
    }
  }

  /**
   * Categories outside 0 to 4 are ignored; 4 is the skin colour.
   */
  public static void setColorByIndex(ShopState state, int category, int value) {
    switch (category) {
      case 0 -> state.hairColor = value;
      case 1 -> state.headColor = value;
      case 2 -> state.bodyColor = value;
      case 3 -> state.miscColor = value;
      case 4 -> state.skinColor = value;
    }
  }

  /**
   * Copies every field into a new OutfitSpec, so changes to the copy leave base untouched.
   */
  public static OutfitSpec copyOf(OutfitSpec base) {
    return new OutfitSpec(
        base.skillId, base.skillPage, base.hairId, base.headId, base.bodyId, base.miscId,
        base.hairColor, base.headColor, base.bodyColor, base.miscColor, base.skinColor);
  }

  /**
   * Works on a copy, so previewing each grid cell never changes the current selection.
   */
  public static OutfitSpec withOffsetValue(OutfitSpec base, int category, int value) {
    OutfitSpec next = copyOf(base);
    switch (category) {
      case 0 -> next.hairId = value;
      case 1 -> next.headId = value;
      case 2 -> next.bodyId = value;
      case 3 -> next.miscId = value;
    }
    return next;
  }

  public static OutfitSpec withColorValue(OutfitSpec base, int category, int value) {
    OutfitSpec next = copyOf(base);
    switch (category) {
      case 0 -> next.hairColor = value;
      case 1 -> next.headColor = value;
      case 2 -> next.bodyColor = value;
      case 3 -> next.miscColor = value;
      case 4 -> next.skinColor = value;
    }
    return next;
  }

  // Finds the list ids that match the outfit the shop was opened with.
  public final void resolveSelectedIndices(ShopState state) {
    // In each list the first entry that matches wins; with no match the id stays 0, and that 0 is
    // what save would send.
    if (state.partLists != null) {
      if (state.partLists.size() > 0 && state.partLists.get(0) != null) {
        int[] arr = state.partLists.get(0);
        // The guard i + 2 < length skips a trailing partial triple.
        for (int i = 0; i + 2 < arr.length; i += 3) {
          int partId = arr[i];
          int offset = arr[i + 2];
          if (offset == state.hairId) {
            state.hairPart = partId;
            break;
          }
        }
      }
      if (state.partLists.size() > 1 && state.partLists.get(1) != null) {
        int[] arr = state.partLists.get(1);
        for (int i = 0; i + 2 < arr.length; i += 3) {
          int partId = arr[i];
          int offset = arr[i + 2];
          if (offset == state.headId) {
            state.headPart = partId;
            break;
          }
        }
      }
      if (state.partLists.size() > 2 && state.partLists.get(2) != null) {
        int[] arr = state.partLists.get(2);
        for (int i = 0; i + 2 < arr.length; i += 3) {
          int partId = arr[i];
          int offset = arr[i + 2];
          if (offset == state.bodyId) {
            state.bodyPart = partId;
            break;
          }
        }
      }
      if (state.partLists.size() > 3 && state.partLists.get(3) != null) {
        int[] arr = state.partLists.get(3);
        for (int i = 0; i + 2 < arr.length; i += 3) {
          int partId = arr[i];
          int offset = arr[i + 2];
          if (offset == state.miscId) {
            state.miscPart = partId;
            break;
          }
        }
      }
    }

    if (state.colorLists != null) {
      // List colours go through rgbaToRgb before comparison, while the current colour is compared
      // exactly as it was passed to create.
      if (state.colorLists.size() > 0 && state.colorLists.get(0) != null) {
        int hairRgb = state.hairColor;
        int[] arr = state.colorLists.get(0);
        for (int i = 0; i + 1 < arr.length; i += 2) {
          int colorId = arr[i];
          int rgb = rgbaToRgb(arr[i + 1]);
          if (rgb == hairRgb) {
            state.hairColorId = colorId;
            break;
          }
        }
      }
      if (state.colorLists.size() > 1 && state.colorLists.get(1) != null) {
        int headRgb = state.headColor;
        int[] arr = state.colorLists.get(1);
        for (int i = 0; i + 1 < arr.length; i += 2) {
          int colorId = arr[i];
          int rgb = rgbaToRgb(arr[i + 1]);
          if (rgb == headRgb) {
            state.headColorId = colorId;
            break;
          }
        }
      }
      if (state.colorLists.size() > 2 && state.colorLists.get(2) != null) {
        int bodyRgb = state.bodyColor;
        int[] arr = state.colorLists.get(2);
        for (int i = 0; i + 1 < arr.length; i += 2) {
          int colorId = arr[i];
          int rgb = rgbaToRgb(arr[i + 1]);
          if (rgb == bodyRgb) {
            state.bodyColorId = colorId;
            break;
          }
        }
      }
      if (state.colorLists.size() > 3 && state.colorLists.get(3) != null) {
        int miscRgb = state.miscColor;
        int[] arr = state.colorLists.get(3);
        for (int i = 0; i + 1 < arr.length; i += 2) {
          int colorId = arr[i];
          int rgb = rgbaToRgb(arr[i + 1]);
          if (rgb == miscRgb) {
            state.miscColorId = colorId;
            break;
          }
        }
      }
      if (state.colorLists.size() > 4 && state.colorLists.get(4) != null) {
        int skinRgb = state.skinColor;
        int[] arr = state.colorLists.get(4);
        for (int i = 0; i + 1 < arr.length; i += 2) {
          int colorId = arr[i];
          int rgb = rgbaToRgb(arr[i + 1]);
          if (rgb == skinRgb) {
            state.skinColorId = colorId;
            break;
          }
        }
      }
    }
  }

  /**
   * The button background is transparent, so only the icon draws; a missing pressed asset reuses
   * the idle image. The linear filter is set on the asset texture itself, so it also applies
   * wherever else that texture is drawn.
   */
  public final ImageButton createArrowButton(float dx, float dy) {
    Drawable empty = transparentDrawable();
    TextureRegion inactive =
        Assets.tileButtonCloseIdle != null ? new TextureRegion(Assets.tileButtonCloseIdle) : new TextureRegion(getWhiteTexture());
    if (inactive.getTexture() != null) {
      inactive.getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
    }
    Drawable bigimage = new TextureRegionDrawable(inactive);
    TextureRegion active =
        Assets.tileButtonCloseActive != null ? new TextureRegion(Assets.tileButtonCloseActive) : inactive;
    if (active.getTexture() != null) {
      active.getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
    }
    Drawable imagehover = new TextureRegionDrawable(active);
    ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle();
    style.up = empty;
    style.down = empty;
    style.imageUp = bigimage;
    style.imageDown = imagehover;
    ImageButton exitBtn = new ImageButton(style);
    exitBtn.getImage().setScaling(Scaling.fit);
    exitBtn.getImageCell().pad(0f).expand().fill();
    exitBtn.addListener(
        new ClickListener() {
          @Override
          public void clicked(InputEvent event, float x, float y) {
            leave();
          }
        });
    return exitBtn;
  }

  /**
   * The icon fills 92% of the dx-by-dx button on wide layouts and all of it on narrow ones; the
   * pressed image falls back to the idle one.
   */
  public final Actor createSwapButton(float dx, Runnable onClick) {
    ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle();
    Drawable up = transparentDrawable();
    style.down = up;
    style.up = up;
    TextureRegion bigimage =
        Assets.switchIdle != null ? new TextureRegion(Assets.switchIdle) : new TextureRegion(getWhiteTexture());
    if (bigimage.getTexture() != null) {
      bigimage.getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
    }
    TextureRegionDrawable bigimageDr = new TextureRegionDrawable(bigimage);
    TextureRegion imghover =
        Assets.switchActive != null ? new TextureRegion(Assets.switchActive) : bigimage;
    if (imghover.getTexture() != null) {
      imghover.getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
    }
    TextureRegionDrawable imagehoverDr = new TextureRegionDrawable(imghover);
    style.imageUp = bigimageDr;
    style.imageDown = imagehoverDr;

    ImageButton backBtn = new ImageButton(style);
    backBtn.getImage().setScaling(Scaling.fit);
    float targetScale = narrow ? 1.0f : 0.92f;
    backBtn.getImageCell().size(dx * targetScale, dx * targetScale).center();
    backBtn.setSize(dx, dx);
    backBtn.addListener(
        new ClickListener() {
          @Override
          public void clicked(InputEvent event, float x, float y) {
            if (onClick != null) onClick.run();
          }
        });
    return backBtn;
  }

  /**
   * The closing flag stops repeat sends; hideUi runs in finally, so the shop closes even when
   * sending throws.
   */
  public final void leave() {
    if (closing) return;
    closing = true;
    try {
      connection.beginRequest();
      connection.sendPending();
    } catch (Exception e) {
      Gdx.app.error("OutfitShop0", "Falha ao enviar RequestLeaveShop", e);
    } finally {
      hideUi();
    }
  }

  /**
   * Sends the pending request, then requests another screen; it does not hide the UI itself and
   * has no closing guard. Only IOException is caught here, so other exceptions reach the click
   * listener.
   */
  public final void closeShop() {
    try {
      connection.beginRequest();
      connection.sendPending();
    } catch (IOException ex) {
      ex.printStackTrace();
    }
    connection.requestScreen(0, 111);
  }

  /**
   * The preview starts empty; refreshPreview sets its drawable, and the dy argument is not used.
   */
  public final Image createPreviewImage(ShopState state, float dy) {
    state.previewImage = new Image();
    state.previewImage.setScaling(Scaling.fit);
    state.previewImage.setAlign(Align.center);
    return state.previewImage;
  }

  /**
   * When createPreview returns null, the previous drawable stays on screen.
   */
  public final void refreshPreview(ShopState state) {
    OutfitSpec spec = state.toSpec();
    Image preview = createPreview(state, spec);
    if (preview != null) {
      state.previewImage.setDrawable(preview.getDrawable());
      state.previewImage.invalidateHierarchy();
    }
  }

  /**
   * Renders an outfit to a texture through OutfitPreview, with each colour mapped by rgbOrWhite.
   * Example: skillId 6 has bit 0 clear and yields null. Any Throwable is logged and turns into
   * null, so callers must accept a missing image.
   */
  public final Image createPreview(ShopState state, OutfitSpec spec) {
    try {
      // Nothing is rendered unless bit 0 is set.
      if ((spec.skillId & 1) == 0) {
        return null;
      }
      // With all four ids zero there is nothing to draw, so null is returned.
      if ((spec.hairId | spec.headId | spec.bodyId | spec.miscId) != 0) {
        int hairRgb = rgbOrWhite(spec.hairColor);
        int headRgb = rgbOrWhite(spec.headColor);
        int bodyRgb = rgbOrWhite(spec.bodyColor);
        int miscRgb = rgbOrWhite(spec.miscColor);
        int skinRgb = rgbOrWhite(spec.skinColor);
        OutfitPreview renderer = new OutfitPreview(state.context);
        renderer.setOutfit(
            spec.skillId, spec.skillPage, spec.hairId, spec.headId, spec.bodyId, spec.miscId,
            hairRgb, headRgb, bodyRgb, miscRgb, skinRgb);
        Texture texture = renderer.snapshot();
        if (texture == null) {
          return null;
        }
        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        TextureRegionDrawable drawable = new TextureRegionDrawable(new TextureRegion(texture));
        // Each rendered texture is handed to ShopTextures, including the many built for grid cells.
        ShopTextures.registerTexture(texture);
        Image image = new Image(drawable);
        image.setScaling(Scaling.fit);
        return image;
      }
      return null;
    } catch (Throwable e) {
      Gdx.app.error("OutfitShop0", "OutfitShop0 preview fail", e);
      return null;
    }
  }

  /**
   * Remembers the category so applyColor knows which part grid to return to, and swaps the menu
   * for the grid.
   */
  public final void showCategory(ShopState state, int category, String title) {
    state.category = category;
    state.titleLabel.setText(title);
    state.toggleButton.setVisible(true);
    state.optionsTable.setVisible(false);
    state.itemsPanel.setVisible(true);
    populateItems(state, category);
  }

  /**
   * Restores the panel title; the grid keeps its cells until it is next filled.
   */
  public final void hideCategory(ShopState state) {
    state.titleLabel.setText(state.title);
    state.toggleButton.setVisible(false);
    state.optionsTable.setVisible(true);
    state.itemsPanel.setVisible(false);
  }

  /**
   * A full-width button that opens the grid for one category, with an optional icon on the left
   * and a marker arrow on the right.
   */
  public final Table createOptionRow(ShopState state, String label, int category, Texture icon) {
    Button.ButtonStyle style = new Button.ButtonStyle();
    style.up = new NinePatchDrawable(Assets.buttonDefaultIdle);
    style.down =
        Assets.buttonDefaultActive != null ? new NinePatchDrawable(Assets.buttonDefaultActive) : style.up;

    Button row = new Button(style);
    row.pad(0f, narrow ? 0f : 8f, 0f, narrow ? 0f : 8f);
    float lineH = LabelUtil.lineHeight(state.context);
    float rowH = lineH * layoutScale;
    // Without an icon, the text gets a left pad instead so it lines up.
    if (icon != null) {
      icon.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
      Button iconButton = new Button(getDefaultBackground());
      Image iconImage = new Image(new TextureRegionDrawable(new TextureRegion(icon)));
      iconImage.setScaling(Scaling.fit);
      float pad = narrow ? 8f : 2f;
      iconButton.add(iconImage).expand().fill().pad(pad).center();
      iconButton.setTouchable(Touchable.disabled);
      float leftPad = narrow ? 24f : 0f;
      row.add(iconButton).size(rowH, rowH).padRight(10f).padLeft(leftPad).left();
    }

    Label text = LabelUtil.createLabel(label, Color.WHITE, false, Align.left);
    text.setFontScale(1.0f);
    float allignLeft = narrow ? 24f : 8f;
    row.add(text).expandX().fillX().left().minHeight(rowH).padLeft(icon == null ? allignLeft : 0f);
    if (Assets.triangleMarker != null) {
      Image arrow = new Image(new TextureRegionDrawable(new TextureRegion(Assets.triangleMarker)));
      arrow.setScaling(Scaling.fit);
      // Example: on a narrow layout scale is 2, so k is 3 and the 9x23 arrow becomes 27x69.
      float k = narrow ? scale * 1.5f : 1.0f;
      float w = 9f * k;
      float h = 23f * k;
      float padRight = narrow ? 16f : 4f;
      row.add(arrow).size(w, h).padRight(padRight).padLeft(8f).right();
    }
    row.addListener(
        new ClickListener() {
          @Override
          public void clicked(InputEvent event, float x, float y) {
            showCategory(state, category, label);
          }
        });
    return row;
  }

  /**
   * Returns the fallback when the text is missing, empty, or its lookup throws; a null state or
   * context looks up with a null language.
   */
  public static String lookupText(ShopState state, String key, String fallback) {
    try {
      String lang = state != null && state.context != null ? state.context.getLanguage() : null;
      String value = Assets.getText(lang, key);
      if (value != null && !value.isEmpty()) return value;
    } catch (Throwable ignored) {}
    return fallback;
  }

  /**
   * Falls back to a new nine-patch of the default button when no grid background asset is loaded.
   */
  public final Drawable getDefaultBackground() {
    return Assets.gridBackgroundIdleDrawable != null ? Assets.gridBackgroundIdleDrawable : new NinePatchDrawable(Assets.buttonDefaultIdle);
  }

  /**
   * Falls back to the idle background, so selected and idle cells then look the same.
   */
  public final Drawable getSelectedBackground() {
    return Assets.gridBackgroundActiveDrawable != null ? Assets.gridBackgroundActiveDrawable : getDefaultBackground();
  }

  /**
   * The shared white texture tinted clear, so no new texture is made.
   */
  public static Drawable transparentDrawable() {
    return new TextureRegionDrawable(new TextureRegion(getWhiteTexture())).tint(Color.CLEAR);
  }

  /**
   * A null texture gets a newly created white texture on each call, which the caller then owns.
   */
  public static TextureRegion textureOrWhite(Texture texture) {
    if (texture != null) {
      return new TextureRegion(texture);
    }
    return new TextureRegion(createWhiteTexture());
  }

  /**
   * Unlike getWhiteTexture, builds a new 1x1 white texture on each call and keeps no reference to
   * it.
   */
  public static Texture createWhiteTexture() {
    Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
    pixmap.setColor(Color.WHITE);
    pixmap.fill();
    Texture texture = new Texture(pixmap);
    pixmap.dispose();
    return texture;
  }

  /**
   * Hides the overlay without sending anything through the connection, unlike leave.
   */
  public void close() {
    hideUi();
  }

  /**
   * Returns at once when nothing is shown; any error while starting the slide-out is swallowed.
   */
  public final void hideUi() {
    if (root == null) return;
    // Clears instance only when it still points at this shop.
    if (instance == this) instance = null;
    Stage stage = root.getStage();
    try {
      if (panel != null) {
        // Stops the resize action first: its relayout clears the panel's actions, which would
        // cancel the slide-out below and leave the shop on screen.
        root.clearActions();
        Action toAction =
            Actions.moveTo(-panel.getWidth(), panel.getY(), 0.2f, Interpolation.smooth);
        // Slides the panel off to the left over 0.2 seconds, then removes everything.
        panel.addAction(Actions.sequence(
            toAction,
            Actions.run(() -> clearUi(stage))));
      } else {
        // Without a panel there is nothing to animate, so the root is removed at once.
        root.remove();
        if (stage != null) stage.setKeyboardFocus(stage.getRoot());
        root = null;
        panel = null;
        dimmer = null;
      }
    } catch (Throwable ignored) {}
  }

  /**
   * Runs at the end of the slide-out: removes the root, gives keyboard focus back to the stage
   * root and drops the actor references.
   */
  public final void clearUi(Stage stage) {
    if (root != null) root.remove();
    if (stage != null) stage.setKeyboardFocus(stage.getRoot());
    root = null;
    panel = null;
    dimmer = null;
  }

  /**
   * Mutable state shared by every widget callback of one shop: the outfit being drawn, the list
   * ids to save and the widgets that change when the view switches.
   */
  public static final class ShopState {
    public final GameSettings context;
    public final int skillId;
    public final int skillPage;
    /**
     * Values used for drawing: part offsets and RGB colours, updated by setOffsetByIndex and
     * setColorByIndex.
     */
    public int hairId;
    public int headId;
    public int bodyId;
    public int miscId;
    public int hairColor;
    public int headColor;
    public int bodyColor;
    public int miscColor;
    public int skinColor;

    /**
     * List ids sent on save; they stay 0 until resolveSelectedIndices finds a match or a grid cell
     * is tapped.
     */
    public int hairPart = 0;
    public int headPart = 0;
    public int bodyPart = 0;
    public int miscPart = 0;
    public int hairColorId = 0;
    public int headColorId = 0;
    public int bodyColorId = 0;
    public int miscColorId = 0;
    public int skinColorId = 0;
    /**
     * Last category opened in the menu; applyColor returns to this part grid.
     */
    public int category = 0;
    public Image previewImage;
    public Table gridTable;
    public String title;
    public Label titleLabel;
    public ImageButton toggleButton;
    public Table optionsTable;
    public Table itemsPanel;
    /**
     * Holds the panel width set by buildPanel and is read by fillGrid for the column count.
     */
    public float panelHeight = 0f;

    public final java.util.List<int[]> partLists;
    public final java.util.List<int[]> colorLists;

    public ShopState(
        GameSettings context,
        int skillId,
        int skillPage,
        int currentHair,
        int currentHead,
        int currentBody,
        int currentMisc,
        int currentHairColor,
        int currentHeadColor,
        int currentBodyColor,
        int currentMiscColor,
        int currentSkinColor,
        java.util.List<int[]> partLists,
        java.util.List<int[]> colorLists) {
      this.context = context;
      this.skillId = skillId;
      this.skillPage = skillPage;
      this.hairId = currentHair;
      this.headId = currentHead;
      this.bodyId = currentBody;
      this.miscId = currentMisc;
      this.hairColor = currentHairColor;
      this.headColor = currentHeadColor;
      this.bodyColor = currentBodyColor;
      this.miscColor = currentMiscColor;
      this.skinColor = currentSkinColor;
      this.partLists = partLists;
      this.colorLists = colorLists;
    }

    /**
     * Builds a new OutfitSpec from the current fields on each call, so later edits to the state do
     * not change a spec already built.
     */
    public OutfitSpec toSpec() {
      return new OutfitSpec(
          skillId, skillPage, hairId, headId, bodyId, miscId,
          hairColor, headColor, bodyColor, miscColor, skinColor);
    }
  }
}
