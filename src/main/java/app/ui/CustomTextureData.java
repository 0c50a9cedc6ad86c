package app.ui;

/**
 * Custom texture data with no Pixmap. prepare works once; a second call throws.
 */
public class CustomTextureData implements TextureSource {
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
    public TextureSource.SourceType getType() {
        return TextureSource.SourceType.Custom;
    }

    @Override
    public void prepare() {
        if (prepared) throw new AssetException("Already prepared");
        prepared = true;
    }

    /**
     * Always reports RGBA8888, whatever format and internalFormat hold.
     */
    @Override
    public Pixmap.Format getFormat() {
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
    public boolean hasPixmap() {
        // Throws instead of returning false, so callers must not ask this type for a Pixmap.
        throw new AssetException("This TextureData implementation does not return a Pixmap");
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
    public void consume(int target) {
        // Passes the stored level, formats and size, with 0 and null for the remaining arguments.
        // No pixel data is supplied from here.
        SharedState.fonts.l(target, level, internalFormat, width, height, 0, format, type, null);
    }

    @Override
    public Pixmap consumePixmap() {
        throw new AssetException("This TextureData implementation does not return a Pixmap");
    }
}
