/*
 * Runs libGDX AsyncTasks on a fixed-size pool of daemon threads and hands back a Future per task.
 * dispose shuts the executor down and blocks until it terminates, after which submit refuses new
 * work.
 */
package app.ui;

import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.async.AsyncTask;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class ThreadPool implements Disposable {
    public final ExecutorService executor;

    public ThreadPool (int threadCount, final String threadName) {
        // Every worker gets the same name, and as daemon threads they don't keep the JVM running.
        executor = Executors.newFixedThreadPool(threadCount, new ThreadFactory() {
            @Override
            public Thread newThread (Runnable r) {
                Thread thread = new Thread(r, threadName);
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    /** Shuts down the ExecutorService and waits for running tasks to finish. */
    @Override
    public void dispose () {
        executor.shutdown();
        try {
            // Tasks queued before shutdown still run, and the wait has no practical time limit.
            executor.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // An interrupt during the wait is rethrown as GdxRuntimeException.
            throw new GdxRuntimeException("Couldn't shutdown loading thread", e);
        }
    }

    public <T> Future<T> submit (final AsyncTask<T> task) {
        // Rejects work up front with GdxRuntimeException once dispose has shut the executor down.
        if (executor.isShutdown()) {
            throw new GdxRuntimeException("Cannot run tasks on an executor that has been shutdown (disposed)");
        }
        // An exception from task.call is kept in the Future and surfaces from get as
        // ExecutionException.
        return executor.submit(new Callable<T>() {
            @Override
            public T call () throws Exception {
                return task.call();
            }
        });
    }
}
