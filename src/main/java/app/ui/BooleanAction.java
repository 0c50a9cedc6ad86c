package app.ui;

import app.Game;

import java.util.function.Consumer;

/**
 * Binds one Game so SettingsMenu.onShowFpsChanged can be passed as a Consumer.
 */
public final class BooleanAction implements Consumer<Boolean> {
    public final Game target;

    public BooleanAction(Game target) {
        this.target = target;
    }

    @Override
    public final void accept(Boolean value) {
        SettingsMenu.onShowFpsChanged(target, value);
    }
}
