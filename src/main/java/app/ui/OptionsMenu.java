/*
 * Builds scene2d menu panels through chained calls and tracks which are on screen in the shared
 * static openMenus list. A caller chains MenuBuilder calls, whose order sets the row order, then
 * build wraps the title, message, scrolling rows, help line and buttons into the builder's
 * ValueHost. show first closes every listed menu, so only one stays open, and gives the new one
 * keyboard focus for its Back key listener. close takes one menu down and then runs a follow-up
 * action.
 */
package app.ui;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.Value;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;

import java.util.function.Consumer;

/**
 * The menu panels that SettingsMenu builds (options, controls, the delete dialog): createMenu
 * starts a MenuBuilder, build makes the panel on the menu textures Assets loads, show puts it on
 * a stage in place of the menu that is open, closeMenus takes the open menus down.
 * Each row is named by its id.
 */
public class OptionsMenu {
    /**
     * Static and shared by every caller; show, close and closeMenus keep it in step with what is
     * on stage.
     */
    public static final Array<ValueHost> openMenus = new Array<>();

    public static MenuBuilder createMenu(GameSettings settings) {
        return new MenuBuilder(settings);
    }

    public static void show(Stage stage, ValueHost menu) {
        closeMenus();
        stage.addActor(menu);
        // Key events go to the focused actor, so without focus the host's Back and Escape listener
        // would never run.
        stage.setKeyboardFocus(menu);
        openMenus.add(menu);
    }

    public static void closeMenus() {
        // Each menu is removed from its stage before the list is emptied; an empty list does
        // nothing.
        for (ValueHost menu : openMenus) menu.remove();
        openMenus.clear();
    }

    public static void close(ValueHost menu, Runnable then) {
        menu.remove();
        // Removed by identity, so a menu that is not in the list is only taken off its stage; then
        // may be null.
        openMenus.removeValue(menu, true);
        if (then != null) then.run();
    }

    public static Label label(String text, Drawable background) {
        Label.LabelStyle style = new Label.LabelStyle(Assets.getFontFor(text), Color.WHITE);
        style.background = background;
        return new Label(text, style);
    }

    /** A row's name: it wraps, so the row fits a narrow screen. */
    public static Label name(String text) {
        Label name = label(text, null);
        name.setWrap(true);
        return name;
    }

    public static TextButton button(String text, boolean active, Runnable action) {
        // When active is true the up patch is the active one, so the button looks pressed; down is
        // always the active patch.
        TextButton.TextButtonStyle style = new TextButton.TextButtonStyle(
                new NinePatchDrawable(active ? Assets.buttonDefaultActive : Assets.buttonDefaultIdle),
                new NinePatchDrawable(Assets.buttonDefaultActive), null, Assets.getFontFor(text));
        TextButton button = new TextButton(text, style);
        // The button is named by its text, but for rows that are a single button addRow later
        // renames it by id.
        button.setName(text);
        // A null action gives a button with no click listener of its own, as the binding rows use,
        // whose row handles the tap instead.
        if (action != null) button.addListener(clicked(action));
        return button;
    }

    public static ClickListener clicked(Runnable action) {
        return new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                action.run();
            }
        };
    }

    /**
     * Collects a menu's title, rows and buttons in the order they are added. help gives the help
     * line of the next row; a tapped row shows its help, or the default help.
     */
    public static class MenuBuilder {
        public final GameSettings settings;
        public final ValueHost host = new ValueHost();
        public final Table rows = new Table();
        public final Table buttons = new Table();
        public String title = "";
        public String message;
        /**
         * Help waiting for the next added row; addRow clears it, so it applies to one row only.
         */
        public String nextHelp;

        public MenuBuilder(GameSettings settings) {
            this.settings = settings;
        }

        public MenuBuilder title(String title) {
            this.title = title;
            return this;
        }

        public MenuBuilder closable(boolean closable) {
            host.closable = closable;
            return this;
        }

        public MenuBuilder defaultHelp(String help) {
            host.defaultHelp = help;
            return this;
        }

        public MenuBuilder help(String help) {
            nextHelp = help;
            return this;
        }

        public MenuBuilder onClose(Runnable action) {
            host.onClose = action;
            return this;
        }

        public MenuBuilder onBack(Runnable action) {
            host.onBack = action;
            return this;
        }

        public MenuBuilder message(String message) {
            this.message = message;
            return this;
        }

        /** Kind 1 is a group header (no action); kind 0 a row that runs its action. */
        public MenuBuilder addItem(int id, int kind, String text, Runnable action) {
            // Kind is tested only for 1; any other value builds a button.
            Actor row = kind == 1 ? label(text, new NinePatchDrawable(Assets.headerPatch)) : button(text, false, action);
            return addRow(id, row);
        }

        /** A row with its label and a checkbox showing the flag; a tap flips it. */
        public MenuBuilder addToggle(int id, String text, boolean value, Consumer<Boolean> listener) {
            // The holder keeps the current flag and the checkbox image for the row;
            // BooleanConsumerAdapter receives the new value.
            SettingsHolder holder = new SettingsHolder();
            holder.enabled = value;
            holder.listener = listener;
            holder.checkbox = new Image(value ? Assets.checkboxActiveDrawable : Assets.checkboxIdleDrawable);
            Consumer<Boolean> flip = new BooleanConsumerAdapter(holder);
            Table row = new Table();
            row.setTouchable(Touchable.enabled);
            row.add(name(text)).growX().left();
            float size = Assets.uiFont.getLineHeight() * 1.5f;
            row.add(holder.checkbox).size(size);
            // A tap passes the opposite of the holder's flag, e.g. false becomes true.
            row.addListener(clicked(() -> flip.accept(!holder.enabled)));
            return addRow(id, row);
        }

        /**
         * A row with its label and the option shown between "<" and ">", which step it; a tap on
         * the option itself moves on to the next one, from the last back to the first.
         */
        public MenuBuilder addChoice(int id, String text, String[] options, int index, Consumer<Integer> listener) {
            ValueHost.Entry entry = new ValueHost.Entry();
            entry.options = options;
            entry.index = index;
            entry.listener = listener;
            // Read before addRow clears nextHelp, so the entry and the row share the same help.
            entry.help = nextHelp;
            // options must be non-empty and index must lie within it, or options[index] throws
            // here.
            entry.valueLabel = label(options[index], null);
            entry.valueLabel.setAlignment(Align.center);
            Consumer<Integer> change = new ValueConsumer(host, entry);
            // Wraps round: with three options, index 2 goes to (2 + 1) % 3 = 0.
            entry.valueLabel.addListener(clicked(() -> change.accept((entry.index + 1) % options.length)));
            Table row = new Table();
            row.add(name(text)).growX().left();
            // The arrows clamp instead of wrapping: < at index 0 stays at 0, and > at the last
            // index stays there.
            row.add(button("<", false, () -> change.accept(Math.max(0, entry.index - 1))));
            row.add(entry.valueLabel).minWidth(Assets.uiFont.getLineHeight() * 4f);
            row.add(button(">", false, () -> change.accept(Math.min(options.length - 1, entry.index + 1))));
            return addRow(id, row);
        }

        /** A key-binding row: the action's label and its key; highlight 1 marks the row waiting for a key. */
        public MenuBuilder addBindingRow(int id, int highlight, String text, Drawable icon, String value, Runnable action) {
            Table row = new Table();
            row.setTouchable(Touchable.enabled);
            if (icon != null) row.add(new Image(icon));
            row.add(name(text)).growX().left();
            row.add(button(value, highlight == 1, null));
            // The row, not the value button, takes the tap, since that button was built without an
            // action.
            row.addListener(clicked(action));
            return addRow(id, row);
        }

        public MenuBuilder addButton(int id, String text, Runnable action) {
            return addRow(id, button(text, false, action));
        }

        /** Yes and No close the menu, then run their action if there is one. */
        public MenuBuilder confirm(String yes, String no, Runnable onYes, Runnable onNo) {
            // close removes the host before it runs the action, so an action that shows another
            // menu finds this one already gone.
            buttons.add(button(yes, false, () -> close(host, onYes))).pad(8);
            buttons.add(button(no, false, () -> close(host, onNo))).pad(8);
            return this;
        }

        public MenuBuilder addRow(int id, Actor row) {
            String help = nextHelp;
            nextHelp = null;
            row.setName(String.valueOf(id));
            // Every row, headers included, shows its captured help on tap; null is passed when
            // none was set.
            row.addListener(clicked(() -> host.showHelp(help)));
            rows.add(row).growX().pad(4).row();
            return this;
        }

        public ValueHost build() {
            // build adds to the same host each time it runs, so each builder makes one menu.
            host.setFillParent(true);
            host.setTouchable(Touchable.enabled);
            Table panel = new Table();
            panel.setBackground(new NinePatchDrawable(Assets.mainMenuPatch));
            panel.pad(16);
            Table header = new Table();
            header.setBackground(new NinePatchDrawable(Assets.headerPatch));
            header.add(label(title, null)).expandX().center();
            // The close button appears only when closable was set before build.
            if (host.closable) {
                ImageButton close = new ImageButton(new TextureRegionDrawable(new TextureRegion(Assets.tileButtonCloseIdle)),
                        new TextureRegionDrawable(new TextureRegion(Assets.tileButtonCloseActive)));
                close.addListener(clicked(() -> close(host, host.onClose)));
                header.add(close);
            }
            panel.add(header).growX().row();
            if (message != null) {
                Label text = label(message, null);
                text.setWrap(true);
                text.setAlignment(Align.center);
                panel.add(text).growX().pad(16).row();
            }
            // The scroll pane and the help line exist only when rows were added; a confirm-only
            // dialog gets just the header, message and buttons.
            if (rows.hasChildren()) {
                ScrollPane scroll = new ScrollPane(rows);
                scroll.setScrollingDisabled(true, false);
                panel.add(scroll).grow().row();
                host.helpLabel = label("", null);
                host.helpLabel.setWrap(true);
                // Shows the initial help, passing null just as a tapped row without help does.
                host.showHelp(null);
                panel.add(host.helpLabel).growX().pad(8).row();
            }
            panel.add(buttons).row();
            // The panel takes 90% of the host's width and at most 95% of its height; with rows it
            // is fixed at 90% height so the list has room to scroll.
            host.add(panel).width(Value.percentWidth(0.9f, host)).maxHeight(Value.percentHeight(0.95f, host));
            if (rows.hasChildren()) host.getCell(panel).height(Value.percentHeight(0.9f, host));
            // Back (or Escape) runs the menu's back action, or closes it when it is closable. A key
            // already taken by a key capture is left alone.
            host.addListener(new InputListener() {
                @Override
                public boolean keyDown(InputEvent event, int keycode) {
                    // A menu taken off the stage no longer answers keys.
                    if (event.isHandled() || host.getStage() == null) return false;
                    if (keycode != Input.Keys.BACK && keycode != Input.Keys.ESCAPE) return false;
                    // onBack takes precedence over closing; the method returns true even when the
                    // menu has neither, so Back and Escape are marked handled either way.
                    if (host.onBack != null) close(host, host.onBack);
                    else if (host.closable) close(host, host.onClose);
                    return true;
                }
            });
            return host;
        }
    }
}
