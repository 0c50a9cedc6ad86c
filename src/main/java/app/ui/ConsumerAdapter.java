package app.ui;

import app.Game;


import java.util.function.Consumer;

// Encaminha o valor recebido para SettingsMenu.onSfxVolumeChanged
public final class ConsumerAdapter implements Consumer<Integer> {
    public final Game target;
    public ConsumerAdapter(Game target) { this.target = target; }
    /**
     * Forwards each value, with the target game, to SettingsMenu.onSfxVolumeChanged.
     */
    @Override public void accept(Integer value) { SettingsMenu.onSfxVolumeChanged(target, value); }
}
