/*
 * Parcelable value holding an app type code, a display name and an icon bitmap, so the three can
 * be passed between Android components. writeToParcel writes the int, the string, then the bitmap,
 * and CREATOR reads them back in that same order. The bitmap is loaded with Bitmap's class loader
 * and may be null.
 */
package com.elmetor.android.notifications;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class PebbleCustomizeApp implements Parcelable {

    public final int appType;
    public final String name;
    public final Bitmap iconBitmap;

    public PebbleCustomizeApp(final int appType, final String name, final Bitmap iconBitmap) {
        this.appType = appType;
        this.name = name;
        this.iconBitmap = iconBitmap;
    }

    public static final Parcelable.Creator<PebbleCustomizeApp> CREATOR = new Parcelable.Creator<PebbleCustomizeApp>() {
        public PebbleCustomizeApp createFromParcel(Parcel in) {
            final int appType = in.readInt();
            final String name = in.readString();
            final Bitmap iconBitmap = in.readParcelable(Bitmap.class.getClassLoader());
            return new PebbleCustomizeApp(appType, name, iconBitmap);
        }

        public PebbleCustomizeApp[] newArray(int size) {
            return new PebbleCustomizeApp[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(appType);
        dest.writeString(name);
        dest.writeParcelable(iconBitmap, 0);

    }
}
