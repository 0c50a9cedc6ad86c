/*
 * Shows short toast-style messages on a scene2d stage. parseMessage splits a message into text,
 * icon and newline tokens. buildLabelTable lays these out as centred rows that wrap at a maximum
 * width. The rows are wrapped in a nine-patch box and placed on a shared overlay group kept above
 * everything else. showPopupWithCallback drives one popup's lifetime: a newer message fades the
 * current popup out, then replacePopup shows the new one. Each popup fades in, waits, fades out
 * and removes itself, while a second action keeps it on top and places it again after a viewport
 * resize.
 */
package app.ui;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.badlogic.gdx.scenes.scene2d.actions.Actions.delay;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.fadeIn;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.fadeOut;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.forever;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.parallel;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.run;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.sequence;

/**
 * Builds and shows one floating message popup per stage, with icons inlined in the text. All state
 * is static, so only one popup is tracked at a time.
 */
public class UpperPopupMessage {

    /**
     * For NEWLINE and ICON tokens, text is null. For NEWLINE and TEXT tokens, iconIndex is -1.
     */
    public static class MessageToken {
        /**
         * TEXT carries a run of plain text, ICON an index into the symbol regions, and NEWLINE a
         * forced row break.
         */
        public enum TokenType {
            TEXT, ICON, NEWLINE
        }

        public final TokenType type;
        public final String text;
        public final int iconIndex;

        public MessageToken(TokenType type, String text, int iconIndex) {
            this.type = type;
            this.text = text;
            this.iconIndex = iconIndex;
        }

        /**
         * The factories fill each unused field with its placeholder, so callers never set null or
         * -1 by hand.
         */
        public static MessageToken newlineToken() {
            return new MessageToken(TokenType.NEWLINE, null, -1);
        }

        public static MessageToken iconToken(int iconIndex) {
            return new MessageToken(TokenType.ICON, null, iconIndex);
        }

        public static MessageToken textToken(String text) {
            return new MessageToken(TokenType.TEXT, text, -1);
        }
    }

    /**
     * Holds the popup currently on screen or fading out. It is cleared only when that same popup
     * finishes.
     */
    public static Actor currentPopup = null;

    /**
     * Shared across calls and stages. ensureOverlay rebuilds it for a new stage, so it belongs to
     * whichever stage showed a popup last.
     */
    public static Group overlay;

    /**
     * Returns null until ensureOverlay first runs.
     */
    public static Group getOverlay() {
        return overlay;
    }

    /**
     * Calling row() ends the column's row, so the next row is placed below this one.
     */
    public static void addRow(Table column, Table row) {
        column.add(row).center().row();
    }

    /**
     * Does nothing before the first popup has created the overlay.
     */
    public static void bringOverlayToFront() {
        if (overlay != null) {
            overlay.toFront();
        }
    }

    /**
     * Construit une table de lignes contenant le texte formaté (icônes + texte).
     * On utilise setFontScale sur les Label.
     */
    public static Table buildLabelTable(String message, Label.LabelStyle style, float maxWidth, float popupScale) {
        // table verticale qui contiendra plusieurs rangs
        final Table column = new Table();
        // maxWidth is compared against glyph widths multiplied by popupScale. An empty message
        // yields an empty column.
        column.top().center();
        column.defaults().center();

        // mesure approximative via GlyphLayout (on calcule la largeur effective en multipliant par popupScale)
        final GlyphLayout glyphLayout = new GlyphLayout();

        // rangée courante
        Table row = new Table().center();
        // Each row is its own Table, so its cells are centred as a group inside the column.
        row.defaults().center();

        // Running width of the open row, in the same scaled units as maxWidth. It is an estimate
        // built from measured words and a fixed width per icon.
        float currentRowWidth = 0f;
        // parseMessage reads the message's length, so the message must be non-null here even
        // though an empty one is allowed.
        List<MessageToken> tokens = parseMessage(message);

        for (MessageToken token : tokens) {
            // Icon and newline tokens carry no text. They are handled first, so the split below
            // only ever sees TEXT tokens, whose text is non-null.
            if (token.type == MessageToken.TokenType.NEWLINE) {
                // newline => commit row
                addRow(column, row);
                row = new Table().center();
                row.defaults().center();
                currentRowWidth = 0f;
                continue;
            }

            if (token.type == MessageToken.TokenType.ICON) {
                // ajustement si l'icône ne rentre pas
                float iconWidth = 23f;
                // The 27 accumulated per icon is 23 wide plus padLeft 2 and padRight 2.
                float iconWithPadding = iconWidth + 4f; // icône + paddings
                // Requiring currentRowWidth > 0 keeps an icon from being pushed off an empty row.
                if (currentRowWidth > 0 && (currentRowWidth + iconWithPadding) > maxWidth) {
                    addRow(column, row);
                    row = new Table().center();
                    row.defaults().center();
                    currentRowWidth = 0f;
                }

                // A null array, an out-of-range index or a null region skips the icon. The row may
                // still have been committed just above.
                TextureRegion[] iconRegions = Assets.symbolRegions;
                TextureRegion iconRegion = null;
                if (iconRegions != null && token.iconIndex >= 0 && token.iconIndex < iconRegions.length) {
                    iconRegion = iconRegions[token.iconIndex];
                }
                // Filter and wrap are set on the whole texture, so they apply to every region that
                // shares it.
                if (iconRegion != null && iconRegion.getTexture() != null) {
                    // filtrage net et bords bloqués pour l'icône
                    iconRegion.getTexture().setFilter(
                        Texture.TextureFilter.Nearest,
                        Texture.TextureFilter.Nearest
                    );
                    iconRegion.getTexture().setWrap(
                        Texture.TextureWrap.ClampToEdge,
                        Texture.TextureWrap.ClampToEdge
                    );

                    // Scaling.none keeps the region at its own pixel size inside the 23 by 23 cell
                    // instead of stretching it to fit.
                    Image img = new Image(new TextureRegionDrawable(iconRegion));
                    img.setScaling(Scaling.none);
                    row.add(img).size(iconWidth).padLeft(2f).padRight(2f).center();
                    // Only drawn icons add width, so a skipped icon leaves the row width
                    // unchanged.
                    currentRowWidth += iconWithPadding;
                }

                continue;
            }

            // TEXTE : on divise en tokens de mots (espaces compris)
            String[] words = token.text.split("(?<=\\s)|(?=\\s)");
            // Splits before and after each whitespace character, so "a b" gives "a", " ", "b".
            // Spaces are measured and placed like words.
            for (String word : words) {
                // Guards against empty pieces from the zero-width split, which would otherwise
                // become empty labels.
                if (word.isEmpty()) continue;
                glyphLayout.setText(style.font, word);
                // One GlyphLayout is reused for every measurement; each setText replaces the
                // previous result.
                float wordWidth = glyphLayout.width * popupScale;

                // Si le mot est plus long que la largeur max, on doit le décomposer caractère par caractère
                if (wordWidth > maxWidth) {
                    // si une rangée a déjà du contenu, on commit
                    if (row.getChildren().size > 0) {
                        addRow(column, row);
                        row = new Table().center();
                        row.defaults().center();
                        currentRowWidth = 0f;
                    }
                    // Grows the text one character at a time. When a character pushes it past
                    // maxWidth, the text without that character is committed and the character
                    // starts the next line. A 10-character word that overflows after 4 characters
                    // gives lines of 4, 4 and 2.
                    StringBuilder partial = new StringBuilder();
                    // Runs once per character, so a word of n characters costs n layout passes.
                    for (int ci = 0; ci < word.length(); ci++) {
                        char ch = word.charAt(ci);
                        partial.append(ch);
                        // The whole prefix is measured again each time instead of adding character
                        // widths, so the width reflects the full string as the font lays it out.
                        glyphLayout.setText(style.font, partial);
                        float partialWidth = glyphLayout.width * popupScale;
                        if (partialWidth > maxWidth) {
                            // commit la ligne contenant partial sans le dernier char
                            if (partial.length() > 1) {
                                // The overflowing character is saved before the buffer is trimmed,
                                // and it then starts the next partial line.
                                char last = partial.charAt(partial.length() - 1);
                                partial.setLength(partial.length() - 1);
                                // Pieces of a split word get the same font scale, no wrap and
                                // centre alignment as whole words, so they look the same.
                                Label lbl = new Label(partial.toString(), style);
                                lbl.setFontScale(popupScale);
                                // on ne wrap pas à l'intérieur des lignes explicites :
                                lbl.setWrap(false); // forcer une seule ligne visuelle
                                lbl.setAlignment(com.badlogic.gdx.utils.Align.center);
                                row.add(lbl).center();
                                // commit
                                addRow(column, row);
                                row = new Table().center();
                                row.defaults().center();
                                // recommencer la partial avec le dernier char
                                partial.setLength(0);
                                partial.append(last);
                            } else {
                                // cas rare : un seul char trop large -> placer tel quel
                                Label lbl = new Label(partial.toString(), style);
                                // A single character already wider than maxWidth goes on its own
                                // row, because it cannot be split further.
                                lbl.setFontScale(popupScale);
                                lbl.setWrap(false);
                                lbl.setAlignment(com.badlogic.gdx.utils.Align.center);
                                row.add(lbl).center();
                                addRow(column, row);
                                row = new Table().center();
                                row.defaults().center();
                                // The too-wide character has already been placed, so nothing
                                // carries over to the next line.
                                partial.setLength(0);
                            }
                            // Both branches open a fresh row, so the running width restarts from
                            // zero.
                            currentRowWidth = 0f;
                        }
                    }
                    // The remainder stays on the open row so following words can join it. Since
                    // the loop has already restarted the row, its width is assigned here, not
                    // added.
                    if (partial.length() > 0) {
                        Label lbl = new Label(partial.toString(), style);
                        lbl.setFontScale(popupScale);
                        lbl.setWrap(false);
                        lbl.setAlignment(com.badlogic.gdx.utils.Align.center);
                        row.add(lbl).center();
                        // recalcul width approximatif
                        glyphLayout.setText(style.font, partial);
                        currentRowWidth = glyphLayout.width * popupScale;
                    }
                } else {
                    // taille du mot OK : si la rangée courante dépasse -> commit
                    if (currentRowWidth > 0 && (currentRowWidth + wordWidth) > maxWidth) {
                        // As for icons, a word always goes onto an empty row even if adding it
                        // would exceed maxWidth.
                        addRow(column, row);
                        row = new Table().center();
                        row.defaults().center();
                        currentRowWidth = 0f;
                    }
                    Label lbl = new Label(word, style);
                    lbl.setFontScale(popupScale);
                    lbl.setWrap(false); // IMPORTANT : empêcher le label d'effectuer un retour à la ligne interne
                    lbl.setAlignment(com.badlogic.gdx.utils.Align.center);
                    row.add(lbl).center();
                    // Spaces add width like words. A space that would overflow opens the next row,
                    // so that row begins with a space label.
                    currentRowWidth += wordWidth;
                }
            }
        }

        // rangée finale si non vide
        if (row.getChildren().size > 0) {
            // Without this final commit, text after the last newline or wrap would be lost.
            addRow(column, row);
        }
        // The column is returned unpacked; the caller packs it to get its size.
        return column;
    }

    /**
     * Must run before a popup is added, because showPopupWithCallback adds the popup directly to
     * overlay.
     */
    public static void ensureOverlay(Stage stage) {
        // Rebuilds the overlay when none exists or the existing one belongs to another stage,
        // removing the old one first.
        if (overlay == null || overlay.getStage() != stage) {
            if (overlay != null) overlay.remove();
            // The name lets the overlay be looked up with findActor on the stage root.
            overlay = new Group();
            overlay.setName("PopupMessageUpOverlay");
            // With transform off, the batch matrix is not changed, and scale or rotation set on
            // the overlay is not applied to its children.
            overlay.setTransform(false);
            // With touch disabled, popups never capture input from the actors below.
            overlay.setTouchable(Touchable.disabled);
            // Added last, so it is already the top child before the toFront below.
            stage.addActor(overlay);
        }
        overlay.toFront();
        // This makes the overlay the last root child so it draws above everything added earlier.
        overlay.setZIndex(stage.getRoot().getChildren().size - 1);
    }

    /**
     * Removes the faded-out popup with no second fade and shows the queued message. The null reset
     * makes showPopupWithCallback take the new-popup path instead of queuing again.
     */
    public static void replacePopup(Stage stage, String message, PopupCallback callback) {
        // This runs from the fade-out action of the previous popup. It expects currentPopup to be
        // set.
        currentPopup.remove();
        currentPopup = null;
        showPopupWithCallback(stage, message, callback);
    }

    // Supprime un popup lorsqu'il a fini son affichage
    public static void onPopupFinished(Table popup) {
        // The popup is removed whether or not it is still current, so an older popup never stays
        // on screen.
        popup.remove();
        // A late finish from an older popup must not clear the reference to a newer one.
        if (currentPopup == popup) {
            currentPopup = null;
        }
    }

    /**
     * Shows a message with no callback; the same replacement and fade rules apply.
     */
    public static void showPopup(Stage stage, String message) {
        showPopupWithCallback(stage, message, null);
    }
    /**
     * Only one popup lives at a time. If one is showing on this stage, its actions are replaced
     * with a 0.35 s fade-out that then calls replacePopup, so the new message appears only after
     * the old one has faded. A call that arrives during that fade replaces the pending message,
     * because clearActions drops the earlier queued run.
     */
    public static void showPopupWithCallback(final Stage stage, final String message, PopupCallback callback) {
        // A popup on another stage is dropped at once, with no fade.
        if (currentPopup != null && currentPopup.getStage() != stage) {
            // Removed without clearing its actions; once detached it is no longer acted, so its
            // finish callback never fires.
            currentPopup.remove();
            currentPopup = null;
        }

        if (currentPopup != null) {
            // smooth fade out previous popup
            currentPopup.clearActions();
            currentPopup.addAction(sequence(
                fadeOut(0.35f),
                run(() -> replacePopup(stage, message, callback))
            ));
            // Returns now; the layout for the new message happens only when replacePopup runs
            // after the fade.
            return;
        }

        // Runs before measuring, so the overlay exists on this stage when the popup is added.
        ensureOverlay(stage);

        // This is true for both Android and iOS.
        boolean isAndroid = (Gdx.app.getType() == Application.ApplicationType.Android || Gdx.app.getType() == Application.ApplicationType.iOS);
        // On desktop a j() of 1000 gives min(350, 900) = 350, and a j() of 100 gives 90, raised to
        // 150.
        float maxPopupWidth = isAndroid
            ? Math.max(150f, (GameScreen.playAreaRight-GameScreen.playAreaLeft) * 0.9f)
            : Math.max(150f, Math.min(350f, stage.getViewport().getWorldWidth() * 0.9f));

        // Icon markers are stripped only for choosing the font; the layout below still gets the
        // full message, so the icons still appear.
        String plainText = stripIconCodes(message);

        // The font is chosen from the text with icon markers removed.
        Label.LabelStyle labelStyle = new Label.LabelStyle(Assets.getScaledFont(plainText), Color.WHITE);
        // A popupScale of 1 means widths are compared unscaled against maxPopupWidth.
        final Table labelParent = buildLabelTable(message, labelStyle, maxPopupWidth, 1f);
        // Packing before the outer pack lets the popup take the label table's measured size.
        labelParent.pack();
        labelParent.align(Align.center);

        // The outer table only adds the box background and padding around the already packed rows.
        final Table popup = new Table();
        popup.setBackground(new NinePatchDrawable(Assets.smallBoxPatch));
        popup.defaults().center();
        // Clipping keeps label glyphs from drawing outside the box.
        popup.setClip(true);
        // Padding of 4 on the table plus 4 on the cell leaves 8 units between the box edge and the
        // text on each side.
        popup.pad(4);
        popup.add(labelParent).pad(4).center().row();

        // ensure popup packs to content size
        popup.pack();

        // Width and height must come from the pack above before any position is computed.
        final float vw = stage.getViewport().getWorldWidth();
        final float vh = stage.getViewport().getWorldHeight();
        // GameScreen.toastAnchorX is used as the horizontal centre when positive, otherwise half
        // the viewport width.
        final float cx = GameScreen.toastAnchorX > 0 ? GameScreen.toastAnchorX : vw / 2f;

        if (isAndroid) {
            float pw = popup.getWidth();
            // The popup's top sits at 85% of the viewport height; with a height of 600 and a popup
            // height of 100, its bottom is at 410.
            float desiredY = vh * 0.85f - popup.getHeight();
            float minX = 10f;
            // Keeps a 10-unit margin from the right edge of the play area. maxX is measured from
            // world zero, while minX is added to playAreaLeft below.
            float maxX = GameScreen.playAreaRight - pw - 10f;
            float desiredX = cx - pw / 2f;
            // The lower bound wins when the two conflict. With playAreaLeft 0, playAreaRight 400,
            // width 200 and cx 50: desired -50, min(-50, 190) = -50, max(10, -50) = 10.
            float clampedX = Math.max(GameScreen.playAreaLeft + minX, Math.min(desiredX, maxX));
            popup.setPosition(Math.round(clampedX), Math.round(desiredY));
        } else {
            // Desktop ignores the play area: it only centres on cx and does not clamp to the
            // viewport.
            float popupX = cx - popup.getWidth() / 2f;
            // A viewport height of 600 and a popup height of 100 put the bottom at (600 - 100) *
            // 0.8 = 400.
            float defaultY = (vh - popup.getHeight()) * 0.8f;
            popup.setPosition(Math.round(popupX), Math.round(defaultY));
        }

        // Alpha starts at zero so the popup does not show at full opacity before fadeIn runs.
        popup.getColor().a = 0f;
        // The popup joins the overlay, so it draws above other stage actors and never receives
        // touch.
        overlay.addActor(popup);
        overlay.toFront();
        popup.toFront();
        popup.setZIndex(overlay.getChildren().size-1);
        // Set after the popup is added, so later calls see it as the popup to fade out.
        currentPopup = popup;

        // The sequence shows for 0.35 s + 3 s + 0.35 s and then removes the popup. The forever
        // branch runs alongside it for as long as the popup acts.
        popup.addAction(parallel(
            sequence(
                fadeIn(0.35f),
                delay(3f),
                fadeOut(0.35f),
                run(() -> onPopupFinished(popup))
            ),
            forever(new Action() {
                // These remember the last viewport size so the popup is repositioned only when
                // that size changes.
                public float lastVW = stage.getViewport().getWorldWidth();
                public float lastVH = stage.getViewport().getWorldHeight();

                // Because this never completes, the enclosing parallel never completes either;
                // both stop when onPopupFinished removes the popup from the stage.
                @Override
                public boolean act(float delta) {
                    // Every frame this lifts the overlay and popup back to the top, so actors
                    // added later never cover them.
                    if (overlay != null && overlay.getStage() != null) {
                        overlay.toFront();
                        overlay.setZIndex(overlay.getStage().getRoot().getChildren().size-1);
                    }

                    // Skipped when the popup has no parent, so a detached popup is never placed
                    // again.
                    if (popup.getParent() != null) {
                        popup.toFront();
                        popup.setZIndex(popup.getParent().getChildren().size-1);
                        float currentVW = stage.getViewport().getWorldWidth();
                        float currentVH = stage.getViewport().getWorldHeight();
                        // This repeats the placement rules from the initial positioning, using the
                        // popup's current size.
                        if (lastVW != currentVW || lastVH != currentVH) {
                            lastVW = currentVW;
                            lastVH = currentVH;
                            // toastAnchorX is read again here, so a changed anchor takes effect
                            // only on the next resize.
                            float cxLocal = GameScreen.toastAnchorX > 0 ? GameScreen.toastAnchorX : currentVW / 2f;
                            // Uses the size from the first pack; the popup is not packed again on
                            // resize, so only its position changes.
                            float pw = popup.getWidth();
                            float ph = popup.getHeight();

                            if (isAndroid) {
                                float minX = 10f;
                                float maxX = GameScreen.playAreaRight - pw - 10f;
                                float desiredX = cxLocal - pw / 2f;
                                float clampedX = Math.max(GameScreen.playAreaLeft + minX, Math.min(desiredX, maxX));
                                popup.setPosition(Math.round(clampedX), Math.round(currentVH * 0.85f - ph));
                            } else {
                                popup.setPosition(Math.round(cxLocal - pw / 2f), Math.round((currentVH - ph) * 0.8f));
                            }
                        }
                    }
                    // Returning false keeps this action alive indefinitely.
                    return false;
                }
            })
        ));
    }

    /**
     * Null or empty input gives "". Removal matches exactly what parseMessage turns into icons, so
     * the two checks must change together.
     */
    public static String stripIconCodes(String message) {
        if (message == null || message.isEmpty()) return "";
        // The capacity equals the input length, which is the most the output can need.
        StringBuilder sb = new StringBuilder(message.length());
        // Advances by three on a marker and by one otherwise, so every character is either copied
        // or skipped exactly once.
        for (int i = 0; i < message.length();) {
            // The i + 2 check guarantees all three marker characters exist. A marker whose third
            // character is not a key stays as plain text.
            if (i + 2 < message.length() &&
                message.charAt(i) == 'î' && message.charAt(i + 1) == '\u0080' &&
                charCodes.containsKey(message.charAt(i + 2))) {
                i += 3; // skip marker and char
            } else {
                sb.append(message.charAt(i++));
            }
        }
        return sb.toString();
    }

    // Code d'icône (3e caractère après le marqueur) -> index de l'icône
    public static final Map<Character, Integer> charCodes = new HashMap<>();
    static {
        // The third character of a marker maps to an index into Assets.symbolRegions.
        charCodes.put('\u0081', 0);
        // Consecutive code characters map to consecutive indices ending at 27, so markers can
        // reach only the first 28 symbol regions.
        charCodes.put('\u0082', 1);
        charCodes.put('\u0083', 2);
        charCodes.put('\u0084', 3);
        charCodes.put('\u0085', 4);
        charCodes.put('\u0086', 5);
        charCodes.put('\u0087', 6);
        charCodes.put('\u0088', 7);
        charCodes.put('\u0089', 8);
        charCodes.put('\u008A', 9);
        charCodes.put('\u008B', 10);
        charCodes.put('\u008C', 11);
        charCodes.put('\u008D', 12);
        charCodes.put('\u008E', 13);
        charCodes.put('\u008F', 14);
        charCodes.put('\u0090', 15);
        charCodes.put('\u0091', 16);
        charCodes.put('\u0092', 17);
        charCodes.put('\u0093', 18);
        charCodes.put('\u0094', 19);
        charCodes.put('\u0095', 20);
        charCodes.put('\u0096', 21);
        charCodes.put('\u0097', 22);
        charCodes.put('\u0098', 23);
        charCodes.put('\u0099', 24);
        charCodes.put('\u009A', 25);
        charCodes.put('\u009B', 26);
        charCodes.put('\u009C', 27);
    }

    /**
     * The message must not be null. Consecutive newlines produce consecutive NEWLINE tokens, which
     * become empty rows.
     */
    public static List<MessageToken> parseMessage(String message) {
        // Text is collected in textBuffer and emitted as one TEXT token whenever a newline, an
        // icon or the end of input ends it, so TEXT tokens are never empty.
        List<MessageToken> tokens = new ArrayList<>();
        StringBuilder textBuffer = new StringBuilder();
        int i = 0;
        while (i < message.length()) {
            char c = message.charAt(i);
            // Only '\n' counts as a line break. A '\r' stays in the text and is treated as
            // whitespace by the split in buildLabelTable.
            if (c == '\n') {
                if (textBuffer.length() > 0) {
                    tokens.add(MessageToken.textToken(textBuffer.toString()));
                    textBuffer.setLength(0);
                }
                tokens.add(MessageToken.newlineToken());
                i++;
                continue;
            }
            // This uses the same marker test as stripIconCodes. Buffered text is flushed first so
            // token order follows the text.
            if (i + 2 < message.length() &&
                message.charAt(i) == 'î' &&
                message.charAt(i + 1) == '\u0080' &&
                charCodes.containsKey(message.charAt(i + 2))) {
                if (textBuffer.length() > 0) {
                    tokens.add(MessageToken.textToken(textBuffer.toString()));
                    textBuffer.setLength(0);
                }
                // get cannot return null here, because the test above already checked containsKey.
                int iconIndex = charCodes.get(message.charAt(i + 2));
                tokens.add(MessageToken.iconToken(iconIndex));
                // Consumes the whole three-character marker, so its code character is not also
                // read as text.
                i += 3;
            } else {
                // A marker lead character without a valid code after it lands here and is kept as
                // text, one character at a time.
                textBuffer.append(c);
                i++;
            }
        }
        // Flushes any trailing text; an input of only newlines or icons ends with no TEXT token.
        if (textBuffer.length() > 0) {
            tokens.add(MessageToken.textToken(textBuffer.toString()));
        }
        return tokens;
    }
}
