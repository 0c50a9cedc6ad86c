/*
 * Holds an ordered list of particle controllers and forwards lifecycle calls to each in list
 * order. load passes the same asset manager and resource data to every controller, setBatch gives
 * each controller's renderer a batch from a shared list, and dispose releases every controller.
 */
package app.ui;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.g3d.particles.ParticleController;
import com.badlogic.gdx.graphics.g3d.particles.ResourceData;
import com.badlogic.gdx.graphics.g3d.particles.batches.ParticleBatch;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;

public class EntityComponents implements Disposable {
    /**
     * Ordered array with initial capacity 3; passing the class makes the backing storage a
     * ParticleController[] rather than Object[].
     */
    public Array<ParticleController> controllers = new Array<>(true, 3, ParticleController.class);

    @Override
    public void dispose() {
        int iterations = controllers.size;
        for (int i = 0; i < iterations; i++) {
            controllers.get(i).dispose();
        }
    }

    public void load(AssetManager assetManager, ResourceData data) {
        for (ParticleController controller : controllers) {
            controller.load(assetManager, data);
        }
    }

    public void setBatch(Array<ParticleBatch<?>> batches) {
        for (ParticleController controller : controllers) {
            for (ParticleBatch<?> batch : batches) {
                // setBatch returns true when the renderer accepts the batch, so each controller
                // keeps the first compatible batch in list order.
                if (controller.renderer.setBatch(batch)) {
                    break;
                }
            }
        }
    }
}
