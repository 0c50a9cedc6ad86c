/*
 * Adapts a Game-bound callback into a Consumer of Boolean: each value given to accept is
 * forwarded, with the stored Game, to SettingsMenu.onCircularBarsChanged.
 */
package app.ui;

import app.Game;

import java.util.function.Consumer;

/**
 * Binds one Game so SettingsMenu.onCircularBarsChanged can be passed as a Consumer (circular bars option).
 */
public final class CircularBarsListener implements Consumer<Boolean> {
    public final Game target;

    public CircularBarsListener(Game target) {
        this.target = target;
    }

    @Override
    public final void accept(Boolean value) {
        SettingsMenu.onCircularBarsChanged(target, value);
    }
}
