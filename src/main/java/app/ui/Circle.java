/*
 * Mutable circle given by center x, y and radius, with a point test and exact field-wise equality
 * and hashing.
 */
package app.ui;

import com.badlogic.gdx.utils.NumberUtils;

import java.io.Serializable;

public class Circle implements Serializable {
    public float x;
    public float y;
    public float radius;

    public Circle () {

    }

    public Circle (float x, float y, float radius) {
        this.x = x;
        this.y = y;
        this.radius = radius;
    }

    /**
     * Squared distance is compared with squared radius, so no square root is needed and edge
     * points count: center 0,0 with radius 2 contains 2,0, since 4 <= 4.
     */
    public boolean contains (float px, float py) {
        float dx = x - px;
        float dy = y - py;
        float radius = this.radius;
        return (dx * dx + dy * dy <= radius * radius);
    }

    public void set (float x, float y, float radius) {
        this.x = x;
        this.y = y;
        this.radius = radius;
    }

    @Override
    public boolean equals (final Object obj) {
        if (obj == this) return true;
        if (obj == null || obj.getClass() != this.getClass()) return false;
        final Circle other = (Circle)obj;
        return this.x == other.x && this.y == other.y && this.radius == other.radius;
    }

    @Override
    public int hashCode () {
        final int prime = 41;
        int result = 1;
        // Raw bits of radius, x and y are folded in that order with multiplier 41.
        result = prime * result + NumberUtils.floatToRawIntBits(this.radius);
        result = prime * result + NumberUtils.floatToRawIntBits(this.x);
        result = prime * result + NumberUtils.floatToRawIntBits(this.y);
        return result;
    }

    @Override
    public String toString () {
        // Prints as x,y,radius, for example 1.0,2.0,3.0.
        return x + "," + y + "," + radius;
    }
}
