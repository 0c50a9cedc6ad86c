package app.ui;

/**
 * Builds textures meant to be attached as framebuffer colour targets.
 */
public class EffectTextureLoader extends k6<Texture> {
    public EffectTextureLoader(app.ui.Format format, int minFilter, int magFilter, boolean mipMaps) {
        this(format, minFilter, magFilter, mipMaps, false);
    }

    public EffectTextureLoader(app.ui.Format format, int minFilter, int magFilter, boolean mipMaps, boolean filter) {
        k6.d<EffectTextureLoader> builder = new k6.LoaderConfigBuilder(minFilter, magFilter);
        builder.a(format);
        if (mipMaps) {
            builder.b();
        }
        if (filter) {
            builder.c();
        }
        this.config = builder;
        k();
    }

    @Override
    public Texture n(k6.LoadParams params) {
        CustomTextureData data = new CustomTextureData(
                config.width,
                config.height,
                0,
                params.a,
                params.b,
                params.c
        );
        Texture texture = new Texture(data);

        // Linear filtering is skipped only when params.e is set and the platform is WebGL.
        if (!params.e || SharedState.platform.a() != i1.PlatformKind.WebGL) {
            texture.q(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        }
        texture.r(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
        return texture;
    }

    @Override
    public void h(Texture texture) {
        // The texture is attached at mip level 0.
        SharedState.textures.u(
                36160, // GL_FRAMEBUFFER
                36064, // GL_COLOR_ATTACHMENT0
                3553,  // GL_TEXTURE_2D
                texture.m(), 0
        );
    }

    @Override
    public void o(Texture texture) {
        texture.dispose();
    }
}
