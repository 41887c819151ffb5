package com.elmetor.android.util.async;

import java.util.concurrent.CountDownLatch;

/**
 * Wraps a step that is posted to another thread (such as the UI thread) so that the poster can
 * wait until the step has run.
 */
public class SyncStepRunnable implements Runnable {

    private final Runnable mStep;
    private final CountDownLatch mFinished = new CountDownLatch(1);

    private SyncStepRunnable(Runnable step) {
        mStep = step;
    }

    public static SyncStepRunnable newRunnable(Runnable step) {
        return new SyncStepRunnable(step);
    }

    @Override
    public void run() {
        try {
            mStep.run();
        } finally {
            mFinished.countDown();
        }
    }

    /**
     * Blocks until run() has finished. With uninterruptibly true an interrupt does not end the
     * wait (the thread's interrupt flag is set again afterwards); with false it does.
     */
    public void waitForRunToFinish(boolean uninterruptibly) {
        boolean interrupted = false;
        while (true) {
            try {
                mFinished.await();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
                if (!uninterruptibly) {
                    break;
                }
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
