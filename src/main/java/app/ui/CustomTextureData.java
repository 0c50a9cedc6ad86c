/*
 * Texture data that allocates GPU storage of a given size and format without uploading any pixels:
 * consumeCustomData calls glTexImage2D with a null buffer, which leaves the contents undefined. It
 * is unmanaged, so nothing reloads it after a context loss. It can be prepared only once, and both
 * Pixmap methods throw because there is no pixel data.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.TextureData;
import com.badlogic.gdx.utils.GdxRuntimeException;

public class CustomTextureData implements TextureData {
    public boolean prepared = false;
    public int width;
    public int height;
    public int level;
    public int internalFormat;
    public int format;
    public int type;

    public CustomTextureData(int width, int height, int level, int internalFormat, int format, int type) {
        this.width = width;
        this.height = height;
        this.level = level;
        this.internalFormat = internalFormat;
        this.format = format;
        this.type = type;
    }

    @Override
    public TextureData.TextureDataType getType() {
        return TextureData.TextureDataType.Custom;
    }

    @Override
    public void prepare() {
        // A second prepare throws, so each instance backs exactly one upload.
        if (prepared) throw new GdxRuntimeException("Already prepared");
        prepared = true;
    }

    @Override
    public Pixmap.Format getFormat() {
        // Reports RGBA8888 whatever the internalFormat, format and type fields passed to GL are.
        return Pixmap.Format.RGBA8888;
    }

    @Override
    public boolean isPrepared() {
        return prepared;
    }

    @Override
    public boolean isManaged() {
        return false;
    }

    @Override
    public boolean disposePixmap() {
        throw new GdxRuntimeException("This TextureData implementation does not return a Pixmap");
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public boolean useMipMaps() {
        return false;
    }

    @Override
    public void consumeCustomData(int target) {
        // The border is 0 and the pixel pointer is null, and level selects the mipmap level being
        // allocated.
        Gdx.gl.glTexImage2D(target, level, internalFormat, width, height, 0, format, type, null);
    }

    @Override
    public Pixmap consumePixmap() {
        throw new GdxRuntimeException("This TextureData implementation does not return a Pixmap");
    }
}
