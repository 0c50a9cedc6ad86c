/*
 * Shows one short-lived toast popup at a time on a scene2d stage: a boxed table with an optional
 * animated icon and a text column, placed in a shared overlay group that takes no touch input and
 * sits above the other actors. showPopup removes the popup held in currentPopup, makes sure the
 * overlay exists on the given stage, then builds, sizes and positions the new table around an
 * anchor. It attaches actions that fade the popup in, hold it for four seconds, fade it out and
 * dismiss it. In parallel, a forever action keeps it on top and places it again when the
 * viewport's world size changes. Info and message text go through parseSegments, which splits text
 * into text, newline and inline-icon segments using iconCodes, and then through buildWrappedText,
 * which lays those segments out as rows of labels and images wrapped to a width limit.
 */
package app.ui;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class PopupHelper {
    /**
     * The popup most recently shown by showPopup, or null once it has been dismissed; showPopup
     * removes it first, so this helper keeps at most one popup on screen.
     */
    public static Actor currentPopup;
    /**
     * Group that holds the popups. It is shared across calls and rebuilt by ensureOverlay whenever
     * it is not attached to the requested stage.
     */
    public static Group overlay;

    public static Group getOverlay() {
        return overlay;
    }

    public static void bringOverlayToFront() {
        if (overlay != null) {
            overlay.toFront();
        }
    }

    /**
     * Builds a new overlay when none exists or the current one belongs to another stage (a
     * detached overlay also qualifies, since getStage is then null). The old overlay is removed
     * first so it does not stay on its former stage. Disabling touch lets input reach the actors
     * beneath. In every case the overlay is moved last among the root's children, so it draws
     * above everything added so far.
     */
    public static void ensureOverlay(Stage stage) {
        if (overlay == null || overlay.getStage() != stage) {
            if (overlay != null) overlay.remove();
            overlay = new Group();
            overlay.setName("PopupOverlay");
            overlay.setTransform(false);
            overlay.setTouchable(Touchable.disabled);
            stage.addActor(overlay);
        }
        overlay.toFront();
        overlay.setZIndex(stage.getRoot().getChildren().size - 1);
    }

    /**
     * Only clears currentPopup if this popup is still the current one, so the timed dismissal of
     * an older popup cannot clear a newer one.
     */
    public static void dismissPopup(Table popup) {
        popup.remove();
        if (currentPopup == popup) {
            currentPopup = null;
        }
    }

    public static void showPopup(
        Stage stage,
        int iconId,
        int iconType,
        String title,
        String info,
        String message,
        GameSettings settings) {

        // The previous popup is removed at once rather than stacked; its pending fade and timer
        // actions stop with it, because a removed actor is no longer acted on by the stage.
        if (currentPopup != null) {
            currentPopup.remove();
            currentPopup = null;
        }

        ensureOverlay(stage);
        // On Android or iOS the icon is scaled by settings.cameraDistance, and the width limit
        // comes from the GameScreen play area instead of a 500-unit cap.
        boolean isMobile = Gdx.app.getType() == Application.ApplicationType.Android || Gdx.app.getType() == Application.ApplicationType.iOS;
        Label.LabelStyle style = new Label.LabelStyle(Assets.getScaledFont(title), Color.WHITE);
        TextureRegion region = null;
        Function<Float, TextureRegion> frameFn = null;
        // Icon type 4 reads frames from iconLoader, and every other type reads them from
        // itemLoader. region is the frame at time 0 and frameFn drives the animated drawable. When
        // the loader returns null, region stays null and the popup gets no icon column.
        if (iconType == 4) {
            WeightedFrames fr = Assets.iconLoader.getIcon(iconId);
            if (fr != null) {
                region = fr.getKeyFrame(0f);
                frameFn = new FrameFunction(fr);
            }

        } else {
            CachedWeightedFrames fr = Assets.itemLoader.get(iconId);
            if (fr != null) {
                region = fr.getKeyFrame(0f);
                frameFn = new ItemFrameFunction(fr);
            }
        }

        // Filter and wrap settings belong to the whole texture, so they also apply to every other
        // region drawn from it.
        if (region != null && region.getTexture() != null) {
            region.getTexture().setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
            region.getTexture().setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
        }

        // --- dimensioni base in coord. del mondo ---
        float vw = stage.getViewport().getWorldWidth();
        float vh = stage.getViewport().getWorldHeight();

        float scale = isMobile ? settings.cameraDistance : 1f;
        // iconCell is zero when there is no icon, which also removes the icon's width and spacing
        // from the text width below.
        float iconCell = (region != null) ? settings.getCellSize() * scale : 0f;
        float iconAreaWidth = iconCell;
        float padding = 6f;
        float spacing = 8f;
        float gapY = 6f;
        float margin = 10f;

        final float availableMax = isMobile
            ? (GameScreen.playAreaRight - GameScreen.playAreaLeft) * 0.90f
            : Math.min(500f, vw * 0.90f);

        // Example on desktop with a world width of 800 and a 32-unit cell: availableMax = min(500,
        // 720) = 500, so maxTextW = 500 - (32 + 8) - 12 = 448. Without an icon it would be 488.
        float maxTextW =
            availableMax
                - (iconCell > 0 ? iconAreaWidth + spacing : 0f)
                - padding * 2f;

        // The text column never gets narrower than 150 units, even when the available width is
        // smaller.
        maxTextW = Math.max(150f, maxTextW);
        // --- root del popup ---
        Table popup = new Table();
        popup.setTransform(false);
        popup.setBackground(new NinePatchDrawable(Assets.smallBoxPatch));
        popup.pad(padding);
        popup.setTouchable(Touchable.disabled);

        // icona (se presente)
        if (region != null) {

            // The inner group is sized to the unscaled cell and then scaled by setScale on mobile,
            // while the popup slot reserves iconAreaWidth, which is already scaled. The inner
            // group needs transform enabled so the scale affects drawing.
            iconCell = settings.getCellSize();
            Image icon = new Image(new ItemIconDrawable(frameFn, region));
            icon.setScaling(Scaling.none);
            // With Scaling.none the frame keeps its native size. Offsets are rounded to whole
            // units; for example, a 16x24 region in a 32 cell sits at (8, 4).
            icon.setSize(region.getRegionWidth(), region.getRegionHeight());

            Group inner = new Group();
            inner.setTransform(true);
            inner.setSize(iconCell, iconCell);
            inner.addActor(icon);
            icon.setPosition(MathUtils.round((iconCell - region.getRegionWidth()) / 2f), MathUtils.round((iconCell - region.getRegionHeight()) / 2f));
            if (isMobile) {
                inner.setScale(scale);
                inner.setOrigin(Align.center);
            }

            Table slot = new Table();
            slot.defaults().center();
            slot.add(inner).size(iconCell, iconCell).center();

            popup.add(slot).width(iconAreaWidth).height(iconAreaWidth).padRight(spacing).expandY().center();
        }

        // colonna testo
        Table content = new Table();

        Label titleLabel = new Label(title, style);
        titleLabel.setAlignment(Align.left);
        titleLabel.setFontScale(1f);
        titleLabel.setWrap(true);

        // With info present, the title takes 70% of the text width and the info sits to its right
        // in a second column. The info is built with an unlimited width, so it breaks only at
        // explicit newlines.
        if (info == null || info.isEmpty()) {
            content.add(titleLabel).width(maxTextW).expandX().left();
        } else {
            content.add(titleLabel).width(maxTextW * 0.7f).expandX().left();
            Table infoT = buildWrappedText(info, style, 23f, Float.POSITIVE_INFINITY, 1f);
            content.add(infoT).right().padRight(4f);
        }
        content.row();

        // messaggio su più righe wrap “tag/parole”
        Table msgT = buildWrappedText(message, style, 23f, maxTextW, 1f);
        // The message spans both columns and is at least maxTextW wide, so the popup width stays
        // the same whether or not info is present.
        content.add(msgT).colspan(2).minWidth(maxTextW).padTop(gapY).left();
        popup.add(content).expandY().center();
        popup.row();

        // pack sizes the table to its preferred size. The height is then raised to at least one
        // cell, so a single short line is never shorter than the icon cell.
        popup.pack();

        float iconSize = settings.getCellSize();
        if (popup.getHeight() < iconSize) {
            popup.setHeight(iconSize);
        }

        // A positive GameScreen.toastAnchorX overrides the default horizontal centre of the world.
        final float anchorX = GameScreen.toastAnchorX > 0 ? GameScreen.toastAnchorX : vw / 2f;
        float px, py;
        // The Math.max is applied last, so the left play-area margin wins when the popup is wider
        // than the play area. Vertically, the popup is centred at 16% of the height in landscape
        // or 50% in portrait, but its bottom never goes below the margin. Example: 1280x720 with a
        // height of 60 gives py0 = 115.2 - 30 = 85.2, rounded to 85.
        if (isMobile) {
            float bw = popup.getWidth(), bh = popup.getHeight();
            px = Math.max(GameScreen.playAreaLeft + margin, Math.min(anchorX - bw / 2f, GameScreen.playAreaRight - bw - margin));
            float py0 = vh * (vw >= vh ? 0.16f : 0.50f) - bh / 2f;
            py = (py0 < margin) ? margin : py0;
            px = Math.round(px);
            py = Math.round(py);
            popup.setPosition(px, py);
        } else {
            // Desktop placement centres the popup on the anchor and puts it 90 units below the
            // vertical centre. Example: a world height of 600 and a popup height of 60 give py =
            // 270 - 90 = 180.
            px = Math.round(anchorX - popup.getWidth() / 2f);
            py = Math.round((vh - popup.getHeight()) / 2f - 90f);

            popup.setPosition(px, py);
        }

        // end pos = ferma, senza slide; fade-in rapido
        popup.getColor().a = 0f;
        overlay.addActor(popup);
        overlay.toFront();
        popup.toFront();
        popup.setZIndex(overlay.getChildren().size - 1);

        currentPopup = popup;
        // The timed sequence lasts about 4.1 seconds and ends in dismissPopup. The forever branch
        // never completes, so the parallel action ends only when removal stops the popup from
        // being acted on.
        popup.addAction(Actions.parallel(
            Actions.sequence(
                Actions.fadeIn(0.05f),
                Actions.delay(4f),
                Actions.fadeOut(0.05f),
                Actions.run(() -> dismissPopup(popup))
            ),
            Actions.forever(new Action() {
                // Viewport size at show time; a resize is detected by comparing against these
                // values, which are then updated.
                public float lastVw = stage.getViewport().getWorldWidth();
                public float lastVh = stage.getViewport().getWorldHeight();

                @Override
                public boolean act(float delta) {
                    // Runs every frame, because actors added to the stage after the popup would
                    // otherwise draw over the overlay and the popup.
                    if (getOverlay() != null && getOverlay().getStage() != null) {
                        getOverlay().toFront();
                        getOverlay().setZIndex(getOverlay().getStage().getRoot().getChildren().size - 1);
                    }
                    if (popup.getParent() != null) {
                        popup.toFront();
                        popup.setZIndex(popup.getParent().getChildren().size - 1);

                        float vwNow = stage.getViewport().getWorldWidth();
                        float vhNow = stage.getViewport().getWorldHeight();
                        // Placement is redone only when the world size changes. It uses the same
                        // formulas as the first placement, with the popup's current size and a
                        // freshly read anchor.
                        if (lastVw != vwNow || lastVh != vhNow) {
                            lastVw = vwNow;
                            lastVh = vhNow;
                            final float anchorXNow = GameScreen.toastAnchorX > 0 ? GameScreen.toastAnchorX : vwNow / 2f;
                            float bw = popup.getWidth(), bh = popup.getHeight();

                            if (isMobile) {
                                float px = Math.max(GameScreen.playAreaLeft + margin, Math.min(anchorXNow - bw / 2f, GameScreen.playAreaRight - bw - margin));
                                float py0 = vhNow * (vwNow >= vhNow ? 0.16f : 0.50f) - bh / 2f;
                                float py = (py0 < margin) ? margin : py0;
                                px = Math.round(px);
                                py = Math.round(py);
                                popup.setPosition(px, py);
                            } else {
                                popup.setPosition(Math.round(anchorXNow - bw / 2f), Math.round((vhNow - bh) / 2f - 90f));
                            }
                        }
                    }
                    // Returning false keeps the action running every frame.
                    return false;
                }
            })
        ));
    }

    /**
     * One parsed piece of popup text: text is set only for TEXT, and iconIndex only for ICON (it
     * is -1 for the other types).
     */
    public static class Segment {
        public enum SegmentType {TEXT, ICON, NEWLINE}

        public final SegmentType type;
        public final String text;
        public final int iconIndex;

        public Segment(SegmentType t, String s, int i) {
            this.type = t;
            this.text = s;
            this.iconIndex = i;
        }

        public static Segment newline() {
            return new Segment(SegmentType.NEWLINE, null, -1);
        }

        public static Segment icon(int idx) {
            return new Segment(SegmentType.ICON, null, idx);
        }

        public static Segment newText(String s) {
            return new Segment(SegmentType.TEXT, s, -1);
        }
    }

    /**
     * Maps the character that follows the two-character icon prefix to an index into
     * Assets.symbolRegions; it has 28 entries, indices 0 through 27.
     */
    public static final Map<Character, Integer> iconCodes = new HashMap<>();

    static {
        // mappatura codici → indici icona
        iconCodes.put('\u0081', 0);
        iconCodes.put('\u0082', 1);
        iconCodes.put('\u0083', 2);
        iconCodes.put('\u0084', 3);
        iconCodes.put('\u0085', 4);
        iconCodes.put('\u0086', 5);
        iconCodes.put('\u0087', 6);
        iconCodes.put('\u0088', 7);
        iconCodes.put('\u0089', 8);
        iconCodes.put('\u008A', 9);
        iconCodes.put('\u008B', 10);
        iconCodes.put('\u008C', 11);
        iconCodes.put('\u008D', 12);
        iconCodes.put('\u008E', 13);
        iconCodes.put('\u008F', 14);
        iconCodes.put('\u0090', 15);
        iconCodes.put('\u0091', 16);
        iconCodes.put('\u0092', 17);
        iconCodes.put('\u0093', 18);
        iconCodes.put('\u0094', 19);
        iconCodes.put('\u0095', 20);
        iconCodes.put('\u0096', 21);
        iconCodes.put('\u0097', 22);
        iconCodes.put('\u0098', 23);
        iconCodes.put('\u0099', 24);
        iconCodes.put('\u009A', 25);
        iconCodes.put('\u009B', 26);
        iconCodes.put('\u009C', 27);
    }

    /**
     * Scans one character at a time, so the output keeps the source order. Buffered text is
     * flushed before each newline or icon segment. A prefix followed by a character missing from
     * iconCodes stays as plain text. Example: "a\nb" yields TEXT "a", NEWLINE, TEXT "b". An empty
     * string yields an empty list, and a null text throws when length() is called.
     */
    public static List<Segment> parseSegments(String text) {
        List<Segment> segs = new ArrayList<>();
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < text.length(); ) {
            char c = text.charAt(i);
            if (c == '\n') {
                if (buf.length() > 0) {
                    segs.add(Segment.newText(buf.toString()));
                    buf.setLength(0);
                }
                segs.add(Segment.newline());
                i++;
            } else if (
                i + 2 < text.length()
                    // icona: prefisso di due caratteri seguito dal codice icona
                    && text.charAt(i) == '\u00ee'
                    && text.charAt(i + 1) == '\u0080'
                    && iconCodes.containsKey(text.charAt(i + 2))
            ) {
                if (buf.length() > 0) {
                    segs.add(Segment.newText(buf.toString()));
                    buf.setLength(0);
                }
                segs.add(Segment.icon(iconCodes.get(text.charAt(i + 2))));
                i += 3;
            } else {
                buf.append(c);
                i++;
            }
        }
        if (buf.length() > 0) segs.add(Segment.newText(buf.toString()));
        return segs;
    }


    /**
     * Each output row is a nested Table, and curLineW estimates the width used in the current row.
     * A new row starts when the next piece would pass reqMaxWidth, but only if the row already has
     * width, so an oversized first piece is not preceded by an empty row. fontScale multiplies
     * both the measured widths and the label scale.
     */
    public static Table buildWrappedText(
        String text,
        Label.LabelStyle style,
        float iconSize,
        float reqMaxWidth,
        float fontScale
    ) {
        Table container = new Table();
        container.top().left();
        container.defaults().left();

        GlyphLayout layout = new GlyphLayout();
        List<Segment> segments = parseSegments(text);
        Table line = new Table().left();
        line.defaults().left();

        float curLineW = 0f;
        for (Segment s : segments) {
            // A newline always ends the row, even an empty one, so consecutive newlines produce
            // blank rows.
            if (s.type == Segment.SegmentType.NEWLINE) {
                container.add(line).left().row();
                line = new Table().left();
                line.defaults().left();
                curLineW = 0f;
                continue;
            }
            if (s.type == Segment.SegmentType.ICON) {
                // An icon costs iconSize plus 4 units of width, for its 2-unit padding on each
                // side. An icon whose index is out of range, or whose region or texture is null,
                // is dropped and adds no width.
                if (curLineW > 0 && curLineW + iconSize > reqMaxWidth) {
                    container.add(line).left().row();
                    line = new Table().left();
                    line.defaults().left();
                    curLineW = 0f;
                }

                TextureRegion reg = (Assets.symbolRegions != null && s.iconIndex >= 0 && s.iconIndex < Assets.symbolRegions.length)
                    ? Assets.symbolRegions[s.iconIndex]
                    : null;

                if (reg != null && reg.getTexture() != null) {
                    reg.getTexture().setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
                    reg.getTexture().setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);

                    Image img = new Image(new TextureRegionDrawable(reg));
                    img.setScaling(Scaling.none);
                    // dimensione logica in "world units"
                    line.add(img).size(iconSize).padLeft(2).padRight(2).center();
                    curLineW += 4f + iconSize;
                }
                continue;
            }

            // TEXT
            String[] parts = s.text.split("(?<=\\s)|(?=\\s)");
            for (String part : parts) {
                if (part.isEmpty()) continue;
                layout.setText(style.font, part);
                float partW = layout.width * fontScale;

                // A part wider than the limit is broken character by character. The buffer grows
                // until its measured width passes the limit; then all but the last character end
                // the current row, and the last character starts the next buffer. A single
                // character that alone passes the limit is placed on a row of its own.
                if (partW > reqMaxWidth) {
                    if (line.getChildren().size > 0) {
                        container.add(line).left().row();
                        line = new Table().left();
                        line.defaults().left();
                        curLineW = 0f;
                    }

                    StringBuilder buf = new StringBuilder();
                    for (int j = 0; j < part.length(); j++) {
                        buf.append(part.charAt(j));
                        layout.setText(style.font, buf);
                        if (layout.width * fontScale > reqMaxWidth) {
                            if (buf.length() > 1) {
                                char last = buf.charAt(buf.length() - 1);
                                buf.setLength(buf.length() - 1);
                                Label lbl = new Label(buf.toString(), style);
                                lbl.setFontScale(fontScale);
                                lbl.setWrap(false);
                                lbl.setAlignment(Align.left); // ☆ orizzontale
                                line.add(lbl).left();

                                container.add(line).left().row();
                                line = new Table().left();
                                line.defaults().left();
                                curLineW = 0f;

                                buf.setLength(0);
                                buf.append(last);
                            } else {
                                Label lbl = new Label(buf.toString(), style);
                                lbl.setFontScale(fontScale);
                                lbl.setWrap(false);
                                lbl.setAlignment(Align.left); // ☆ orizzontale
                                line.add(lbl).left();

                                container.add(line).left().row();
                                line = new Table().left();
                                line.defaults().left();
                                curLineW = 0f;

                                buf.setLength(0);
                            }
                        }
                    }
                    // The remainder opens the current row, and curLineW is set to its measured
                    // width, so the following parts continue on the same row.
                    if (buf.length() > 0) {
                        Label lbl = new Label(buf.toString(), style);
                        lbl.setFontScale(fontScale);
                        lbl.setWrap(false);
                        lbl.setAlignment(Align.left); // ☆ orizzontale
                        line.add(lbl).left();
                        layout.setText(style.font, buf);
                        curLineW = layout.width * fontScale;
                    }

                } else {
                    // Ordinary wrap: a part that fits on its own moves to a fresh row only when
                    // the current row is non-empty and adding the part would pass the limit.
                    if (curLineW > 0 && curLineW + partW > reqMaxWidth) {
                        container.add(line).left().row();
                        line = new Table().left();
                        line.defaults().left();
                        curLineW = 0f;
                    }
                    Label lbl = new Label(part, style);
                    lbl.setFontScale(fontScale);
                    lbl.setWrap(false);
                    lbl.setAlignment(Align.left); // ☆ orizzontale
                    line.add(lbl).left();
                    curLineW += partW;
                }
            }
        }

        // The last row is added only if it holds an actor, so text ending in a newline does not
        // get an extra trailing row here.
        if (line.getChildren().size > 0) container.add(line).left().row();
        return container;
    }

}
