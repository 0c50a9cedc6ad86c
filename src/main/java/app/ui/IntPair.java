/*
 * Adds only a constructor taking int coordinates to Point.
 */
package app.ui;

/**
 * A point built from whole pixel offsets (outfit part positions, light frame offsets).
 */
public class IntPair extends Point {

    public IntPair(int x, int y) {
        super(x, y);
    }
}
