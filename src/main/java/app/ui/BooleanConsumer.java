package app.ui;

import j$.util.function.Consumer$_CC;

import java.util.function.Consumer;

public final class BooleanConsumer implements Consumer {
   public final Game game;

   public BooleanConsumer(Game game) {
      this.game = game;
   }

   @Override
   public final void accept(Object value) {
      SettingsMenu.onToggled(this.game, (Boolean)value);
   }

   public Consumer andThen(Consumer after) {
      return Consumer$_CC.$default$andThen(this, after);
   }
}
