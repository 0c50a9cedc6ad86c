/*
 * Forwards each Boolean it receives, together with the bound Game, to
 * SettingsMenu.onPerformanceModeChanged, so the option's toggle can call a plain Consumer.
 */
package app.ui;

import app.Game;

import java.util.function.Consumer;

/**
 * Binds one Game so SettingsMenu.onPerformanceModeChanged can be passed as a Consumer (performance mode option).
 */
public final class PerformanceModeListener implements Consumer<Boolean> {
    public final Game target;

    public PerformanceModeListener(Game target) {
        this.target = target;
    }

    @Override
    public final void accept(Boolean value) {
        SettingsMenu.onPerformanceModeChanged(target, value);
    }
}
