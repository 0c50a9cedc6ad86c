package app.ui;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.graphics.glutils.VertexData;
import com.badlogic.gdx.utils.BufferUtils;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * Interleaved vertex data held in a native buffer in client memory and passed to the shader as vertex attribute
 * pointers when bound.
 */
public abstract class VertexArray implements VertexData
{
   public final VertexAttributes attributes;

   public boolean dirty = false;

   public final ByteBuffer byteBuffer;

   public final FloatBuffer floatBuffer;

   /**
    * Constructs a new interleaved VertexArray
    *
    * @param numVertices    the maximum number of vertices
    * @param attributes     the {@link VertexAttributes}
    */
   public VertexArray(int numVertices, VertexAttributes attributes)
   {
      this.attributes = attributes;
      byteBuffer = BufferUtils.newUnsafeByteBuffer(this.attributes.vertexSize * numVertices);
      floatBuffer = byteBuffer.asFloatBuffer();
      // A fresh buffer has position 0, so flip sets both limits to 0: the array holds no vertices
      // until setVertices is called.
      floatBuffer.flip();
      byteBuffer.flip();
   }

   /**
    * count is a number of floats; it becomes the float view's limit, which bind and getNumVertices
    * read.
    */
   @Override
   public void setVertices (float[] vertices, int offset, int count)
   {
      BufferUtils.copy(vertices, byteBuffer, count, offset);
      floatBuffer.position(0);
      floatBuffer.limit(count);
   }

   /**
    * Binds this VertexArray for rendering with the given program.
    *
    * @param shader         the shader
    * @param locations      array containing the attribute locations for each named attribute.
    *                       This can be used when using the same VertexArray with multiple
    *                       different shaders.
    */
   @Override
   public void bind(ShaderProgram shader, int[] locations)
   {
      int numAttributes = attributes.size();
      // The byte view shares memory with the float view, so its limit is the float limit times 4:
      // 60 floats allow 240 bytes.
      byteBuffer.limit(floatBuffer.limit() * 4);
      // When given, locations must hold one entry per attribute in the same order; a negative
      // entry skips that attribute.
      if (locations == null)
      {
         for (int i = 0; i < numAttributes; i++)
         {
            VertexAttribute attribute = attributes.get(i);
            int location = shader.getAttributeLocation(attribute.alias);
            if (location < 0) continue;
            shader.enableVertexAttribute(location);

            if (attribute.type == GL20.GL_FLOAT)
            {
               // The float view counts in 4-byte floats, so this value is divided by 4: 8 becomes
               // 2.
               floatBuffer.position(attribute.offset / 4);
               shader.setVertexAttribute(location, attribute.numComponents, attribute.type, attribute.normalized,
                                             attributes.vertexSize, floatBuffer);
            }
            else
            {
               byteBuffer.position(attribute.offset);
               shader.setVertexAttribute(location, attribute.numComponents, attribute.type, attribute.normalized,
                                             attributes.vertexSize, byteBuffer);
            }
         }
      }
      else
      {
         for (int i = 0; i < numAttributes; i++)
         {
            VertexAttribute attribute = attributes.get(i);
            int location = locations[i];
            if (location < 0)
               continue;
            shader.enableVertexAttribute(location);

            if (attribute.type == GL20.GL_FLOAT)
            {
               floatBuffer.position(attribute.offset / 4);
               shader.setVertexAttribute(location, attribute.numComponents, attribute.type, attribute.normalized,
                                             attributes.vertexSize, floatBuffer);
            }
            else
            {
               byteBuffer.position(attribute.offset);
               shader.setVertexAttribute(location, attribute.numComponents, attribute.type, attribute.normalized,
                                             attributes.vertexSize, byteBuffer);
            }
         }
      }

      dirty = true;
   }

   @Override
   public void invalidate()
   {
      // method intentionally empty
   }

   /**
    * Unbinds this VertexArray.
    *
    * @param shader
    *           the shader
    * @param locations
    *           array containing the attribute locations for each named attribute. This can be used when using the same
    *           VertexArray with multiple different shaders.
    */
   @Override
   public void unbind(ShaderProgram shader, int[] locations)
   {
      int numAttributes = attributes.size();
      if (locations == null)
      {
         for (int i = 0; i < numAttributes; i++)
            shader.disableVertexAttribute(attributes.get(i).alias);
      }
      else
      {
         for (int i = 0; i < numAttributes; i++)
         {
            int location = locations[i];
            if (location < 0) continue;
            shader.disableVertexAttribute(location);
         }
      }

      dirty = false;
   }

   @Override
   public void dispose()
   {
      BufferUtils.disposeUnsafeByteBuffer(byteBuffer);
   }

   /**
    * The same float view is returned whether or not forWriting is set; writes go straight into the
    * memory bind passes.
    */
   public FloatBuffer getBuffer(boolean forWriting)
   {
      return floatBuffer;
   }

   @Override
   public VertexAttributes getAttributes()
   {
      return attributes;
   }

   /**
    * Converts the float limit back to bytes before dividing: 60 floats are 240 bytes, which
    * divided by 20 gives 12.
    */
   @Override
   public int getNumVertices()
   {
      return floatBuffer.limit() * 4 / attributes.vertexSize;
   }
}
