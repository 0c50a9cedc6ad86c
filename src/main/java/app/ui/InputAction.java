package app.ui;

/**
 * Input actions, each with a display label and the key code stored with it.
 */
public enum InputAction {
   CHAT("Chat", 66),
   USE_SKILL_1("Use Skill Attack", 45),
   USE_SKILL_2("Use Skill Defense", 33),
   OPEN_MINIMAP("Minimap", 41),
   OPEN_CHARACTER_INFO("Character Info", 31),
   OPEN_QUESTS("Quest Log", 40),
   OPEN_BUY_POTION("Buy Potion", 44),
   SHOWEXTENDEDINVENTORY("Inventory", 37),
   USE_INV_1("Inv Slot 1", 8),
   USE_INV_2("Inv Slot 2", 9),
   USE_INV_3("Inv Slot 3", 10),
   USE_INV_4("Inv Slot 4", 11),
   USE_INV_5("Inv Slot 5", 12),
   USE_INV_6("Inv Slot 6", 13),
   USE_INV_7("Inv Slot 7", 14),
   USE_INV_8("Inv Slot 8", 15),
   USE_INV_9("Inv Slot 9", 16);

   public final String label;
   public final int keyCode;

   private InputAction(String label, int keyCode) {
      this.label = label;
      this.keyCode = keyCode;
   }

   public static InputAction[] all() {
      // Returns a new array in declaration order on each call, so callers may change it without
      // affecting others.
      return new InputAction[]{CHAT, USE_SKILL_1, USE_SKILL_2, OPEN_MINIMAP, OPEN_CHARACTER_INFO, OPEN_QUESTS, OPEN_BUY_POTION, SHOWEXTENDEDINVENTORY, USE_INV_1, USE_INV_2, USE_INV_3, USE_INV_4, USE_INV_5, USE_INV_6, USE_INV_7, USE_INV_8, USE_INV_9};
   }

   public int getKeyCode() {
      return this.keyCode;
   }

   public String getLabel() {
      return this.label;
   }
}
