// Stand-in for androidx.core.view.OnApplyWindowInsetsListener (androidx.core), which the build does not take from its AAR.
package androidx.core.view;

import android.view.View;

public interface OnApplyWindowInsetsListener {
    WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets);
}
