/*
 * Immutable holder for a TextureData, an index, a byte array and an alpha flag; the array is kept
 * by reference.
 */
package app.ui;

import com.badlogic.gdx.graphics.TextureData;

public class EncodedChunk {
    public final TextureData texture;
    public final int index;
    public final byte[] bytes;
    public final boolean hasAlpha;

    public EncodedChunk(TextureData texture, int index, byte[] bytes, boolean hasAlpha) {
        this.texture = texture;
        this.index = index;
        this.bytes = bytes;
        this.hasAlpha = hasAlpha;
    }
}
