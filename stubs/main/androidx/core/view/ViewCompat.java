// Stand-in for androidx.core.view.ViewCompat (androidx.core), which the build does not take from its AAR.
// Only the members that app.ui.InsetsHandler and app.ui.UnhandledKeyListener use.
package androidx.core.view;

import android.view.KeyEvent;
import android.view.View;

/**
 * The listener is dropped and never called, unlike in androidx.
 */
public class ViewCompat {
    public interface OnUnhandledKeyEventListenerCompat {
        boolean onUnhandledKeyEvent(View v, KeyEvent event);
    }

    public static void setOnApplyWindowInsetsListener(View v, OnApplyWindowInsetsListener listener) {
    }
}
