/*
 * A single callback, so an InsetsHost's listener can be a lambda.
 */
package app.ui;

/**
 * Receives the bottom, left and right insets and the orientation from an InsetsHost.
 */
public interface InsetsListener {
    void onInsetsChanged(int bottom, int left, int right, int orientation);
}
