package com.elmetor.android.util.async;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A Future completed from outside, typically by the handler that receives the watch's reply.
 * The first setResult (or cancel) completes it; later ones are ignored.
 */
public class PebbleFuture<T> implements Future<T> {

    private final CountDownLatch mDone = new CountDownLatch(1);
    private volatile T mResult;
    private volatile boolean mCancelled = false;

    public synchronized void setResult(T result) {
        if (mDone.getCount() > 0) {
            mResult = result;
            mDone.countDown();
        }
    }

    /**
     * The result set so far, without waiting: null until it is set.
     */
    public T getInternal() {
        return mResult;
    }

    @Override
    public synchronized boolean cancel(boolean mayInterruptIfRunning) {
        if (mDone.getCount() == 0) {
            return false;
        }
        mCancelled = true;
        mDone.countDown();
        return true;
    }

    @Override
    public boolean isCancelled() {
        return mCancelled;
    }

    @Override
    public boolean isDone() {
        return mDone.getCount() == 0;
    }

    @Override
    public T get() throws InterruptedException {
        mDone.await();
        return result();
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException {
        if (!mDone.await(timeout, unit)) {
            throw new TimeoutException();
        }
        return result();
    }

    private T result() {
        if (mCancelled) {
            throw new CancellationException();
        }
        return mResult;
    }
}
