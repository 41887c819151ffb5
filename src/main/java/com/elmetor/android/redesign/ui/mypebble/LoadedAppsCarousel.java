package com.elmetor.android.redesign.ui.mypebble;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The horizontal strip of apps loaded on the watch, shown over the watch image on the My Pebble
 * page; the selected app is the one centred in the strip.
 */
public class LoadedAppsCarousel extends Gallery {

    public LoadedAppsCarousel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
