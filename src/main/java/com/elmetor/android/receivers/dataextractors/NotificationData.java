/*
 * Immutable value holding a notification type, sender and message. Equality and hashing cover all
 * three fields, which the Hangouts extractor relies on to detect repeats.
 */
package com.elmetor.android.receivers.dataextractors;

import com.elmetor.android.Constants;

public class NotificationData {
    private final Constants.NotificationType mType;
    private final String mSender;
    private final String mMessage;

    /**
     * A null argument throws IllegalArgumentException, so no constructed instance holds a null
     * field; equals and hashCode dereference the fields without checks because of this.
     */
    NotificationData(Constants.NotificationType type, String sender, String message) {
        mType = type;
        mSender = sender;
        mMessage = message;

        if (type == null || sender == null || message == null) {
            throw new IllegalArgumentException("NotificationData must not have null" +
                    " strings.");
        }
    }

    public Constants.NotificationType getType() {
        return mType;
    }

    public String getSender() {
        return mSender;
    }

    public String getMessage() {
        return mMessage;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NotificationData that = (NotificationData) o;

        // True only when message, sender and type all match; types are compared by identity.
        return !(!mMessage.equals(that.mMessage) || !mSender.equals(that.mSender) ||
                mType != that.mType);

    }

    @Override
    public int hashCode() {
        int result = mType.hashCode();
        result = 31 * result + mSender.hashCode();
        result = 31 * result + mMessage.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // The type is left out of this text.
        return "NotificationData{" +
                "mSender='" + mSender + '\'' +
                ", mMessage='" + mMessage + '\'' +
                '}';
    }
}
