// Stand-in for the AsyncJob library (com.arasthel.asyncjob), which no registry serves: a job runs
// its background block on an executor and then hands the result to its finish block on the main
// thread.
package com.arasthel.asyncjob;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncJob<T> {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "AsyncJob");
        thread.setDaemon(true);
        return thread;
    });
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private final AsyncAction<T> backgroundAction;
    private final AsyncResultAction<T> resultAction;

    private AsyncJob(AsyncAction<T> backgroundAction, AsyncResultAction<T> resultAction) {
        this.backgroundAction = backgroundAction;
        this.resultAction = resultAction;
    }

    /**
     * Runs the background block on the executor. Its result goes to the finish block on the main
     * thread. If the background block throws, the exception is printed and the finish block does
     * not run.
     */
    public void start() {
        EXECUTOR.execute(() -> {
            final T result = backgroundAction != null ? backgroundAction.doAsync() : null;
            if (resultAction != null) {
                MAIN_HANDLER.post(() -> resultAction.onResult(result));
            }
        });
    }

    public interface AsyncAction<T> {
        T doAsync();
    }

    public interface AsyncResultAction<T> {
        void onResult(T result);
    }

    public static class AsyncJobBuilder<T> {

        private AsyncAction<T> backgroundAction;
        private AsyncResultAction<T> resultAction;

        public AsyncJobBuilder<T> doInBackground(AsyncAction<T> action) {
            this.backgroundAction = action;
            return this;
        }

        public AsyncJobBuilder<T> doWhenFinished(AsyncResultAction<T> action) {
            this.resultAction = action;
            return this;
        }

        public AsyncJob<T> create() {
            return new AsyncJob<>(backgroundAction, resultAction);
        }
    }
}
