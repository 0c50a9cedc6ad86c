/*
 * Adapts a Consumer of Integer, passing each value with the held Game to
 * SettingsMenu.onBarDistanceChanged.
 */
package app.ui;

import app.Game;


import java.util.function.Consumer;

public final class ResultConsumer implements Consumer<Integer> {

   public final Game context;

   public ResultConsumer(Game context) {
      this.context = context;
   }

   @Override
   public final void accept(Integer value) {
      SettingsMenu.onBarDistanceChanged(this.context, value);
   }
}
