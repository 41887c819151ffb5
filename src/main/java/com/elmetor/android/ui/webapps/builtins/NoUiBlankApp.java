/*
 * No-UI webapp that adds nothing; it only passes the host activity to NoUiWebappBase.
 */
package com.elmetor.android.ui.webapps.builtins;

import android.app.Activity;

import com.elmetor.android.ui.webapps.NoUiWebappBase;

/**
 * Blank no-UI webapp.
 */
public class NoUiBlankApp extends NoUiWebappBase {

    public NoUiBlankApp(Activity hostActivity) {
        super(hostActivity);
    }

}
