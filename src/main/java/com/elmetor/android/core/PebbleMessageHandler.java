/*
 * Receives decoded watch responses and names the Endpoint whose messages it handles.
 */
package com.elmetor.android.core;

import com.elmetor.android.comm.Endpoint;
import com.elmetor.android.comm.message.PebbleResponse;

public interface PebbleMessageHandler {
    public void handleMessage(PebbleResponse message);
    public Endpoint getEndpoint();
}
