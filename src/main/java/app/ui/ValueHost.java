/*
 * Keeps a built menu's help line and its Close and Back actions, and moves a choice row to a new
 * index. onValue updates the row in a fixed order: index, value label, help line, then listener.
 * The listener therefore runs only after the row already shows the new option and its help.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;

import java.util.function.Consumer;

/**
 * A built menu (OptionsMenu.MenuBuilder.build): a full-stage layer that takes every touch, with
 * the panel in its centre. It holds the help line and what Close and Back run, and its choice rows
 * are Entries.
 */
public class ValueHost extends Table {
    public boolean closable;
    public Runnable onClose;
    public Runnable onBack;
    public String defaultHelp;
    public Label helpLabel;

    /** One choice row: its options, the index shown and the listener the option calls. */
    public static class Entry {
        public String[] options;
        public int index;
        public Consumer<Integer> listener;
        public Label valueLabel;
        public String help;
    }

    /** A new index for the row: shown at once, with the row's help, then handed to its listener. */
    public static void onValue(ValueHost host, Entry entry, Integer value) {
        entry.index = value;
        // The value must be a valid index into options. An out-of-range value throws here, before
        // the help line or the listener is touched.
        entry.valueLabel.setText(entry.options[value]);
        host.showHelp(entry.help);
        entry.listener.accept(value);
    }

    /** Shows the row's help, or the menu's default help when the row has none. */
    public void showHelp(String help) {
        // A menu built without a help label has no help line, so the call does nothing. A row and
        // menu with no help both clear the line to empty text.
        if (helpLabel != null) helpLabel.setText(help != null ? help : (defaultHelp != null ? defaultHelp : ""));
    }
}
