/*
 * GLTexture base for 2D array textures that keeps the TextureArrayData it last uploaded, so a
 * managed array can be uploaded again. uploadData binds the texture, allocates the full width ×
 * height × depth storage with no pixels, lets the data fill it, applies the current filter and
 * wrap, and unbinds. A static map groups instances by Application, and reloadAll calls reload on
 * each one listed for that application.
 */
package app.ui;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GLTexture;
import com.badlogic.gdx.graphics.TextureArrayData;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.GdxRuntimeException;

import java.util.HashMap;
import java.util.Map;

public abstract class ManagedTextureArray extends GLTexture {
    /**
     * Instances listed per Application for reloadAll; unregister drops a whole application's list
     * at once.
     */
    public static final Map<Application, Array<ManagedTextureArray>> managedArrays = new HashMap<>();

    static public void reloadAll(Application platform) {
        Array<ManagedTextureArray> arrays = managedArrays.get(platform);

        if (arrays != null) {
            for (int i = 0; i < arrays.size; i++) {
                arrays.get(i).reload();
            }
        }
    }

    static public void unregister(Application phase) {
        managedArrays.remove(phase);
    }

    /** The data last uploaded, which reload uploads again. */
    private TextureArrayData data;

    /**
     * Precondition: uploadData must have run first, since data is null until then.
     */
    public boolean isManaged () {
        return data.isManaged();
    }

    public final void uploadData(TextureArrayData data) {
        this.data = data;
        bind();
        // 35866 = GL_TEXTURE_2D_ARRAY
        Gdx.gl30.glTexImage3D(35866, 0, data.getInternalFormat(), data.getWidth(), data.getHeight(), data.getDepth(), 0,
                data.getInternalFormat(), data.getGLType(), null);

        if (!data.isPrepared()) {
            data.prepare();
        }

        data.consumeTextureArrayData();

        setFilter(minFilter, magFilter);
        setWrap(uWrap, vWrap);
        Gdx.gl.glBindTexture(glTarget, 0);
    }

    public void reload() {
        if (!isManaged())
            throw new GdxRuntimeException("Tried to reload an unmanaged TextureArray");
        // A fresh handle is generated rather than reusing the old one, and the stored data is
        // uploaded into it.
        glHandle = Gdx.gl.glGenTexture();
        uploadData(data);
    }

    protected ManagedTextureArray() {
        super(35866);
    }
}
