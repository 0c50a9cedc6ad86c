/*
 * Exercises the hunt analyzer overlay through its real Android views under Robolectric, with no
 * game screen involved. The static HuntOverlay keeps its own session state: begin sets a baseline,
 * experience reports totals, and frame redraws. The test must call frame to see changes, which the
 * frames helper does every 100 ms of waiting. Views are found by their visible text or content
 * description in the activity's window, and touches are sent as raw MotionEvents so the drag
 * handle and restore icon get real down, move and up sequences. Position is checked through the
 * "hunt_analyzer" shared preferences.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import device.Device;

import jtme.local.HuntOverlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The hunt overlay's own controls through its Android views. */
@RunWith(RobolectricTestRunner.class)
public class HuntOverlayTest {

    private Device device;

    /**
     * Depth-first search that skips any view that is not VISIBLE, along with its whole subtree, so
     * hidden or minimised controls read as absent. TextViews match by prefix and other views match
     * by exact content description.
     */
    private View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) return view;
        if (text.equals(String.valueOf(view.getContentDescription()))) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private View view(String text) {
        return find(device.activity.getWindow().getDecorView(), text);
    }

    /**
     * Calls frame once per 100 ms waited, so 600 gives six frames and 1000 gives ten.
     */
    private void frames(long millis) {
        for (long t = 0; t < millis; t += 100) {
            HuntOverlay.frame();
            device.waitMillis(100);
        }
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are both the current uptime. The event is recycled after
        // dispatch because obtain draws from a pool.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void pauseResetMinimiseRestoreDragAndClose() {
        device = new Device(System.out);
        Object token = new Object();
        HuntOverlay.begin(token, 100, 1000, 5);
        // The baseline is 100 and the reported total is 160, so the gained row shows 60.
        HuntOverlay.experience(160, 1000);
        frames(1000);
        assertTrue(device.screen(), device.screen().contains("XP gained    60"));

        view("Pause").performClick();
        frames(600);
        assertTrue(view("Resume") != null);
        // While paused, the report of 300 is not counted, and the row stays at 60.
        HuntOverlay.experience(300, 1000);
        frames(600);
        assertTrue(device.screen().contains("XP gained    60"));
        view("Resume").performClick();
        view("Reset").performClick();
        frames(600);
        assertTrue(device.screen().contains("XP gained    0"));

        // The minus-sign button minimises the overlay. Pause is then hidden and find returns null
        // for it.
        view("\u2212").performClick();
        frames(600);
        assertEquals(null, view("Pause"));
        View icon = view("Restore Hunt Analyzer");
        // A down and up at the same spot count as a tap on the icon and restore the full panel.
        touch(icon, MotionEvent.ACTION_DOWN, 5, 5);
        touch(icon, MotionEvent.ACTION_UP, 5, 5);
        frames(600);
        assertTrue(view("Pause") != null);

        View handle = view("Hunt Analyzer");
        // A tap on the handle must already store an x position, or the read returns the -1
        // default.
        touch(handle, MotionEvent.ACTION_DOWN, 10, 10);
        touch(handle, MotionEvent.ACTION_UP, 10, 10);
        float before = RuntimeEnvironment.getApplication().getSharedPreferences("hunt_analyzer", Context.MODE_PRIVATE).getFloat("x", -1f);
        assertNotEquals(-1f, before, 0.001f);
        touch(handle, MotionEvent.ACTION_DOWN, 10, 10);
        // Moving 200 units left between down and up drags the panel, so the stored x must change.
        touch(handle, MotionEvent.ACTION_MOVE, -200, 10);
        touch(handle, MotionEvent.ACTION_UP, -200, 10);
        float after = RuntimeEnvironment.getApplication().getSharedPreferences("hunt_analyzer", Context.MODE_PRIVATE).getFloat("x", -1f);
        assertNotEquals(before, after, 0.001f);

        // The multiplication-sign button closes the overlay, and no gained row is left on screen.
        view("\u00d7").performClick();
        frames(600);
        assertFalse(device.screen().contains("XP gained"));
    }
}
