package com.elmetor.android.events;

import android.os.Parcelable;

import java.util.UUID;

/**
 *   Carries an AppMessage data parcel addressed to the target app.
 *   A null targetAppUuid is replaced by the all-zero UUID.
 */
public final class AppMessageReceivedEvent extends PebbleBusEvent {

    public final UUID targetAppUuid;
    public final Parcelable pebbleAppDataParcel;
    @SuppressWarnings("unused")
    public final int dbgFlag;

    public AppMessageReceivedEvent(final UUID targetAppUuid, final Parcelable appMessageData) {
        // Null is replaced here so targetAppUuid is never null and toString can use it without a
        // check.
        this.targetAppUuid = (targetAppUuid == null) ? new UUID(0, 0) : targetAppUuid;
        pebbleAppDataParcel = appMessageData;
        dbgFlag = 0;
    }

    /**
     * Same as the two-argument form but keeps the given dbgFlag instead of 0.
     */
    @SuppressWarnings("unused")
    public AppMessageReceivedEvent(final UUID targetAppUuid, final Parcelable appMessageData, int dbgFlag) {
        this.targetAppUuid = (targetAppUuid == null) ? new UUID(0, 0) : targetAppUuid;
        pebbleAppDataParcel = appMessageData;
        this.dbgFlag = dbgFlag;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + ": -->UUID = " + targetAppUuid.toString();
    }

    /** copyOf() and private copy constructor implement the Copy-Constructor pattern.
     *
     * @return a copy of the event, or null if the event is null
     */
    @SuppressWarnings("nls")
    public static AppMessageReceivedEvent copyOf(AppMessageReceivedEvent event) {
        return (event == null) ? null : new AppMessageReceivedEvent(event);
    }
    @SuppressWarnings("nls")
    private AppMessageReceivedEvent(AppMessageReceivedEvent event) {
        // The copy is shallow: it shares the same UUID and Parcelable instances, and only the
        // event object is new.
        this.targetAppUuid = event.targetAppUuid;
        this.pebbleAppDataParcel = event.pebbleAppDataParcel;
        this.dbgFlag = event.dbgFlag;
    }


}
