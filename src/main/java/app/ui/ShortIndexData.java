/*
 * Holds a named array of short indices alongside a separate int count.
 */
package app.ui;

public class ShortIndexData {
    public String name;
    public short[] indices;
    public int count;
}
