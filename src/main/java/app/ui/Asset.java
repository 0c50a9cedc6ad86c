package app.ui;

/**
 * Marker type that Resource extends.
 */
public interface Asset {
}
