/*
 * Drives the game on a Robolectric phone through Device, which advances frames, taps by shown text
 * or coordinates, drags, types into the native editor and presses keys. Each test boots to the
 * menu and then walks one account flow, checking the screen reached, the toast shown, stored
 * settings and characters, and what a local LoginServer received. Tests that need the login server
 * start it on port 7777, point the settings at it and close it at the end. Helpers find toasts,
 * arrows and icons by walking the scene2d actor tree.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.Game;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

import android.text.InputType;
import android.widget.RelativeLayout;

import device.Device;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.LoginServer;

/** The menu's account flows on a 1080x1920 phone: vocation, registration, add character, toasts, text entry. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AccountFlowsTest {

    /**
     * Both fields are set anew by bootToMenu, so every test starts from a fresh device and game.
     */
    private Device device;
    private Game game;

    /**
     * Ten frames start the game, and the wait covers the splash. The five extra frames let the
     * menu settle before the first tap by text.
     */
    private void bootToMenu() {
        device = new Device(System.out);
        game = (Game) device.game();
        device.frames(10);
        waitFor(() -> game.getScreen() instanceof MenuScreen);
        device.frames(5);
    }

    /**
     * Polls at most 100 times, 100 ms apart, then asserts. A condition that never holds fails the
     * test instead of hanging it.
     */
    private void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            device.waitMillis(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    private void tapActor(Actor actor) {
        // Takes the actor's centre in its own coordinates, moves it to stage coordinates, then
        // converts it in place to screen coordinates, whose y axis runs downward, as device.tap
        // expects.
        Vector2 point = actor.localToStageCoordinates(new Vector2(actor.getWidth() / 2, actor.getHeight() / 2));
        actor.getStage().stageToScreenCoordinates(point);
        device.tap(point.x, point.y);
    }

    /** The shown toast's words (rows and icons split it into labels), without spaces. */
    private static String toast() {
        StringBuilder text = new StringBuilder();
        collect(PopupMessage.currentPopup, text);
        return text.toString().replace(" ", "");
    }

    /**
     * Walks the tree depth first, so the labels' texts join in child order; images and other
     * actors add nothing.
     */
    private static void collect(Actor actor, StringBuilder text) {
        if (actor instanceof Label) {
            text.append(((Label) actor).getText());
        } else if (actor instanceof Group) {
            for (Actor child : ((Group) actor).getChildren()) {
                collect(child, text);
            }
        }
    }

    private void expectToast(String text) {
        // Spaces are stripped on both sides, so text split across labels compares equal to the
        // expected sentence.
        waitFor(() -> toast().equals(text.replace(" ", "")));
    }

    /** Taps the field (by what it shows), clears the native editor and types the text. */
    private void fill(String shown, String text) {
        // The field is found by what it currently shows, so after "Name" is filled with "ab" the
        // same field is later tapped as "ab".
        assertTrue(device.tap(shown));
        device.activity.editText.setText("");
        device.type(text);
    }

    /**
     * The two scroll arrows share the triangle marker texture and differ only in rotation, 90 or
     * -90. The method returns null when no such image exists.
     */
    private Image arrow(VocationScreen screen, float rotation) {
        for (Actor actor : screen.stage.getRoot().getChildren()) {
            Image found = findArrow(actor, rotation);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static Image findArrow(Actor actor, float rotation) {
        // The rotation must match exactly; an image of the same texture at another angle is not
        // taken.
        if (actor instanceof Image && ((Image) actor).getDrawable() instanceof TextureRegionDrawable
                && ((TextureRegionDrawable) ((Image) actor).getDrawable()).getRegion().getTexture() == Assets.triangleMarker
                && actor.getRotation() == rotation) {
            return (Image) actor;
        }
        if (actor instanceof Group) {
            for (Actor child : ((Group) actor).getChildren()) {
                Image found = findArrow(child, rotation);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void vocationCarouselPicksACardAndOkLogsInToTheRegistration() throws Exception {
        LoginServer server = LoginServer.start(7777);
        server.pointSettings();
        bootToMenu();
        assertTrue(device.tap("New Game"));
        VocationScreen screen = (VocationScreen) game.getScreen();
        device.waitMillis(400);
        // Before any scroll, card 2 shows the fourth character frame and the description of the
        // first selection.
        assertSame(Assets.characterFrame4, screen.vocations.get(2).image);
        assertEquals("A strong fighter who stands at the front in close combat.", screen.descriptionLabel.getText().toString());
        assertTrue(arrow(screen, 90f).isVisible());
        assertFalse(arrow(screen, -90f).isVisible());

        // the row scrolls to its end: the arrows swap, and the wizard card gives its description
        Vector2 from = screen.vocationButtons.get(1).localToStageCoordinates(new Vector2(150, 150));
        screen.stage.stageToScreenCoordinates(from);
        // Two 600-pixel drags to the left scroll the row to its end, which swaps which arrow is
        // visible.
        device.drag(from.x, from.y, from.x - 600, from.y);
        device.drag(from.x, from.y, from.x - 600, from.y);
        device.waitMillis(600);
        assertTrue(arrow(screen, -90f).isVisible());
        assertFalse(arrow(screen, 90f).isVisible());
        tapActor(screen.vocationButtons.get(2));
        assertEquals(2, screen.selectedIndex);
        assertEquals("A spell caster who strikes from a distance.", screen.descriptionLabel.getText().toString());

        // Escape and then Back each leave the vocation screen for the menu; both paths are checked
        // before OK.
        device.key("ESCAPE");
        waitFor(() -> game.getScreen() instanceof MenuScreen);
        assertTrue(device.tap("New Game"));
        device.waitMillis(400);
        device.back();
        waitFor(() -> game.getScreen() instanceof MenuScreen);

        assertTrue(device.tap("New Game"));
        device.waitMillis(400);
        assertTrue(device.tap("OK"));
        waitFor(() -> game.getScreen() instanceof RegistrationScreen);
        // The exact messages the login server recorded, in arrival order.
        assertEquals("3 en", server.received.get(0));
        assertEquals("16 1", server.received.get(1));
        assertTrue(game.getSettings().getDebugMode());
        assertEquals(1, game.getSettings().getFrameCount());
        assertEquals(1, game.getSettings().getCursorIndex());
        ((RegistrationScreen) game.getScreen()).worldSelector.disconnect();
        server.close();
    }

    @Test
    public void vocationOkWithTheLoginServerDownSaysSo() throws Exception {
        LoginServer server = LoginServer.start(7777);
        server.pointSettings();
        // The server is closed at once, so the settings point at port 7777 with nothing listening
        // there.
        server.close();
        bootToMenu();
        assertTrue(device.tap("New Game"));
        device.waitMillis(400);
        assertTrue(device.tap("OK"));
        // The toast appears, and the screen stays on the vocation instead of moving on.
        expectToast("Could not connect to login server.");
        assertTrue(game.getScreen() instanceof VocationScreen);
    }

    @Test
    public void registrationChecksInOrderThenConnectsOrAsksForTheWorld() throws Exception {
        LoginServer server = LoginServer.start(7777);
        server.pointSettings();
        bootToMenu();
        assertTrue(device.tap("New Game"));
        device.waitMillis(400);
        assertTrue(device.tap("OK"));
        waitFor(() -> game.getScreen() instanceof RegistrationScreen);
        RegistrationScreen screen = (RegistrationScreen) game.getScreen();
        device.waitMillis(400);

        // The checks fire one at a time in a fixed order: empty name, unavailable name, short
        // password, mismatched passwords, invalid world. Each later error shows only once the
        // earlier field is fixed.
        assertTrue(device.tap("Start Game"));
        expectToast("Please enter a name.");
        // A two-letter name is rejected as not available.
        fill("Name", "ab");
        assertTrue(device.tap("Start Game"));
        expectToast("This name is not available.");
        fill("ab", "hero");
        fill("Password", "12345");
        assertTrue((device.activity.editText.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0);
        assertTrue(device.tap("Start Game"));
        expectToast("Password must be at least 6 characters long.");
        fill("12345", "123456");
        fill("Repeat Password", "654321");
        assertTrue(device.tap("Start Game"));
        expectToast("The passwords do not match.");
        fill("654321", "123456");
        // The World field shows "1" before it is edited; clearing it gives the invalid world
        // error.
        fill("1", "");
        assertTrue(device.tap("Start Game"));
        expectToast("Invalid world.");
        // No validation error sets the submitted flag.
        assertFalse(screen.entheraRegistrationSubmitted);

        // world 1 connects to the game server's address; another world asks the login server for its own
        fill("World", "1");
        assertTrue(device.tap("Start Game"));
        assertTrue(screen.entheraRegistrationSubmitted);
        // The name is stored with its first letter raised ("hero" becomes "Hero"), and the
        // password is stored beside it.
        assertEquals("Hero", game.getSettings().getStatusText());
        assertEquals("123456", game.getSettings().getErrorText());
        assertEquals("127.0.0.1", screen.connector.host);
        assertEquals(7777, screen.connector.port);
        // After world 1 connected directly, switching the field to 2 makes the next submit go to
        // the login server instead.
        fill("1", "2");
        assertTrue(device.tap("Start Game"));
        waitFor(() -> server.received.contains("16 2"));
        assertEquals(2, game.getSettings().getRetryCount());
        // Enter in a field that has the keyboard focus (as a desktop tap gives it) submits once
        screen.stage.setKeyboardFocus(screen.worldField);
        device.key("ENTER");
        // Waits for a second "16 2", then 300 ms more to prove no third copy arrives.
        waitFor(() -> Collections.frequency(server.received, "16 2") >= 2);
        device.waitMillis(300);
        assertEquals(2, Collections.frequency(server.received, "16 2"));

        // Back closes the native editor first, then leaves for the vocation
        device.back();
        assertTrue(game.getScreen() instanceof RegistrationScreen);
        device.back();
        waitFor(() -> game.getScreen() instanceof VocationScreen);
        screen.worldSelector.disconnect();
        server.close();
    }

    @Test
    public void addCharacterChecksSavesAcrossARestartAndEntersTheGame() {
        bootToMenu();
        assertTrue(device.tap("Add Character"));
        // Back from the add character screen returns to the menu.
        device.waitMillis(400);
        device.back();
        waitFor(() -> game.getScreen() instanceof MenuScreen);

        assertTrue(device.tap("Add Character"));
        waitFor(() -> game.getScreen() instanceof AddCharacterScreen);
        device.waitMillis(400);
        assertTrue(device.tap("Save"));
        expectToast("Please enter a name.");
        fill("Name", "hero");
        // Clears the World field's default "1", so the save fails on the world.
        fill("1", "");
        assertTrue(device.tap("Save"));
        expectToast("Invalid world.");
        fill("World", "3");
        assertTrue(device.tap("Save"));
        // The game screen is set; with no packs loaded yet it hands over to the login first.
        waitFor(() -> game.getScreen() instanceof LoginScreen);
        assertEquals("Hero", ((LoginScreen) game.getScreen()).userName);
        // The editor the World field opened closed with the form.
        assertEquals(1, device.activity.editText.getLayoutParams().width);

        // A fresh menu screen, so the form can be reopened without a restart.
        game.setScreen(new MenuScreen(game));
        device.frames(2);
        assertTrue(device.tap("Add Character"));
        device.waitMillis(400);
        // "HERO" in world 3 matches the stored "Hero" in world 3, so the duplicate check ignores
        // case.
        fill("Name", "HERO");
        fill("1", "3");
        assertTrue(device.tap("Save"));
        expectToast("This character already exists.");
        // The rejected duplicate leaves the single earlier record.
        assertEquals(1, game.characterStore.getCharacters().size());

        // The activity is run through pause, stop and destroy; the next boot must read the
        // character back from storage.
        device.controller.pause().stop().destroy();
        bootToMenu();
        CharacterStore.CharacterRecord stored = game.characterStore.getCharacters().get(0);
        assertEquals("Hero", stored.name);
        assertEquals(3, stored.world);
        // The menu lists the stored character as its name, two spaces and the world in brackets.
        assertTrue(device.screen().contains("\"Hero  (3)\""));
    }

    @Test
    public void toastShowsItsTextWithInlineIconsThenFades() {
        bootToMenu();
        MenuScreen menu = (MenuScreen) game.getScreen();
        // The two escaped sequences must not reach the labels' text; countIcons below expects them
        // as two icon images.
        PopupMessage.show(menu.stage, "Loot \u00ee\u0080\u0081 5 gold\nand \u00ee\u0080\u0083");
        device.frames(2);
        assertEquals("Loot5goldand", toast());
        int icons = 0;
        for (Actor actor : PopupMessage.overlay.getChildren()) {
            icons += countIcons(actor);
        }
        assertEquals(2, icons);
        // After 4200 ms the toast has faded and the shared popup reference is cleared.
        device.waitMillis(4200);
        assertNull(PopupMessage.currentPopup);
        assertFalse(device.screen().contains("Loot"));
    }

    /**
     * Counts only images whose region is, by reference, symbolRegions 0 or 2; other images count
     * as zero.
     */
    private static int countIcons(Actor actor) {
        if (actor instanceof Image && ((Image) actor).getDrawable() instanceof TextureRegionDrawable) {
            TextureRegionDrawable icon = (TextureRegionDrawable) ((Image) actor).getDrawable();
            return icon.getRegion() == Assets.symbolRegions[0] || icon.getRegion() == Assets.symbolRegions[2] ? 1 : 0;
        }
        int count = 0;
        if (actor instanceof Group) {
            for (Actor child : ((Group) actor).getChildren()) {
                count += countIcons(child);
            }
        }
        return count;
    }

    @Test
    public void aTappedFieldOpensTheNativeEditorOverItAndMirrorsTheFilteredText() {
        bootToMenu();
        assertTrue(device.tap("Add Character"));
        device.waitMillis(400);
        AddCharacterScreen screen = (AddCharacterScreen) game.getScreen();

        assertTrue(device.tap("Name"));
        // The native EditText sits in a RelativeLayout, so its margins place it on the screen.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) device.activity.editText.getLayoutParams();
        TextField name = screen.nameField;
        // Local (0, height) is the field's top-left, because scene2d's y axis points up.
        Vector2 topLeft = name.localToStageCoordinates(new Vector2(0, name.getHeight()));
        screen.stage.stageToScreenCoordinates(topLeft);
        assertEquals(Math.round(topLeft.x), params.leftMargin);
        assertEquals(Math.round(topLeft.y), params.topMargin);
        // Rounding of the field's width may differ by one pixel, hence the tolerance of 1.
        assertEquals(Math.round(name.getWidth()), params.width, 1);
        // The digit is filtered out of the name: "ab1c" becomes "abc".
        device.type("ab1c");
        assertEquals("abc", name.getText());

        assertTrue(device.tap("1"));
        // The World field opens the editor with the number input type, and the tap moves the
        // editor off the name field without changing it.
        assertEquals(InputType.TYPE_CLASS_NUMBER, device.activity.editText.getInputType());
        // The letter is dropped and the digit is appended to the shown "1", giving "12".
        device.type("x2");
        assertEquals("12", screen.worldField.getText());
        assertEquals("abc", name.getText());

        // Send submits the form once: the character is stored
        device.enter();
        assertEquals(1, game.characterStore.getCharacters().size());
        // The stored name gets its first letter raised, "abc" becoming "Abc", and the world is
        // parsed as the number 12.
        assertEquals("Abc", game.characterStore.getCharacters().get(0).name);
        assertEquals(12, game.characterStore.getCharacters().get(0).world);
    }
}
