/*
 * Bridges Android window insets to an InsetsListener. attachInsets() installs a callback on the
 * activity's content view. Each insets pass reports the bottom, left and right insets plus the
 * current orientation, or all zeros when the system bars are hidden. The listener field is read on
 * every callback, so setListener may come before or after attachInsets. close() removes the
 * callback.
 */
package app.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

// Wrapper na borda Android: recebe o InsetsListener, observa as mudancas de
// WindowInsets e converte em onInsetsChanged(inferior, esquerda, direita, orientacao).
public class InsetsHandler implements InsetsHost {

    public final Activity activity;
    public View contentView;
    public InsetsListener listener;

    /**
     * These are static, so all instances share them. Each holds the last bottom inset seen in that
     * orientation and stays 0 until one arrives.
     */
    public static int portraitInset = 0;
    public static int landscapeInset = 0;

    public InsetsHandler(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void setListener(InsetsListener listener) {
        this.listener = listener;
    }

    @Override
    public void attachInsets() {
        contentView = activity.findViewById(android.R.id.content);
        ViewCompat.setOnApplyWindowInsetsListener(contentView, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
                // With no listener the insets pass through unchanged and the stored values are not
                // updated.
                if (listener == null) return insets;
                int orientation = activity.getResources().getConfiguration().orientation;
                if (insets.isVisible(WindowInsetsCompat.Type.systemBars())) {
                    Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        portraitInset = systemBars.bottom;
                    } else {
                        landscapeInset = systemBars.bottom;
                    }
                    int leftInset = insets.getInsets(-1).left;
                    int rightInset = insets.getInsets(-1).right;
                    listener.onInsetsChanged(systemBars.bottom, leftInset, rightInset, orientation);
                } else {
                    listener.onInsetsChanged(0, 0, 0, orientation);
                }
                return insets;
            }
        });
    }

    @Override
    public int getPortraitInset() { return portraitInset; }

    @Override
    public int getLandscapeInset() { return landscapeInset; }

    @Override
    public void close() {
        // Must follow attachInsets, which sets contentView.
        ViewCompat.setOnApplyWindowInsetsListener(contentView, null);
    }
}
