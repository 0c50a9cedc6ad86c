/*
 * Contract for a window-inset source: takes a listener, attaches, reports the portrait and
 * landscape insets, and closes.
 */
package app.ui;

/**
 * Window-inset source that InsetsHandler implements.
 */
public interface InsetsHost {
    void setListener(InsetsListener listener);

    void attachInsets();

    int getPortraitInset();

    int getLandscapeInset();

    void close();
}
