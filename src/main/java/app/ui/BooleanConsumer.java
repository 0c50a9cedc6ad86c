/*
 * Adapts a Game into a Consumer of Boolean, so each accepted value is passed with that game to
 * SettingsMenu's movement-indicator change handler.
 */
package app.ui;

import app.Game;


import java.util.function.Consumer;

public final class BooleanConsumer implements Consumer<Boolean> {
   public final Game game;

   public BooleanConsumer(Game game) {
      this.game = game;
   }

   @Override
   public final void accept(Boolean value) {
      SettingsMenu.onMovementIndicatorChanged(this.game, value);
   }
}
