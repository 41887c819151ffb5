package com.elmetor.android.ui;

import android.os.Bundle;
import android.view.ViewGroup;

import com.elmetor.android.redesign.ui.BaseAnalyticsFragment;

/**
 * Base fragment class used by the Pebble app.
 */
public class BaseFragment extends BaseAnalyticsFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected ViewGroup getContainer() {
        // Only valid while the fragment has a view. Before onCreateView or after onDestroyView,
        // getView() is null and this throws.
        return (ViewGroup) getView().getParent();
    }

    /**
     * @return true unless the Fragment has been explicitly detached from the UI
     */
    public boolean isAttached() {
        // This is also true for a fragment that was never added, since isDetached() only reports
        // an explicit detach().
        return !isDetached();
    }

}
