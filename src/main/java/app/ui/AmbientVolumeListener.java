/*
 * Adapts SettingsMenu.onAmbientVolumeChanged to a Consumer by fixing its Game argument; each
 * accepted value is passed on with that Game.
 */
package app.ui;

import app.Game;

import java.util.function.Consumer;

/**
 * Binds one Game so SettingsMenu.onAmbientVolumeChanged can be passed as a Consumer (ambient volume option).
 */
public final class AmbientVolumeListener implements Consumer<Integer> {
    public final Game target;

    public AmbientVolumeListener(Game target) {
        this.target = target;
    }

    @Override
    public final void accept(Integer value) {
        SettingsMenu.onAmbientVolumeChanged(target, value);
    }
}
