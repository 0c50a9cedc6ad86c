/*
 * Pairs a float value with an attribute mask, and registers the shininess and alphaTest masks when
 * the class is initialized.
 */
package app.ui;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.NumberUtils;

// Class for a float attribute
public class FloatAttribute extends Attribute {
    public final static long SHININESS = Attribute.register("shininess");
    public final static long ALPHA_TEST = Attribute.register("alphaTest");
    public float value;

    // Creates an attribute with the given mask and value
    public FloatAttribute (final long alias, float float_value) {
        super(alias);
        value = float_value;
    }

    @Override
    public int compareTo(final Attribute o) {
        if(mask != o.mask) {
            return (int)(mask - o.mask);
        }
        final float v = ((FloatAttribute)o).value;
        // Different masks are ordered by their difference. Equal masks compare values with the
        // tolerance of MathUtils.isEqual, so nearly equal floats count as equal.
        return MathUtils.isEqual(value, v) ? 0 : (value < v ? -1 : 1);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        return 977 * result + NumberUtils.floatToRawIntBits(value);
    }
}
