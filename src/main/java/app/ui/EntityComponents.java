package app.ui;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.g3d.particles.ParticleController;
import com.badlogic.gdx.graphics.g3d.particles.ResourceData;
import com.badlogic.gdx.graphics.g3d.particles.batches.ParticleBatch;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;

public class EntityComponents implements Disposable {
    public Array<ParticleController> items = new Array<>(true, 3, ParticleController.class);

    @Override
    public void dispose() {
        int iterations = items.size;
        for (int i = 0; i < iterations; i++) {
            items.get(i).dispose();
        }
    }

    public void updateAll(AssetManager assetManager, ResourceData gManager) {
        for (ParticleController item : items) {
            item.load(assetManager, gManager);
        }
    }

    public void checkCollisions(Array<ParticleBatch<?>> others) {
        // The inner loop stops at the first element for which the check returns true. The outer
        // loop then moves on to the next item.
        for (ParticleController item : items) {
            for (ParticleBatch<?> other : others) {
                if (item.renderer.setBatch(other)) {
                    break;
                }
            }
        }
    }
}
