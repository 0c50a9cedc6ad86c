package app.ui;

import j$.util.function.Consumer$_CC;

import java.util.function.Consumer;

// Encaminha o valor recebido para SettingsMenu.handleSfxVolume
public final class ConsumerAdapter implements Consumer<Integer> {
    public final Game target;
    public ConsumerAdapter(Game target) { this.target = target; }
    /**
     * Forwards each value, with the target game, to SettingsMenu.handleSfxVolume.
     */
    @Override public void accept(Integer value) { SettingsMenu.handleSfxVolume(target, value); }
    /**
     * Runs this consumer, then after.
     */
    @Override public Consumer<Integer> andThen(Consumer<? super Integer> after) { return Consumer$_CC.$default$andThen(this, after); }
}
