/*
 * Keeps texture references in one static, shared list that grows with each registration; nothing
 * in this class removes or disposes of them.
 */
package app.ui;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.utils.Array;

/**
 * The preview textures the outfit shop renders (its own preview and one per grid cell), kept
 * together as the shop hands them over.
 */
public class ShopTextures {
    public static final Array<Texture> textures = new Array<>();

    public static void registerTexture(Texture texture) {
        textures.add(texture);
    }
}
