// Stand-in for androidx.core.view.WindowInsetsCompat (androidx.core), which the build does not take from its AAR.
// Only the members that app.ui.InsetsHandler uses.
package androidx.core.view;

import androidx.core.graphics.Insets;

/**
 * Mask 0, never visible and zero insets, unlike androidx.
 */
public class WindowInsetsCompat {
    public static final class Type {
        public static int systemBars() {
            return 0;
        }
    }

    public boolean isVisible(int typeMask) {
        return false;
    }

    public Insets getInsets(int typeMask) {
        return new Insets(0, 0, 0, 0);
    }
}
