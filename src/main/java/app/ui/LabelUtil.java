/*
 * Static helpers for the screens: slot codes, labels and buttons in the fonts from Assets, actor
 * scaling, row sizes from GameSettings, and account-name forms.
 */
package app.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;

/**
 * Small helpers shared by the screens and renderers.
 */
public class LabelUtil {

    /**
     * The sub-outfit index for a slot type code, as WorldEntity.setSkullIcon maps it: 2-15 give
     * code / 2, 16 gives 9, 28-39 give 14 + (code - 28) / 2, other codes from 18 up give index 1,
     * 2, 9 or 6 from bits 1-2 of code - 18. Codes 0, 1, 17 and negatives give -1 (none).
     */
    public static int mapSlotType(int code) {
        // The order of checks matters: 16 comes first, and 28-39 are caught before the general
        // 18-and-up branch. Examples: 30 gives 15, 21 gives 2, 25 gives 6, 26 gives 1.
        if (code == 16) return 9;
        if (code >= 28 && code < 40) return 14 + ((code - 28) >> 1);
        if (code >= 18) {
            int t = ((code - 18) & 7) >> 1;
            return t == 0 ? 1 : (t == 1 ? 2 : (t == 2 ? 9 : 6));
        }
        // 17 falls through every branch and gives -1.
        if (code >= 2 && code <= 15) return code >> 1;
        return -1;
    }

    /** A label in the font its text needs, in the colour given, wrapped or not, aligned by align. */
    public static Label createLabel(String text, Color color, boolean wrap, int align) {
        Label label = new Label(text, new Label.LabelStyle(Assets.getFontFor(text), color));
        label.setWrap(wrap);
        label.setAlignment(align);
        return label;
    }

    /** Sets the label's font scale, lowered as far as its text needs to fit in maxWidth. */
    public static void fitLabel(Label label, float maxWidth, float fontScale) {
        label.setFontScale(fontScale);
        float width = label.getPrefWidth();
        // The scale shrinks in proportion to the overflow: scale 1, preferred width 200 and
        // maxWidth 150 give 0.75. A maxWidth of 0 or less leaves the given scale.
        if (width > maxWidth && maxWidth > 0f) {
            label.setFontScale(fontScale * maxWidth / width);
        }
    }

    /** A text button on the default button patches, idle and pressed. */
    public static TextButton createButton(String text) {
        TextButton.TextButtonStyle style = new TextButton.TextButtonStyle();
        style.up = new NinePatchDrawable(Assets.buttonDefaultIdle);
        style.down = new NinePatchDrawable(Assets.buttonDefaultActive);
        // The font is chosen from the first text only; setButtonText handles later texts through
        // Assets.
        style.font = Assets.getFontFor(text);
        return new TextButton(text, style);
    }

    /** Sets the button's text in the font the text needs. */
    public static void setButtonText(TextButton button, String text) {
        Assets.setLabelText(button.getLabel(), text);
    }

    /** Draws the actor at the scale given (a group through its transform). */
    public static void applyScale(Actor actor, float scale) {
        if (actor instanceof Group) {
            ((Group) actor).setTransform(true);
        }
        actor.setScale(scale);
    }

    /** The height of one list row or grid cell: the settings' row height (getCameraZoom). */
    public static float lineHeight(GameSettings settings) {
        return settings.getCameraZoom();
    }

    /** The space between grid cells of the row height given: a tenth of it, whole units. */
    public static float paddingFor(float lineHeight) {
        // Example: a row height of 48 gives 4.8, rounded to 5.
        return Math.round(lineHeight * 0.1f);
    }

    /** Stretches the texture over the whole width and height from the origin. */
    public static void drawBackground(Batch batch, Texture texture, float width, float height) {
        batch.draw(texture, 0f, 0f, width, height);
    }

    /** A character name as stored: first letter upper case, the rest lower case. */
    public static String normalizeName(String name) {
        // The empty check guards substring(0, 1); "kNIGHT" becomes "Knight".
        if (name.isEmpty()) return name;
        return name.substring(0, 1).toUpperCase() + name.substring(1).toLowerCase();
    }

    /** The account name as the settings keep it for the game server: the stored form. */
    public static String encodeName(String name) {
        return normalizeName(name);
    }

    /** The password as the settings keep it for the game server; the first commit shows no scheme. */
    public static String encodePassword(String password) {
        return password;
    }
}
