/*
 * Checks the AndroidLauncher that Device builds under Robolectric: a native editor laid over the
 * game view, back-key handling, the filtering of input in each editor mode, and the calls made to
 * a text listener. The recording listener turns each callback into a string in events, and count
 * returns how many recorded strings match exactly. A new Device and launcher are built before each
 * test, so events only hold that test's callbacks.
 */
package jtme.game.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import app.Game;
import app.ui.TextInputHost;

import device.Device;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidLauncherTest {

    private Device device;
    private AndroidLauncher launcher;
    private final List<String> events = new ArrayList<>();

    /**
     * Only the text goes into the recorded update; the cursor argument is ignored, so asserts
     * cannot tell cursor changes apart.
     */
    private final TextInputHost.TextInputListener listener = new TextInputHost.TextInputListener() {
        @Override
        public void onTextUpdate(String text, int cursor) {
            events.add("update " + text);
        }

        @Override
        public void onSubmit(String text) {
            events.add("submit " + text);
        }

        @Override
        public void onClose() {
            events.add("close");
        }
    };

    @Before
    public void start() {
        device = new Device(System.out);
        launcher = device.activity;
    }

    /**
     * Matching is by whole string, so "submit pw" does not count "submit pwx".
     */
    private long count(String event) {
        return events.stream().filter(event::equals).count();
    }

    @Test
    public void startsTheGameWithTheEditorOnTopAndBackNeverFinishes() {
        // Three frames give the launcher time to create the game before its listener and views are
        // inspected.
        device.frames(3);
        assertTrue(device.game() instanceof Game);
        assertSame(launcher, ((Game) device.game()).textInputHost);
        RelativeLayout container = (RelativeLayout) launcher.gameView.getParent();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, launcher.gameView.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, launcher.gameView.getLayoutParams().height);
        // The editor is the container's last child, so it is drawn over the game view.
        assertSame(launcher.editText, container.getChildAt(container.getChildCount() - 1));
        // While no editor is shown, its layout is one pixel by one pixel.
        assertEquals(1, launcher.editLayoutParams.width);
        assertEquals(1, launcher.editLayoutParams.height);
        ViewGroup content = launcher.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof FrameLayout);

        launcher.setTextListener(listener);
        launcher.showEditor("abc", 10, 0, false);
        launcher.updateEditorLayout(5, 6, 200, 30, 12, 0xffffffff);
        assertEquals(200, launcher.editLayoutParams.width);
        // Two backs in a row: the first closes the editor, which reports close once and shrinks it
        // back to width 1. Neither back finishes the activity.
        device.back();
        device.back();
        assertFalse(launcher.isFinishing());
        assertEquals(1, count("close"));
        assertEquals(1, launcher.editLayoutParams.width);
    }

    @Test
    public void editorFiltersByModeAndSubmitsOncePerEdit() {
        launcher.setTextListener(listener);
        // With these arguments the editor drops the digit from "ab1c". The 45 typed letters after
        // "abc" are cut so the text stops at 40 characters.
        launcher.showEditor("", 0, 1, false);
        device.type("ab1c");
        assertEquals("abc", launcher.editText.getText().toString());
        device.type("abcdefghijabcdefghijabcdefghijabcdefghijabcde");
        assertEquals(40, launcher.editText.getText().length());

        // Showing "123456" with 5 as the second argument keeps only "12345", so the limit applies
        // to the starting text as well.
        launcher.showEditor("123456", 5, 2, false);
        assertEquals("12345", launcher.editText.getText().toString());
        launcher.showEditor("", 5, 2, false);
        assertEquals(InputType.TYPE_CLASS_NUMBER, launcher.editText.getInputType());
        // The letter is dropped and the input is cut at five characters. The listener receives
        // that filtered text, not what was typed.
        device.type("12a3456");
        assertEquals("12345", launcher.editText.getText().toString());
        assertTrue(events.contains("update 12345"));

        launcher.showEditor("", 8, 0, true);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, launcher.editText.getInputType());
        assertTrue(launcher.editText.getTransformationMethod() instanceof PasswordTransformationMethod);
        device.type("pw");
        // A second enter without a change submits nothing more. After typing x, the new text "pwx"
        // is submitted once.
        device.enter();
        device.enter();
        assertEquals(1, count("submit pw"));
        device.type("x");
        device.enter();
        assertEquals(1, count("submit pwx"));

        launcher.hideEditor();
        assertEquals(1, count("close"));
        assertNull(launcher.textListener);
        // Of these two calls exactly one reports close, since the count goes from 1 to 2; a
        // listener is left set afterwards.
        launcher.setTextListener(listener);
        launcher.setTextListener(listener);
        assertEquals(2, count("close"));
        assertNotNull(launcher.textListener);
    }
}
