/*
 * Lets SettingsMenu.onFpsLimitChanged serve as a Consumer of Integer by pairing each accepted
 * value with the Game given at construction.
 */
package app.ui;

import app.Game;

import java.util.function.Consumer;

/**
 * Binds one Game so SettingsMenu.onFpsLimitChanged can be passed as a Consumer (FPS limit option).
 */
public final class FpsLimitListener implements Consumer<Integer> {
    public final Game target;

    public FpsLimitListener(Game target) {
        this.target = target;
    }

    @Override
    public final void accept(Integer value) {
        SettingsMenu.onFpsLimitChanged(target, value);
    }
}
