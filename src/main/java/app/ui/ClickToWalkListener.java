/*
 * Wraps a fixed Game so that a Boolean from any Consumer caller reaches
 * SettingsMenu.onClickToWalkChanged, unchanged and paired with that Game.
 */
package app.ui;

import app.Game;

import java.util.function.Consumer;

/**
 * Binds one Game so SettingsMenu.onClickToWalkChanged can be passed as a Consumer (click to walk option).
 */
public final class ClickToWalkListener implements Consumer<Boolean> {
    public final Game target;

    public ClickToWalkListener(Game target) {
        this.target = target;
    }

    @Override
    public final void accept(Boolean value) {
        SettingsMenu.onClickToWalkChanged(target, value);
    }
}
