/*
 * Wraps glScissor and glViewport so that callers can pass logical window coordinates. When
 * coordinateMode is Logical and the back buffer size differs from the window size, each value is
 * first scaled to back-buffer pixels. In any other mode, or when the sizes match, the values reach
 * GL unchanged.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.glutils.HdpiMode;

public class ViewportUtils {

    /**
     * Mutable global; any mode other than Logical makes both methods pass coordinates through
     * untouched.
     */
    public static HdpiMode coordinateMode = HdpiMode.Logical;

    // In logical mode, coordinates are scaled when the two reported sizes differ
    public static void setScissor(int x, int y, int width, int height) {
        if (coordinateMode == HdpiMode.Logical
                && (Gdx.graphics.getWidth() != Gdx.graphics.getBackBufferWidth() || Gdx.graphics.getHeight() != Gdx.graphics.getBackBufferHeight())) {
            Gdx.gl.glScissor(scaleX(x), scaleY(y), scaleX(width), scaleY(height));
        } else {
            Gdx.gl.glScissor(x, y, width, height);
        }
    }

    public static void setViewport(int x, int y, int width, int height) {
        if (coordinateMode == HdpiMode.Logical
                && (Gdx.graphics.getWidth() != Gdx.graphics.getBackBufferWidth() || Gdx.graphics.getHeight() != Gdx.graphics.getBackBufferHeight())) {
            Gdx.gl.glViewport(scaleX(x), scaleY(y), scaleX(width), scaleY(height));
        } else {
            Gdx.gl.glViewport(x, y, width, height);
        }
    }

    public static int scaleX(int x) {
        // Scales by getBackBufferWidth()/getWidth() and truncates: 800 and 1600 give 200 for x=100.
        return (int) (((float) (x * Gdx.graphics.getBackBufferWidth())) / (float) Gdx.graphics.getWidth());
    }

    public static int scaleY(int y) {
        // The same truncating ratio applied to height: a window height of 600 with a back buffer
        // of 1200 turns y=75 into 150.
        return (int) (((float) (y * Gdx.graphics.getBackBufferHeight())) / ((float) Gdx.graphics.getHeight()));
    }
}
