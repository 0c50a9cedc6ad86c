package app.ui;

import app.ui.a5;
import app.ui.m1;
import app.ui.mi;
import app.ui.ni;
import app.ui.pk;
import app.ui.u1;

public class EntityComponents implements a5 {
    public m1<ni> items = new m1<>(true, 3, ni.class);

    @Override
    public void dispose() {
        int iterations = items.b;
        for (int i = 0; i < iterations; i++) {
            items.i(i).a();
        }
    }

    public void updateAll(u1 assetManager, pk gManager) {
        for (ni item : items) {
            item.b(assetManager, gManager);
        }
    }

    public void checkCollisions(m1<mi<?>> others) {
        // The inner loop stops at the first element for which the check returns true. The outer
        // loop then moves on to the next item.
        for (ni item : items) {
            for (mi<?> other : others) {
                if (item.d.l(other)) {
                    break;
                }
            }
        }
    }
}
