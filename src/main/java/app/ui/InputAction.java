/*
 * Default keyboard bindings for player actions, each with a display label and a libGDX key code;
 * number keys 1 to 9 map to inventory slots 1 to 9.
 */
package app.ui;

import com.badlogic.gdx.Input;

public enum InputAction {
   CHAT("Chat", Input.Keys.ENTER),
   USE_SKILL_1("Use Skill Attack", Input.Keys.Q),
   USE_SKILL_2("Use Skill Defense", Input.Keys.E),
   OPEN_MINIMAP("Minimap", Input.Keys.M),
   OPEN_CHARACTER_INFO("Character Info", Input.Keys.C),
   OPEN_QUESTS("Quest Log", Input.Keys.L),
   OPEN_BUY_POTION("Buy Potion", Input.Keys.P),
   SHOWEXTENDEDINVENTORY("Inventory", Input.Keys.I),
   USE_INV_1("Inv Slot 1", Input.Keys.NUM_1),
   USE_INV_2("Inv Slot 2", Input.Keys.NUM_2),
   USE_INV_3("Inv Slot 3", Input.Keys.NUM_3),
   USE_INV_4("Inv Slot 4", Input.Keys.NUM_4),
   USE_INV_5("Inv Slot 5", Input.Keys.NUM_5),
   USE_INV_6("Inv Slot 6", Input.Keys.NUM_6),
   USE_INV_7("Inv Slot 7", Input.Keys.NUM_7),
   USE_INV_8("Inv Slot 8", Input.Keys.NUM_8),
   USE_INV_9("Inv Slot 9", Input.Keys.NUM_9);

   public final String label;
   /**
    * A constant from libGDX Input.Keys, not a character code.
    */
   public final int keyCode;

   private InputAction(String label, int keyCode) {
      this.label = label;
      this.keyCode = keyCode;
   }

   /**
    * Builds a new array on each call, in declaration order, so callers may change it without
    * affecting the enum or other callers.
    */
   public static InputAction[] all() {
      return new InputAction[]{CHAT, USE_SKILL_1, USE_SKILL_2, OPEN_MINIMAP, OPEN_CHARACTER_INFO, OPEN_QUESTS, OPEN_BUY_POTION, SHOWEXTENDEDINVENTORY, USE_INV_1, USE_INV_2, USE_INV_3, USE_INV_4, USE_INV_5, USE_INV_6, USE_INV_7, USE_INV_8, USE_INV_9};
   }

   public int getKeyCode() {
      return this.keyCode;
   }

   public String getLabel() {
      return this.label;
   }
}
