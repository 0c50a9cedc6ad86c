package app.ui;

import app.Game;


import java.util.function.Consumer;

public final class ResultConsumer implements Consumer {

   public final Game context;

   public ResultConsumer(Game context) {
      this.context = context;
   }

   @Override
   public final void accept(Object value) {
      // Value must be an Integer; any other type throws ClassCastException before
      // onBarDistanceChanged.
      SettingsMenu.onBarDistanceChanged(this.context, (Integer)value);
   }

   public Consumer andThen(Consumer after) {
      return Consumer.super.andThen(after);
   }
}
