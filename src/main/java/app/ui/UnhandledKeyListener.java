/*
 * Platform unhandled-key listener whose constructor discards the compat callback it receives;
 * onUnhandledKeyEvent never returns a value.
 */
package app.ui;

import android.view.KeyEvent;
import android.view.View;

import androidx.core.view.ViewCompat;

public final class UnhandledKeyListener implements View.OnUnhandledKeyEventListener {
    public UnhandledKeyListener(ViewCompat.OnUnhandledKeyEventListenerCompat callback) {}

    @Override
    public final boolean onUnhandledKeyEvent(View view, KeyEvent event) {
        // Always throws a NullPointerException.
        throw null;
    }
}
