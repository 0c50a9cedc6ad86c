package app.ui;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.GdxRuntimeException;

//Base class of attributes identified by a registered bit mask.
public abstract class Attribute implements Comparable<Attribute> {
    //The mask that uniquely identifies this attribute.
    public final long mask;
    //The list of registered attribute names.
    public final static Array<String> registeredNames = new Array<String>();

    // Returns the registered name of this attribute
    @Override
    public String toString() {
        return nameOf(mask);
    }

    /**
     * Name for the lowest set bit. For example, mask 0b100 gives index 2. A mask of 0, or an index
     * past the registered names, gives null.
     */
    public final static String nameOf(long mask) {
        // Shift until the lowest set bit is found, at most 63 shifts
        int lshift = -1;
        while ((mask != 0) && ++lshift < 63 && ((mask >> lshift & 1L) == 0));
        return (lshift >= 0 && lshift < registeredNames.size) ? registeredNames.get(lshift) : null;
    }

    /**
     * Names must match exactly. An unregistered alias gives 0.
     */
    public final static long maskFor(final String alias) {
        int i = 0;
        while(i < registeredNames.size) {
            if(registeredNames.get(i).compareTo(alias) == 0) {
                return (1l << i);
            }
            i++;
        }
        return 0;
    }

    /**
     * A name at index i gets mask 1 << i, with at most 64 names. An alias found with a positive
     * mask is returned unchanged.
     */
    public final static long register(final String alias) {
        long mask = maskFor(alias);
        if (mask > 0)
            return mask;

        if (registeredNames.size >= 64) {
            throw new GdxRuntimeException("Cannot register " + alias + ", maximum registered attribute count reached.");
        }

        registeredNames.add(alias);
        return 1l << (registeredNames.size-1);
    }

    public final int bitIndex;

    //Constructs a new attribute with the specified type id.
    public Attribute(final long mask) {
        this.mask = mask;
        // Index of the lowest set bit; hashCode depends only on it.
        this.bitIndex = Long.numberOfTrailingZeros(mask);
    }

    public boolean sameAttribute(final Attribute attribute) {
        return attribute.hashCode() == hashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == null)
            return false;
        if (obj == this)
            return true;
        if (!(obj instanceof Attribute))
            return false;
        Attribute attribute = (Attribute)obj;
        if (mask != attribute.mask)
            return false;
        return sameAttribute(attribute);
    }

    @Override
    public int hashCode() {
        return 7489 * bitIndex;
    }
}
