/*
 * Value type for a ray: an origin point plus a direction that the two-vector constructor
 * normalizes. Equality and hashing use both vectors.
 */
package app.ui;

import com.badlogic.gdx.math.Vector3;

import java.io.Serializable;

public class Ray implements Serializable {
    public final Vector3 origin = new Vector3();
    public final Vector3 direction = new Vector3();
    public static Vector3 defaultRay = new Vector3();

    public Ray() {
        super();
    }

    public Ray(final Vector3 origin, final Vector3 direction) {
        this.origin.set(origin);
        // nor leaves a zero-length direction at zero, and the no-argument constructor leaves both
        // vectors at zero.
        this.direction.set(direction).nor();
    }

    @Override
    public boolean equals (Object o) {
        if (o == this) return true;
        if (o == null || o.getClass() != this.getClass()) return false;
        final Ray r = (Ray)o;
        return !(!(direction.equals(r.direction)) || !origin.equals(r.origin));
    }

    @Override
    public int hashCode () {
        return ((direction.hashCode() + 73) * 73) + origin.hashCode();
    }

    @Override
    public String toString() {
        return "ray [" + origin + ":" + direction + "]";
    }
}
