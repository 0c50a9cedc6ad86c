/*
 * An unchecked GdxRuntimeException that carries only a message, so loaders can throw it without
 * declaring it.
 */
package app.ui;

import com.badlogic.gdx.utils.GdxRuntimeException;

/**
 * Thrown when a texture named by a pack XML cannot be found; the loader then skips that file.
 */
public class MissingTextureException extends GdxRuntimeException {

    public MissingTextureException(String message) {
        super(message);
    }
}
