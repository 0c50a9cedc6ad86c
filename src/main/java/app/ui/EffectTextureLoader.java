/*
 * Builds an OpenGL frame buffer whose color attachment is a Texture, with optional depth and
 * stencil render buffers. The constructors pass a configured FrameBufferBuilder to GLFrameBuffer,
 * which builds the buffer and calls back createTexture, attachFrameBufferColorTexture and
 * disposeColorTexture for the color texture. createTexture reads each attachment spec's GL format
 * values by reflection and wraps them in a CustomTextureData.
 */
package app.ui;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.GLFrameBuffer;
import com.badlogic.gdx.graphics.glutils.GLFrameBuffer.FrameBufferBuilder;
import com.badlogic.gdx.utils.GdxRuntimeException;

import java.lang.reflect.Field;

public class EffectTextureLoader extends GLFrameBuffer<Texture> {
    /**
     * Same as the five-argument form with no stencil buffer.
     */
    public EffectTextureLoader(Pixmap.Format format, int width, int height, boolean hasDepth) {
        this(format, width, height, hasDepth, false);
    }

    // GLFrameBuffer's no-argument constructor is package-private in LibGDX 1.11.0, so the builder is made first and
    // handed to super, which keeps it and builds.
    public EffectTextureLoader(Pixmap.Format format, int width, int height, boolean hasDepth, boolean hasStencil) {
        super(config(format, width, height, hasDepth, hasStencil));
    }

    /**
     * The color texture attachment is always added first; depth and stencil render buffers only
     * when requested.
     */
    static FrameBufferBuilder config(Pixmap.Format format, int width, int height, boolean hasDepth, boolean hasStencil) {
        FrameBufferBuilder builder = new FrameBufferBuilder(width, height);
        builder.addBasicColorTextureAttachment(format);
        if (hasDepth) {
            builder.addBasicDepthRenderBuffer();
        }
        if (hasStencil) {
            builder.addBasicStencilRenderBuffer();
        }
        return builder;
    }

    @Override
    public Texture createTexture(FrameBufferTextureAttachmentSpec params) {
        // Width and height come from this buffer, and the internal format, format and type come
        // from the spec; the casts assume those fields hold int values.
        CustomTextureData data = new CustomTextureData(
                getWidth(),
                getHeight(),
                0,
                (int) field(params, "internalFormat"),
                (int) field(params, "format"),
                (int) field(params, "type")
        );
        Texture texture = new Texture(data);

        // Linear filtering is skipped only when isDepth is set and the platform is WebGL.
        if (!(boolean) field(params, "isDepth") || Gdx.app.getType() != Application.ApplicationType.WebGL) {
            texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        }
        texture.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
        return texture;
    }

    @Override
    public void attachFrameBufferColorTexture(Texture texture) {
        // Attaches the texture at mip level 0 to color attachment 0 of the bound frame buffer.
        Gdx.gl20.glFramebufferTexture2D(
                GL20.GL_FRAMEBUFFER,
                GL20.GL_COLOR_ATTACHMENT0,
                GL20.GL_TEXTURE_2D,
                texture.getTextureObjectHandle(), 0
        );
    }

    @Override
    public void disposeColorTexture(Texture texture) {
        // The color texture belongs to this buffer and is disposed with it.
        texture.dispose();
    }

    // FrameBufferTextureAttachmentSpec keeps its fields package-private in LibGDX 1.11.0.
    static Object field(FrameBufferTextureAttachmentSpec spec, String name) {
        // The field is looked up anew on every call; a missing or inaccessible field is rethrown
        // as GdxRuntimeException.
        try {
            Field field = FrameBufferTextureAttachmentSpec.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(spec);
        } catch (ReflectiveOperationException e) {
            throw new GdxRuntimeException(e);
        }
    }
}
