/*
 * Lets callers reach the stage that an owner draws its UI on.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Stage;

/**
 * A screen or panel that shows its UI on a stage of its own.
 */
public interface StageOwner {
    Stage getStage();
}
