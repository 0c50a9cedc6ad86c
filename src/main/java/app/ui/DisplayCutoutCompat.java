/*
 * Wraps an Android DisplayCutout and reads its safe insets, with each getter returning 0 below API
 * 28. DisplayCutout methods are reached only through the nested Api28 class. wrap turns a null
 * cutout into a null wrapper, and equality and hashing follow the wrapped cutout.
 */
package app.ui;

import android.graphics.Rect;
import android.os.Build;
import android.view.DisplayCutout;

import java.util.List;

public final class DisplayCutoutCompat {
    public final DisplayCutout displayCutout;

    public DisplayCutoutCompat(DisplayCutout displayCutout) {
        this.displayCutout = displayCutout;
    }

    public static DisplayCutoutCompat wrap(DisplayCutout cutout) {
        return cutout == null ? null : new DisplayCutoutCompat(cutout);
    }

    public int getSafeInsetBottom() {
        // For example, on API 27 the SDK check fails and 0 comes back without touching the cutout;
        // on API 28 and later the cutout's bottom inset is returned.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ? Api28.getSafeInsetBottom(displayCutout) : 0;
    }

    public int getSafeInsetLeft() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ? Api28.getSafeInsetLeft(displayCutout) : 0;
    }

    public int getSafeInsetRight() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ? Api28.getSafeInsetRight(displayCutout) : 0;
    }

    public int getSafeInsetTop() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ? Api28.getSafeInsetTop(displayCutout) : 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DisplayCutoutCompat that = (DisplayCutoutCompat) o;
        return Hashes.equal(displayCutout, that.displayCutout);
    }

    @Override
    public int hashCode() {
        // A null cutout hashes to 0.
        return displayCutout == null ? 0 : displayCutout.hashCode();
    }

    @Override
    public String toString() {
        return "DisplayCutoutCompat{" + displayCutout + "}";
    }

    /**
     * Static forwarders to DisplayCutout calls that exist from API 28; callers check the SDK level
     * before reaching them, as the getters above do.
     */
    public static class Api28 {

        public static List<Rect> getBoundingRects(DisplayCutout displayCutout) {
            return displayCutout.getBoundingRects();
        }

        /**
         * Builds a cutout from safe insets and bounding rectangles through the API 28 constructor.
         */
        public static DisplayCutout create(Rect safeInsets, List<Rect> boundingRects) {
            return new DisplayCutout(safeInsets, boundingRects);
        }

        public static int getSafeInsetBottom(DisplayCutout displayCutout) {
            return displayCutout.getSafeInsetBottom();
        }

        public static int getSafeInsetLeft(DisplayCutout displayCutout) {
            return displayCutout.getSafeInsetLeft();
        }

        public static int getSafeInsetRight(DisplayCutout displayCutout) {
            return displayCutout.getSafeInsetRight();
        }

        public static int getSafeInsetTop(DisplayCutout displayCutout) {
            return displayCutout.getSafeInsetTop();
        }
    }
}
