/*
 * One cached thread pool is shared by every task, and each instance posts back through its own
 * main-looper Handler. Every execute call runs on its own. If doInBackground throws, the exception
 * stays on the pool thread and onPostExecute is never called.
 */
package com.motorola.ptt.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs doInBackground on a background thread, then hands its result to onPostExecute on the main
 * thread.
 */
public abstract class AsyncTaskWrapper<Params, Progress, Result> {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    protected abstract Result doInBackground(Params... params);

    protected void onPostExecute(Result result) {
    }

    @SafeVarargs
    public final void execute(final Params... params) {
        EXECUTOR.execute(() -> {
            final Result result = doInBackground(params);
            mMainHandler.post(() -> onPostExecute(result));
        });
    }
}
