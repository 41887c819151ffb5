package com.elmetor.android.redesign.ui;

import android.support.v4.app.Fragment;

import com.elmetor.android.analytics.PebbleAnalyticsLoggers;

/**
 * Base of the app's fragments: each time the fragment is resumed, a view of its page is logged to
 * analytics under getPageName().
 */
public class BaseAnalyticsFragment extends Fragment {

    @Override
    public void onResume() {
        super.onResume();
        String pageName = getPageName();
        if (pageName != null) {
            PebbleAnalyticsLoggers.logScreenOpenedEvent(pageName);
        }
    }

    /**
     * Name under which a view of this page is logged; null logs nothing.
     */
    protected String getPageName() {
        return null;
    }
}
