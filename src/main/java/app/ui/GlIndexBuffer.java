/*
 * Manages an OpenGL element array buffer of 16-bit indices, kept in a direct native byte buffer
 * that is also viewed as shorts. Writes go to the short view and mark the data dirty. The GPU gets
 * the data either at once in setIndices, when the buffer is marked bound, or in the method named
 * unbind, which binds the handle and uploads if dirty. The method named bind releases the binding
 * and clears the bound flag, so later writes wait for the next upload. invalidate takes a fresh
 * handle and forces a re-upload; dispose deletes the handle and frees the native memory.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.BufferUtils;
import com.badlogic.gdx.utils.GdxRuntimeException;

import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

public class GlIndexBuffer implements IndexedMesh {
   /**
    * Standard OpenGL enum values for the element array target and the static and dynamic usage
    * hints.
    */
   private static final int GL_ELEMENT_ARRAY_BUFFER = 34963;
   private static final int GL_STATIC_DRAW = 35044;
   private static final int GL_DYNAMIC_DRAW = 35048;

   public final ShortBuffer shortBuffer;
   public final ByteBuffer byteBuffer;
   public final boolean ownsBuffer;
   public final boolean hasBacking = true;
   public final int usage;
   public int handle;
   public boolean bound = false;
   public boolean dirty = true;
   public final boolean empty;

   public GlIndexBuffer(boolean isStatic, int maxIndices) {
      this.empty = maxIndices == 0;
      // A zero-index request still allocates 2 bytes so the buffers exist; the empty flag then
      // makes both count getters report 0.
      this.byteBuffer = BufferUtils.newUnsafeByteBuffer((this.empty ? 1 : maxIndices) * 2);
      this.usage = isStatic ? GL_STATIC_DRAW : GL_DYNAMIC_DRAW;
      this.shortBuffer = this.byteBuffer.asShortBuffer();
      this.ownsBuffer = true;
      // Flipping fresh buffers sets their limits to 0, so the buffer starts with no indices.
      this.shortBuffer.flip();
      this.byteBuffer.flip();
      this.handle = Gdx.gl20.glGenBuffer();
   }

   @Override
   public ShortBuffer getIndicesBuffer(boolean forWriting) {
      // Asking for write access marks the data dirty so the next upload sends it; read access
      // leaves the flag as it is.
      this.dirty |= forWriting;
      return this.shortBuffer;
   }

   @Override
   public int getNumIndices() {
      return this.empty ? 0 : this.shortBuffer.limit();
   }

   @Override
   public int getMaxIndices() {
      return this.empty ? 0 : this.shortBuffer.capacity();
   }

   @Override
   public void dispose() {
      Gdx.gl20.glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, 0);
      Gdx.gl20.glDeleteBuffer(this.handle);
      this.handle = 0;
      if (this.ownsBuffer) {
         BufferUtils.disposeUnsafeByteBuffer(this.byteBuffer);
      }

   }

   @Override
   public void setIndices(short[] indices, int offset, int count) {
      this.dirty = true;
      this.shortBuffer.clear();
      this.shortBuffer.put(indices, offset, count);
      this.shortBuffer.flip();
      this.byteBuffer.position(0);
      // The byte limit is twice the index count, for example 6 indices give 12 bytes to upload.
      this.byteBuffer.limit(count << 1);
      if (this.bound) {
         Gdx.gl20.glBufferData(GL_ELEMENT_ARRAY_BUFFER, this.byteBuffer.limit(), this.byteBuffer, this.usage);
         this.dirty = false;
      }

   }

   // Releases the element array binding.
   @Override
   public void bind() {
      Gdx.gl20.glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, 0);
      this.bound = false;
   }

   @Override
   public void invalidate() {
      this.handle = Gdx.gl20.glGenBuffer();
      this.dirty = true;
   }

   // Binds the buffer and uploads pending index data.
   @Override
   public void unbind() {
      // The handle is 0 after dispose, so binding a disposed buffer fails here.
      if (this.handle == 0) throw new GdxRuntimeException("No buffer allocated!");
      Gdx.gl20.glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, this.handle);
      if (this.dirty) {
         // The byte limit is resynced from the short view because callers may have changed it
         // through getIndicesBuffer.
         this.byteBuffer.limit(this.shortBuffer.limit() * 2);
         Gdx.gl20.glBufferData(GL_ELEMENT_ARRAY_BUFFER, this.byteBuffer.limit(), this.byteBuffer, this.usage);
         this.dirty = false;
      }

      this.bound = true;
   }
}
