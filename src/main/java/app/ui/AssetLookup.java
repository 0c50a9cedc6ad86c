package app.ui;

/**
 * Resolves an asset name to a file handle.
 */
public interface AssetLookup {
    FileHandle find(String name);
}
