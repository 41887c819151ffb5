/*
 * Carries an app message summary (transaction id, command, app UUID and string data) across
 * Android Parcel boundaries, and renders it as a small JSON summary for display. writeToParcel and
 * CREATOR must keep the same field order: two ints, the serialized UUID, then the string.
 */
package com.elmetor.android.notifications;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

import org.json.JSONObject;

public class PebbleAppParcel implements Parcelable {

    public final int transactionId;
    public final int command;
    public final UUID uuid;
    public final String data;

    public PebbleAppParcel(final int pTransactionId, final int pCommand, final UUID pApplicationUuid, final String pData) {
        transactionId = pTransactionId;
        command = pCommand;
        uuid = pApplicationUuid;
        data = pData;
    }

    /**
     * Used when only the transaction and command matter; uuid and data stay null, which both the
     * parcel round trip and toJson accept.
     */
    public PebbleAppParcel(final int pTransactionId, final int pCommand) {
        transactionId = pTransactionId;
        command = pCommand;
        uuid = null;
        data = null;
    }

    public static final Parcelable.Creator<PebbleAppParcel> CREATOR = new Parcelable.Creator<PebbleAppParcel>() {
        @Override
        public PebbleAppParcel createFromParcel(Parcel in) {
            final int transactionId = in.readInt();
            final int command = in.readInt();
            // The UUID travels as a Java Serializable, so a null written by writeToParcel reads
            // back as null.
            final UUID uuid = (UUID) in.readSerializable();
            final String data = in.readString();

            return new PebbleAppParcel(transactionId, command, uuid, data);
        }

        @Override
        public PebbleAppParcel[] newArray(int size) {
            return new PebbleAppParcel[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(transactionId);
        dest.writeInt(command);
        dest.writeSerializable(uuid);
        dest.writeString(data);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public JSONObject toJson() {
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("transaction id", transactionId);
            json.put("command", command);

            String cmdStr = null;
            // Only commands 4, 5 and 6 get a readable name; any other value leaves "command
            // string" out of the JSON.
            switch(command) {
                case 5:
                        cmdStr = "ACK";
                        break;
                case 6:
                        cmdStr = "NACK";
                        break;
                case 4:
                        cmdStr = "DATA";
                        break;
            }
            if(cmdStr != null) {
                json.put("command string", cmdStr);
            }

            if(uuid != null) {
                json.put("uuid", uuid.toString());
            }

            // Reports the string's character count, not the data itself; for example, data "abc"
            // gives 3 and null gives 0.
            json.put("data size", (data == null)? 0: data.length());
        } catch (Exception e) {
            // Any exception while building discards the partial object, so toJson returns null.
            json = null;
        }

        return json;
    }

    public String toJsonString() {
        JSONObject json = toJson();
        // Falls back to an empty JSON object text when toJson returned null.
        return (json != null)? json.toString(): "{}";
    }

    @Override
    public String toString() {
        return toJsonString();
    }
}
