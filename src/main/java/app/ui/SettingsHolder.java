/*
 * Keeps one toggle's flag, checkbox image and listener side by side, and setEnabledFlag updates
 * all three in one step.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.ui.Image;

import java.util.function.Consumer;

/**
 * One toggle row of a built menu (OptionsMenu.MenuBuilder.addToggle): the flag it shows with the
 * checkbox, and the listener the option calls.
 */
public class SettingsHolder {
    public boolean enabled;
    public Consumer<Boolean> listener;
    public Image checkbox;

    /** A new flag for the row: the checkbox shows it at once, then the listener gets it. */
    public static void setEnabledFlag(SettingsHolder owner, Boolean value) {
        // checkbox and listener must be set before the first call, and a null value throws when it
        // is unboxed.
        owner.enabled = value;
        owner.checkbox.setDrawable(value ? Assets.checkboxActiveDrawable : Assets.checkboxIdleDrawable);
        owner.listener.accept(value);
    }
}
