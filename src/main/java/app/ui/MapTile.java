/*
 * Holds a tile-id list by reference; getTileIds returns that same IntArray, so edits made through
 * it show here.
 */
package app.ui;

import com.badlogic.gdx.utils.IntArray;

/**
 * One map position and floor: the tile ids there, bottom first, as the map pack lists them.
 */
public class MapTile {
    public final IntArray tileIds;

    public MapTile(IntArray tileIds) {
        this.tileIds = tileIds;
    }

    public IntArray getTileIds() {
        return tileIds;
    }
}
