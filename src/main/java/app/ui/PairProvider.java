/*
 * Callback that turns an index and a value into an immutable pair of ints.
 */
package app.ui;

public interface PairProvider
{
   class Pair
   {
      public final int first, second;

      public Pair(int first, int second)
      {
         this.first = first;
         this.second = second;
      }
   }

   Pair makePair(int index, int value);
}
