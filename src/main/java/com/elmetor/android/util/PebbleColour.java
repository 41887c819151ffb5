package com.elmetor.android.util;

import com.elmetor.android.R;

/**
 * The case colour of a watch, as the watch stores it in its factory registry ("mfg_color", a
 * 4-byte int). Each colour has a large image (watch icon) and a small one (drawer and lists).
 */
public enum PebbleColour {
    COLOUR_UNKNOWN(0, R.drawable.watch_icon_unknown, R.drawable.watch_drawer_unknown),
    COLOUR_BLACK(1, R.drawable.watch_icon_black, R.drawable.watch_drawer_black),
    COLOUR_WHITE(2, R.drawable.watch_icon_white, R.drawable.watch_drawer_white),
    COLOUR_RED(3, R.drawable.watch_icon_red, R.drawable.watch_drawer_red),
    COLOUR_ORANGE(4, R.drawable.watch_icon_orange, R.drawable.watch_drawer_orange),
    COLOUR_GREY(5, R.drawable.watch_icon_grey, R.drawable.watch_drawer_grey);

    private final int mIntValue;
    private final int mIconImageResource;
    private final int mDrawerImageResource;

    private PebbleColour(int intValue, int iconImageResource, int drawerImageResource) {
        mIntValue = intValue;
        mIconImageResource = iconImageResource;
        mDrawerImageResource = drawerImageResource;
    }

    /** The registry value; also the form kept in the preferences. */
    public int getIntValue() {
        return mIntValue;
    }

    /** Any value the watch may report that is not listed here gives COLOUR_UNKNOWN. */
    public static PebbleColour fromInt(int value) {
        for (PebbleColour colour : values()) {
            if (colour.mIntValue == value) {
                return colour;
            }
        }
        return COLOUR_UNKNOWN;
    }

    public static int getIconImageResource(PebbleColour colour) {
        return colour.mIconImageResource;
    }

    public static int getDrawerImageResource(PebbleColour colour) {
        return colour.mDrawerImageResource;
    }
}
