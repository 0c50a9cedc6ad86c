/*
 * A Vector2 subclass whose set override returns Point, so chained calls keep the Point type rather
 * than widening to Vector2.
 */
package app.ui;

import com.badlogic.gdx.math.Vector2;

/**
 * The project's x,y type: a Vector2 whose set returns the Point itself.
 */
public class Point extends Vector2 {

    public Point() {
    }

    public Point(float x, float y) {
        super(x, y);
    }

    @Override
    public Point set(float x, float y) {
        super.set(x, y);
        return this;
    }
}
