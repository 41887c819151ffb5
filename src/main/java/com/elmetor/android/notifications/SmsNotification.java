/*
 * Parcelable SMS summary holding sender, body and a timestamp. Sender and body pass through
 * PebbleUtils.ellipsis with limits of 32 and 160 when the object is constructed. The parcel order
 * is timestamp, sender, body, and CREATOR reads them in that same order.
 */
package com.elmetor.android.notifications;

import android.os.Parcel;
import android.os.Parcelable;

import com.elmetor.android.util.PebbleUtils;

public class SmsNotification implements Parcelable
{
    public final String sender;
    public final String body;
    public final long timestamp;

    /**
     * Create a new `SmsNotification` given some inputs.
     * @param pSender The sender string
     * @param pBody The body of the SMS message
     * @param pTimestamp The timestamp associated with the notification
     */
    public SmsNotification(final String pSender, final String pBody, final long pTimestamp)
    {
        // Shortening happens in the constructor, so values rebuilt by CREATOR pass through
        // ellipsis again with the same limits.
        sender = PebbleUtils.ellipsis(pSender, 32);
        body = PebbleUtils.ellipsis(pBody, 160);
        timestamp = pTimestamp;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel pParcel, final int pFlags)
    {
        pParcel.writeLong(this.timestamp);
        pParcel.writeString(this.sender);
        pParcel.writeString(this.body);
    }

    public static final Parcelable.Creator<SmsNotification> CREATOR = new Parcelable.Creator<SmsNotification>()
    {
        @Override
        public SmsNotification createFromParcel(final Parcel pParcel)
        {
            long timestamp = pParcel.readLong();
            String sender = pParcel.readString();
            String body = pParcel.readString();

            return new SmsNotification(sender, body, timestamp);
        }

        @Override
        public SmsNotification[] newArray(final int pSize)
        {
            return new SmsNotification[pSize];
        }
    };
}
