/*
 * A mutable tile coordinate. set returns this, so one instance can be reused and updated in a
 * chained call instead of allocating a new position.
 */
package app.ui;

/**
 * A tile position on the map: column, row and floor.
 */
public class TilePos {
    public int x;
    public int y;
    public int z;

    public TilePos(int x, int y, int z) {
        set(x, y, z);
    }

    public TilePos set(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }
}
