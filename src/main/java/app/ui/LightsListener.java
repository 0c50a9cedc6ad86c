/*
 * Adapts the lights option's Boolean callback: each accepted value goes, with the Game fixed at
 * construction, to SettingsMenu.onLightsChanged.
 */
package app.ui;

import app.Game;

import java.util.function.Consumer;

/**
 * Binds one Game so SettingsMenu.onLightsChanged can be passed as a Consumer (lights option).
 */
public final class LightsListener implements Consumer<Boolean> {
    public final Game target;

    public LightsListener(Game target) {
        this.target = target;
    }

    @Override
    public final void accept(Boolean value) {
        SettingsMenu.onLightsChanged(target, value);
    }
}
