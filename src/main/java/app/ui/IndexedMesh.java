/*
 * Contract for a disposable short index buffer: fill it from an array slice, bind or unbind it,
 * and reach its ShortBuffer.
 */
package app.ui;

import com.badlogic.gdx.utils.Disposable;

import java.nio.ShortBuffer;

public interface IndexedMesh extends Disposable {

    void setIndices (short[] indices, int offset, int count);

    int getNumIndices ();

    int getMaxIndices ();

    void bind ();

    void unbind ();

    void invalidate ();

    @Override
    void dispose();

    ShortBuffer getIndicesBuffer (boolean forWriting);
}
