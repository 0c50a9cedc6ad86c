package app.ui;

import com.badlogic.gdx.math.MathUtils;

import java.io.Serializable;

/**
 * Represents a 2D affine transform.
 *
 * <pre>
 *
 * | scaleX shearY translateX |
 * | shearX scaleY translateY |
 * | 0      0      1          |
 *
 * </pre>
 *
 * Transforming a point p by this transform is done by
 *
 * <pre>
 * x' = scaleX * x + shearY * y + translateX
 * y' = shearX * x + scaleY * y + translateY
 * </pre>
 */
@SuppressWarnings("WeakerAccess")
public final class Affine2 implements Serializable
{
   /**
    * The first two rows of the 3x3 matrix; the third row is always 0 0 1.
    */
   public float scaleX = 1f,
     shearY = 0f,
     translateX = 0f,
     shearX = 0f,
     scaleY = 1f,
     translateY = 0f;

   public Affine2()
   {
   }

   /**
    * Premultiplies this transform by the given transform (this = transform * this).
    */
   public Affine2 multiply(Affine2 transform)
   {
      // Temporaries hold the new values because each one reads fields that are overwritten below.
      float tmp0 = transform.scaleX * scaleX + transform.shearY * shearX;
      float tmp1 = transform.scaleX * shearY + transform.shearY * scaleY;
      float tmp2 = transform.scaleX * translateX + transform.shearY * translateY
                                                   + transform.translateX;
      float tmp3 = transform.shearX * scaleX + transform.scaleY * shearX;
      float tmp4 = transform.shearX * shearY + transform.scaleY * scaleY;
      float tmp5 = transform.shearX * translateX + transform.scaleY * translateY
                                                   + transform.translateY;
      scaleX = tmp0;
      shearY = tmp1;
      translateX = tmp2;
      shearX = tmp3;
      scaleY = tmp4;
      translateY = tmp5;
      return this;
   }

   /**
    * Sets this transform to a concatenation of the given translation, rotation, scaling, in that order.
    */
   public Affine2 setTransform(float x, float y, float rotation, float scaleX, float scaleY)
   {
      translateX = x;
      translateY = y;
      // A zero rotation skips sin and cos and leaves the shear terms exactly 0.
      if (rotation == 0)
      {
         this.scaleX = scaleX;
         shearY = 0;
         shearX = 0;
         this.scaleY = scaleY;
      }
      else
      {
         float sin = MathUtils.sin(rotation);
         float cos = MathUtils.cos(rotation);
         this.scaleX = cos * scaleX;
         shearY = -sin * scaleY;
         shearX = sin * scaleX;
         this.scaleY = cos * scaleY;
      }
      return this;
   }

   /**
    * Translates this transform.
    */
   public Affine2 translate(float x, float y)
   {
      // The offset passes through the current scale, shear and rotation, so it moves in local
      // space: with scaleX 2 and no shear, translate(3, 0) adds 6 to translateX.
      translateX += scaleX * x + shearY * y;
      translateY += shearX * x + scaleY * y;
      return this;
   }

   @Override
   public String toString()
   {
      // The third row is printed as a constant since it never changes.
      return "[" + scaleX + "|" + shearY + "|" + translateX + "]\n[" + shearX + "|" + scaleY + "|" + translateY
               + "]\n[0.0|0.0|1.0]";
   }
}
