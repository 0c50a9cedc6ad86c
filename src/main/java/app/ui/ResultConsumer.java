package app.ui;

import j$.util.function.Consumer$_CC;

import java.util.function.Consumer;

public final class ResultConsumer implements Consumer {

   public final Game context;

   public ResultConsumer(Game context) {
      this.context = context;
   }

   @Override
   public final void accept(Object value) {
      // Value must be an Integer; any other type throws ClassCastException before handleZoom.
      SettingsMenu.handleZoom(this.context, (Integer)value);
   }

   public Consumer andThen(Consumer after) {
      return Consumer$_CC.$default$andThen(this, after);
   }
}
