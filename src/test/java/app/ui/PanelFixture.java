/*
 * Shared setup for panel tests on the menu's stage. `boot` starts a device and waits for the menu,
 * then keeps its stage and settings. A `Recorder` stands in for the game connection so tests can
 * compare the exact outgoing calls in order. Fixed part and colour lists feed the outfit shop, and
 * the finders walk the visible actor tree to locate grid cells, labels and the preview image. Taps
 * always go through screen coordinates after any enclosing scroll list has been scrolled.
 */
package app.ui;

import app.Game;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;

import device.Device;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The menu's stage with a recording game connection, and the panels' shared test data and finders. */
public abstract class PanelFixture {

    /** The game connection as the panels see it: each outgoing call is written down. */
    static class Recorder extends GameConnection {
        /**
         * Calls are appended in order, so a test can compare the whole sequence, as with "begin"
         * followed by "send".
         */
        final List<String> sent = new ArrayList<>();

        @Override
        public void setOutfit(int hair, int head, int body, int misc, int c1, int c2, int c3, int c4, int c5) {
            // Writes all nine values in argument order, so a test can check which id or colour
            // landed in which slot.
            sent.add("outfit " + hair + " " + head + " " + body + " " + misc + " " + c1 + " " + c2 + " " + c3 + " " + c4 + " " + c5);
        }

        @Override
        public void beginRequest() {
            sent.add("begin");
        }

        @Override
        public void sendPending() throws IOException {
            sent.add("send");
        }

        @Override
        public void requestScreen(int a, int b) {
            sent.add("screen " + a + " " + b);
        }

        @Override
        public void chooseDialog(int choice) {
            sent.add("choice " + choice);
        }
    }

    Device device;
    Stage stage;
    GameSettings settings;
    /**
     * One recorder per fixture instance, and JUnit makes a new instance for each test, so
     * recordings start empty.
     */
    final Recorder connection = new Recorder();

    /**
     * Must run before any other fixture method, because `stage` and `settings` stay null until it
     * does. It waits 3.8 s, then polls every 100 ms for up to ten seconds.
     */
    void boot() {
        device = new Device(System.out);
        device.waitMillis(3800);
        for (int i = 0; i < 100 && !(device.game().getScreen() instanceof MenuScreen); i++) device.waitMillis(100);
        stage = ((MenuScreen) device.game().getScreen()).stage;
        settings = ((Game) device.game()).getSettings();
    }

    /** Parts: id, unused, offset; colours: id, packed colour. The server sends head before hair. */
    static List<int[]> parts() {
        // Each array holds triples of part id, an unused value and offset. For example, the second
        // list maps offset 202 to id 22.
        return Arrays.asList(new int[] {11, 0, 101, 12, 0, 102}, new int[] {21, 0, 201, 22, 0, 202},
                new int[] {31, 0, 301}, new int[] {41, 0, 401});
    }

    static List<int[]> colors() {
        // Pairs of colour id and packed colour; the second list has two entries and the rest one
        // each.
        return Arrays.asList(new int[] {1, 0x11223344}, new int[] {2, 0x55667788, 3, 0x99AABBCC},
                new int[] {4, 0x000000FF}, new int[] {5, 0x10203000}, new int[] {6, 0x01020300});
    }

    OutfitShop openShop() {
        OutfitShop shop = OutfitShop.create(stage, settings, "Outfits", 1, 0, 201, 101, 301, 401, 0, 0, 0, 0, 0,
                parts(), colors(), connection);
        // The 400 ms lets the shop finish sliding in before tests tap it.
        device.waitMillis(400);
        return shop;
    }

    /** Shows a dialog whose close is counted in closed[0] and dismisses it, as the world's does. */
    DialogPanel showDialog(String title, int[] closed) {
        // A one-element array, because the close callback refers to the dialog and the lambda
        // needs an effectively final holder. The slot is filled when `show` returns, before any
        // close can run.
        DialogPanel[] dialog = new DialogPanel[1];
        dialog[0] = DialogPanel.show(stage, settings, title, Arrays.asList("Halt."), null, () -> {
            closed[0]++;
            dialog[0].dismiss();
        }, connection::chooseDialog, null);
        return dialog[0];
    }

    static List<Actor> visible(Group group, List<Actor> into) {
        // Depth-first and in child order, so earlier matches come from earlier children. An
        // invisible group's children are skipped even if they are visible themselves.
        for (Actor child : group.getChildren()) {
            if (child.isVisible()) {
                into.add(child);
                if (child instanceof Group) visible((Group) child, into);
            }
        }
        return into;
    }

    /** The visible grid cells: buttons that show a preview picture. */
    static List<Button> cells(OutfitShop shop) {
        List<Button> cells = new ArrayList<>();
        for (Actor actor : visible(shop.root, new ArrayList<>())) {
            // Matches the exact `Button` class, so subclasses such as `ImageButton` are left out.
            // The cell must also be touchable and have an `Image` as its first child.
            if (actor.getClass() == Button.class && actor.isTouchable() && ((Button) actor).getChildren().size > 0
                    && ((Button) actor).getChildren().first() instanceof Image) {
                cells.add((Button) actor);
            }
        }
        return cells;
    }

    /** Taps the actor's centre, first scrolling the list that holds it so that it shows. */
    void tapActor(Actor actor) {
        // Stops at the nearest enclosing `ScrollPane` and scrolls only that one. Two frames lay
        // out the new scroll before the centre point is taken.
        for (Actor child = actor; child.getParent() != null; child = child.getParent()) {
            if (child.getParent() instanceof ScrollPane) {
                Vector2 at = actor.localToAscendantCoordinates(child, new Vector2());
                ((ScrollPane) child.getParent()).scrollTo(at.x, at.y, actor.getWidth(), actor.getHeight());
                ((ScrollPane) child.getParent()).updateVisualScroll();
                device.frames(2);
                break;
            }
        }
        Vector2 p = actor.localToStageCoordinates(new Vector2(actor.getWidth() / 2, actor.getHeight() / 2));
        stage.stageToScreenCoordinates(p);
        device.tap(p.x, p.y);
    }

    /** Taps the visible label that shows the text. */
    boolean tapText(String text) {
        for (Actor actor : visible(stage.getRoot(), new ArrayList<>())) {
            // Taps the first visible label whose text matches exactly, in `visible` order; returns
            // false without tapping when none matches.
            if (actor instanceof Label && text.contentEquals(((Label) actor).getText())) {
                tapActor(actor);
                return true;
            }
        }
        return false;
    }

    static Image preview(OutfitShop shop) {
        for (Actor actor : visible(shop.root, new ArrayList<>())) {
            // The preview is recognised by shape: an image inside a non-button table that holds
            // exactly two children, the second an `ImageButton`. It returns null when that layout
            // changes.
            if (actor instanceof Image && actor.getParent() instanceof com.badlogic.gdx.scenes.scene2d.ui.Table
                    && !(actor.getParent() instanceof Button) && actor.getParent().getChildren().size == 2
                    && actor.getParent().getChildren().get(1) instanceof ImageButton) {
                return (Image) actor;
            }
        }
        return null;
    }
}
