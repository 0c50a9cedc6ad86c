/*
 * Loads the gdx native library at most once per process under a static lock; setting disabled
 * before the first call skips loading, and initialized turns true only after a load succeeds.
 */
package app.ui;

import com.badlogic.gdx.utils.SharedLibraryLoader;

public class GdxBootstrap {
   public static boolean initialized = false;
   public static boolean disabled = false;

   public static synchronized void initialize() {
      if (initialized) {
         return;
      } else if (disabled) {
         return;
      } else {
         new SharedLibraryLoader().load("gdx");
         initialized = true;
      }
   }
}
