/*
 * Forwards each Boolean it accepts, together with the Game fixed at construction, to
 * SettingsMenu.onShowCreatureLevelsChanged, so that setting can be passed wherever a Consumer is
 * expected.
 */
package app.ui;

import app.Game;

import java.util.function.Consumer;

/**
 * Binds one Game so SettingsMenu.onShowCreatureLevelsChanged can be passed as a Consumer (creature levels option).
 */
public final class CreatureLevelsListener implements Consumer<Boolean> {
    public final Game target;

    public CreatureLevelsListener(Game target) {
        this.target = target;
    }

    @Override
    public final void accept(Boolean value) {
        SettingsMenu.onShowCreatureLevelsChanged(target, value);
    }
}
