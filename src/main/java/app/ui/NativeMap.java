/*
 * Reads the whole map pack once, in the constructor, into a hash map from packed position keys to
 * tile-id lists. Lookups pack the position the same way, and a position read twice keeps its last
 * list.
 */
package app.ui;

import com.badlogic.gdx.utils.IntArray;

import java.util.HashMap;
import java.util.Map;

/**
 * The map pack (pack6/game_data.dat): the tile ids at each position and floor. All numbers are
 * little-endian 32-bit ints: a tile count, then per tile x, y, z, the id count n and n tile ids.
 */
public class NativeMap {
    public final Map<Long, IntArray> tiles = new HashMap<>();

    public NativeMap(byte[] data) {
        BinaryReader reader = new BinaryReader(data, 0);
        int count = reader.readInt();
        for (int i = 0; i < count; i++) {
            int x = reader.readInt();
            int y = reader.readInt();
            int z = reader.readInt();
            int n = reader.readInt();
            IntArray ids = new IntArray(n);
            for (int j = 0; j < n; j++) {
                ids.add(reader.readInt());
            }
            tiles.put(key(x, y, z), ids);
        }
    }

    public static long key(int x, int y, int z) {
        // Only the low 24 bits of x and y and the low 16 of z are kept, so negative values wrap,
        // e.g. x = -1 becomes 0xFFFFFF; key(1, 2, 7) is 7 << 48 | 2 << 24 | 1.
        return ((long) (z & 0xFFFF) << 48) | ((long) (y & 0xFFFFFF) << 24) | (x & 0xFFFFFF);
    }

    /**
     * The tile ids at a position and floor, bottom first; null where the map has no tile.
     */
    public IntArray getTileIds(int x, int y, int z) {
        return tiles.get(key(x, y, z));
    }

    public void dispose() {
        tiles.clear();
    }
}
