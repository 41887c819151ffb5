/*
 * Event reporting a watch connection state change for one Bluetooth address, optionally with the
 * state that was being aimed for.
 */
package com.elmetor.android.events;

import com.elmetor.android.Constants;

public class ConnectionChangedEvent extends PebbleBusEvent {

    public final Constants.PebbleConnectionState actualConnectionState;
    public final Constants.PebbleConnectionState desiredConnectionState;
    public final String subjectDeviceBtAddress;

    /**
     * Without a desired state, desiredConnectionState is set to UNKNOWN rather than left null.
     */
    public ConnectionChangedEvent(final String btAddress, final Constants.PebbleConnectionState state) {
        subjectDeviceBtAddress = btAddress;
        actualConnectionState = state;
        desiredConnectionState = Constants.PebbleConnectionState.UNKNOWN;
    }

    /**
     * The three-argument form stores the desired state exactly as the caller passes it.
     */
    public ConnectionChangedEvent(final String btAddress, final Constants.PebbleConnectionState state, Constants.PebbleConnectionState desiredConnectionState) {
        subjectDeviceBtAddress = btAddress;
        actualConnectionState = state;
        this.desiredConnectionState = desiredConnectionState;
    }

    @Override
    public String toString() {
        // A null address prints as (null), for example "ConnectionChangedEvent: addr = (null) ,
        // actual state = UNKNOWN , desired state = UNKNOWN".
        @SuppressWarnings("nls")
        final String r = this.getClass().getSimpleName() + ": addr = " + ((subjectDeviceBtAddress == null) ? "(null)" : subjectDeviceBtAddress) + " , " //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
                + "actual state = " + actualConnectionState.name() + " , desired state = " + desiredConnectionState.name(); //$NON-NLS-1$ //$NON-NLS-2$
        return r;
    }
}
