/*
 * Holds one device's display values, fixed at construction; each null argument is replaced by an
 * empty string or an unknown constant, so callers need no null checks on the strings.
 */
package com.elmetor.android.view;

import com.elmetor.android.common.model.ConnectionStatus;
import com.elmetor.android.common.model.PebbleColor;

public class PblDeviceViewModel {

    /**
     * The fields are public final, so they can be read directly as well as through the getters.
     */
    public final String mName;

    public final PebbleColor mColor;

    public final String mInfo;

    public final ConnectionStatus mStatus;


    public PblDeviceViewModel(String name, PebbleColor color, String info, ConnectionStatus status) {

        // For example, a null name and a null status give "" and ConnectionStatus.UNKNOWN.
        mName = name == null ? "" : name;
        mColor = color == null ? PebbleColor.COLOR_UNKNOWN : color;
        mInfo = info == null ? "" : info;
        mStatus = status == null ? ConnectionStatus.UNKNOWN : status;
    }


    public String getName() {
        return mName;
    }


    public PebbleColor getColor() {
        return mColor;
    }


    public String getInfo() {
        return mInfo;
    }


    public ConnectionStatus getStatus() {
        return mStatus;
    }

}
