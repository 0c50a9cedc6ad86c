package app.ui;

import java.util.function.Consumer;

/**
 * Consumer that hands each received value, together with its entry, to {@link ValueHost#onValue}.
 */
public final class ValueConsumer implements Consumer
{
   public final ValueHost host;

   public final ValueHost.Entry entry;

   public ValueConsumer(ValueHost host, ValueHost.Entry entry)
   {
      this.host = host;
      this.entry = entry;
   }

   /**
    * Each value must be an Integer or null; any other type throws ClassCastException here.
    */
   @Override
   public final void accept(Object value)
   {
      ValueHost.onValue(host, entry, (Integer) value);
   }
}
