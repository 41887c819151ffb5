/*
 * Carries the result of a firmware-update check: the latest and current version strings with their
 * timestamps, plus an update URL. It implements Parcelable so that Android can pass it between
 * components or processes. writeToParcel and CREATOR must keep the same field order.
 */
package com.elmetor.android.model;

import android.os.Parcel;
import android.os.Parcelable;

public class CheckFirmwareUpdateResult implements Parcelable {
    public final long latestTimestamp;
    public final String latestVersion;
    public final String updateUrl;
    public final long currentTimestamp;
    public final String currentVersion;

    public CheckFirmwareUpdateResult(long latestTimestamp, String latestVersion,
                                     String updateUrl, long currentTimestamp, String currentVersion) {
        this.latestTimestamp = latestTimestamp;
        this.latestVersion = latestVersion;
        this.updateUrl = updateUrl;
        this.currentTimestamp = currentTimestamp;
        this.currentVersion = currentVersion;
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is long, string, string, long, string; createFromParcel reads in the
        // same order, so changing one without the other mixes up the fields.
        dest.writeLong(latestTimestamp);
        dest.writeString(latestVersion);
        dest.writeString(updateUrl);
        dest.writeLong(currentTimestamp);
        dest.writeString(currentVersion);
    }

    public static final Parcelable.Creator<CheckFirmwareUpdateResult> CREATOR
            = new Parcelable.Creator<CheckFirmwareUpdateResult>() {
        public CheckFirmwareUpdateResult createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the reads follow the write order and land
            // in the matching constructor parameters; a null string that was written reads back as
            // null.
            return new CheckFirmwareUpdateResult(in.readLong(), in.readString(), in.readString(), in.readLong(), in.readString());
        }

        // The Parcelable contract requires this for typed arrays; the returned array holds only
        // nulls.
        public CheckFirmwareUpdateResult[] newArray(int size) {
            return new CheckFirmwareUpdateResult[size];
        }
    };
}
