/*
 * Carries one Game and one Stage, so that each view distance value chosen in a menu row is
 * forwarded with both to SettingsMenu.onViewDistanceChanged.
 */
package app.ui;

import app.Game;

import com.badlogic.gdx.scenes.scene2d.Stage;

import java.util.function.Consumer;

/**
 * Binds one Game and the menu's stage so SettingsMenu.onViewDistanceChanged can be passed as a
 * Consumer (view distance option).
 */
public final class ViewDistanceListener implements Consumer<Integer> {
    public final Game target;
    public final Stage stage;

    public ViewDistanceListener(Game target, Stage stage) {
        this.target = target;
        this.stage = stage;
    }

    @Override
    public final void accept(Integer value) {
        SettingsMenu.onViewDistanceChanged(target, stage, value);
    }
}
