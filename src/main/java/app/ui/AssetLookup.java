/*
 * Resolves an asset name to a libGDX file handle for callers that load files.
 */
package app.ui;

import com.badlogic.gdx.files.FileHandle;

public interface AssetLookup {
    FileHandle find(String name);
}
