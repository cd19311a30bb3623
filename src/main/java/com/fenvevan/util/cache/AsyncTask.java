/*
 * Runs onPreExecute on the calling thread, doInBackground on a shared cached thread pool, and
 * onPostExecute through a Handler on the main looper. Both static fields are shared by every task,
 * so idle pool threads are reused across tasks.
 */
package com.fenvevan.util.cache;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs doInBackground on a worker pool and hands its result to onPostExecute on the main thread,
 * the same on every platform version.
 */
public abstract class AsyncTask<Params, Progress, Result> {

    private static final ExecutorService POOL = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    protected abstract Result doInBackground(Params... params);

    protected void onPreExecute() {
    }

    protected void onPostExecute(Result result) {
    }

    public final AsyncTask<Params, Progress, Result> execute(final Params... params) {
        return executeOnExecutor(POOL, params);
    }

    public final AsyncTask<Params, Progress, Result> executeOnExecutor(Executor executor, final Params... params) {
        // onPreExecute runs synchronously before the work is submitted, on whichever thread called
        // execute.
        onPreExecute();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // An exception thrown here ends the worker's run, and onPostExecute is then never
                // posted.
                final Result result = doInBackground(params);
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(result);
                    }
                });
            }
        });
        return this;
    }
}
