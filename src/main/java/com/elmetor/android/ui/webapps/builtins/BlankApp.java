package com.elmetor.android.ui.webapps.builtins;

import com.elmetor.android.ui.webapps.WebappGenericBaseFragment;

/**
 * Blank on-screen webapp: a WebView fragment that shows whatever URL the webapp activity loads
 * into it (a watchapp's configuration page, for example).
 */
public class BlankApp extends WebappGenericBaseFragment {

    public BlankApp() {
    }

}
