package app.ui;

import android.view.KeyEvent;
import android.view.View;

public final class UnhandledKeyListener implements View.OnUnhandledKeyEventListener {
    /**
     * The callback argument is neither stored nor used.
     */
    public UnhandledKeyListener(KeyEventSupport.UnhandledKeyCallback callback) {}

    @Override
    public final boolean onUnhandledKeyEvent(View view, KeyEvent event) {
        // Always throws a NullPointerException.
        throw null;
    }
}
