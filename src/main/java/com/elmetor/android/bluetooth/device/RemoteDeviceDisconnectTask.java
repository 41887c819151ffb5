/*
 * Runs a disconnect of one RemoteDevice as a background task. doInBackground closes the device's
 * connection resources and reports whether that worked. The base task's success and failure
 * callbacks are passed on to two abstract hooks that subclasses implement. Cancelling clears the
 * device reference, so a background run after cancel does nothing and returns false.
 */
package com.elmetor.android.bluetooth.device;

import com.elmetor.android.common.core.async.PblAsyncTask;
import com.elmetor.android.common.core.trace.Trace;

import java.io.IOException;

abstract class RemoteDeviceDisconnectTask extends PblAsyncTask {

    private static final String TAG = RemoteDeviceDisconnectTask.class.getSimpleName();

    private RemoteDevice mRemoteDevice = null;


    RemoteDeviceDisconnectTask(RemoteDevice remoteDevice) throws IllegalArgumentException {
        super();
        if (null == remoteDevice) {
            throw new IllegalArgumentException("'remoteDevice' cannot be null!");
        }
        mRemoteDevice = remoteDevice;
    }

    @Override
    public void cancel() {
        super.cancel();
        mRemoteDevice = null;
    }

    @Override
    public boolean doInBackground() {
        Trace.debug(TAG, "doInBackground()");

        boolean success = false;
        // success stays false when the task was cancelled, or when closing throws an IOException,
        // which is logged and not rethrown.
        if (null != mRemoteDevice) {
            try {
                mRemoteDevice.closeConnectionResources();
                success = true;
            } catch (final IOException e) {
                Trace.error(TAG, "Error disconnecting", e);
            }
        }

        return success;
    }

    @Override
    public void onTaskSuccess() {
        onDisconnectTaskSuccess();
    }

    @Override
    public void onTaskFailed() {
        onDisconnectTaskFailure();
    }

    abstract void onDisconnectTaskSuccess();

    abstract void onDisconnectTaskFailure();

}
