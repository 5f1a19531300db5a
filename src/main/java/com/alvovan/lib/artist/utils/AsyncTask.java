/*
 * Work runs off the main thread: executeOnExecutor calls onPreExecute on the calling thread, then
 * gives the executor a runnable that runs doInBackground and posts the result to the main looper
 * for onPostExecute. SERIAL_EXECUTOR keeps a queue and hands only its head to the shared cached
 * pool, so tasks run one after another, though perhaps on different threads.
 */
package com.alvovan.lib.artist.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Background task in the manner of android.os.AsyncTask: onPreExecute and onPostExecute on the main thread,
 * doInBackground on an executor; execute() runs the tasks one after another (SERIAL_EXECUTOR).
 */
public abstract class AsyncTask<Params, Progress, Result> {

    /**
     * Makes threads as needed and reuses idle ones; shared by every task and by the serial
     * executor.
     */
    private static final ExecutorService THREAD_POOL = Executors.newCachedThreadPool();
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /** Runs its tasks one at a time, in the order given. */
    public static final Executor SERIAL_EXECUTOR = new Executor() {
        // Guarded by the executor's monitor, since both of its methods are synchronized.
        private final ArrayDeque<Runnable> mTasks = new ArrayDeque<Runnable>();
        // Null while idle, so the next execute call starts its task at once.
        private Runnable mActive;

        @Override
        public synchronized void execute(final Runnable task) {
            mTasks.offer(new Runnable() {
                @Override
                public void run() {
                    try {
                        task.run();
                    } finally {
                        // In finally, so a task that throws still lets the queue move on.
                        scheduleNext();
                    }
                }
            });
            // While a task runs, the new one waits; the running wrapper pulls it when done.
            if (mActive == null) {
                scheduleNext();
            }
        }

        private synchronized void scheduleNext() {
            mActive = mTasks.poll();
            if (mActive != null) {
                THREAD_POOL.execute(mActive);
            }
        }
    };

    protected abstract Result doInBackground(Params... params);

    protected void onPreExecute() {
    }

    protected void onPostExecute(Result result) {
    }

    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> execute(Params... params) {
        return executeOnExecutor(SERIAL_EXECUTOR, params);
    }

    /** Call from the main thread. */
    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> executeOnExecutor(Executor executor, final Params... params) {
        onPreExecute();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // If this throws, no onPostExecute is posted.
                final Result result = doInBackground(params);
                MAIN_HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(result);
                    }
                });
            }
        });
        // Returns this task, so calls can be chained.
        return this;
    }
}
