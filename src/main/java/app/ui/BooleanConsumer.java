package app.ui;

import app.Game;


import java.util.function.Consumer;

public final class BooleanConsumer implements Consumer {
   public final Game game;

   public BooleanConsumer(Game game) {
      this.game = game;
   }

   @Override
   public final void accept(Object value) {
      SettingsMenu.onMovementIndicatorChanged(this.game, (Boolean)value);
   }

   public Consumer andThen(Consumer after) {
      return Consumer.super.andThen(after);
   }
}
