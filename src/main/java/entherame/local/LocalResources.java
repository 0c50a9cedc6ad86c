/*
 * Keeps one static flag for whether the activity passed to install is paused. install registers
 * Application lifecycle callbacks that set the flag when that activity pauses and clear it when it
 * resumes. holdWorldEntry only reads the flag. Before install, or before the first pause, the flag
 * is false.
 */
package entherame.local;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Follows the launcher activity's lifecycle, so that entering the world can wait while the
 * activity is not in front.
 */
public final class LocalResources {

    /**
     * Volatile, so a read from a thread other than the one running the callbacks sees the latest
     * write.
     */
    private static volatile boolean paused;

    private LocalResources() {
    }

    public static void install(final Activity activity) {
        activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity resumed) {
                // Compared by identity, so other activities of the same application never change
                // the flag.
                if (resumed == activity) {
                    paused = false;
                }
            }

            @Override
            public void onActivityPaused(Activity pausedActivity) {
                if (pausedActivity == activity) {
                    paused = true;
                }
            }

            @Override
            public void onActivityCreated(Activity created, Bundle state) {
            }

            @Override
            public void onActivityStarted(Activity started) {
            }

            @Override
            public void onActivityStopped(Activity stopped) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity saved, Bundle state) {
            }

            @Override
            public void onActivityDestroyed(Activity destroyed) {
            }
        });
    }

    /** True while the launcher activity is paused. */
    public static boolean holdWorldEntry() {
        return paused;
    }
}
