/*
 * Forwards each Boolean it receives, together with the owner given at construction, to the static
 * SettingsHolder.setEnabledFlag.
 */
package app.ui;

import java.util.function.Consumer;

public final class BooleanConsumerAdapter implements Consumer<Boolean> {
    public final SettingsHolder owner;

    public BooleanConsumerAdapter(SettingsHolder owner) {
        this.owner = owner;
    }

    @Override
    public void accept(Boolean value) {
        SettingsHolder.setEnabledFlag(this.owner, value);
    }
}
