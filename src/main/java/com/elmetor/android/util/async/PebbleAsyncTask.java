package com.elmetor.android.util.async;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A task handed to an executor (it is a Runnable) whose result is read as a Future. Subclasses
 * put the work in compute() and may report through the hooks; onCompletion is called once when
 * the task ends, whether it returned, threw or was cancelled. cancel(true) interrupts the thread
 * running compute().
 */
public abstract class PebbleAsyncTask<T> implements Runnable, Future<T> {

    private final FutureTask<T> mTask = new FutureTask<T>(new Callable<T>() {
        @Override
        public T call() throws Exception {
            return compute();
        }
    }) {
        @Override
        protected void done() {
            T result = null;
            Throwable exception = null;
            boolean cancelled = isCancelled();
            if (!cancelled) {
                try {
                    result = get();
                } catch (ExecutionException e) {
                    exception = e.getCause();
                } catch (InterruptedException e) {
                    exception = e;
                } catch (CancellationException e) {
                    cancelled = true;
                }
            }
            onCompletion(result, exception, cancelled);
        }
    };

    protected abstract T compute() throws Exception;

    /**
     * Called once when the task ends: with the result, or the exception compute() threw, or
     * isCancelled true.
     */
    protected void onCompletion(T result, Throwable exception, boolean isCancelled) {
    }

    protected void onProgress(int current, int max) {
    }

    protected void onStateChange(String state) {
    }

    protected void onFailure(int errorCode) {
    }

    private volatile boolean mRunning = false;

    /** True while run() is executing compute() and its completion. */
    public boolean isRunning() {
        return mRunning;
    }

    @Override
    public void run() {
        mRunning = true;
        try {
            mTask.run();
        } finally {
            mRunning = false;
        }
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return mTask.cancel(mayInterruptIfRunning);
    }

    @Override
    public boolean isCancelled() {
        return mTask.isCancelled();
    }

    @Override
    public boolean isDone() {
        return mTask.isDone();
    }

    @Override
    public T get() throws InterruptedException, ExecutionException {
        return mTask.get();
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return mTask.get(timeout, unit);
    }
}
