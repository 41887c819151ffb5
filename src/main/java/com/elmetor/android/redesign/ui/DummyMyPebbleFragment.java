/*
 * Placeholder fragment that opens the My Pebble screen through UiUtils.launchMyPebble once the
 * sliding menu is closed. On resume it launches at once if the menu is already closed; otherwise
 * it registers mOnClosedListener with the host BaseActivity. onPause removes that listener, so no
 * launch happens after the fragment leaves the foreground.
 */
package com.elmetor.android.redesign.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elmetor.android.R;
import com.elmetor.android.redesign.ui.slidingmenu.SlidingMenu;
import com.elmetor.android.util.UiUtils;

public class DummyMyPebbleFragment extends BaseFragment2 {

    /**
     * The launch is skipped when the fragment is detached, because getActivity() then returns
     * null.
     */
    private final SlidingMenu.OnClosedListener mOnClosedListener = new SlidingMenu.OnClosedListener() {

            @Override
            public void onClosed() {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    UiUtils.launchMyPebble(activity);
                }
            }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_pebble, null);
    }

    @Override
    protected String getFragmentTag() {
        return null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setPageTitle(getString(R.string.text_my_pebble_page_title));
    }

    @Override
    public void onResume() {
        super.onResume();

        // The host activity must be a BaseActivity, or this cast throws.
        BaseActivity activity = (BaseActivity) getActivity();

        if (!activity.isMenuShowing()) {
            mOnClosedListener.onClosed();
        } else {
            activity.registerOnMenuClosedListener(mOnClosedListener);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        BaseActivity activity = (BaseActivity) getActivity();
        activity.unregisterOnMenuClosedListener(mOnClosedListener);
    }

    @Override
    protected int getActionbarIcon() {
        return R.drawable.icon_mypebble_drawer;
    }

    @Override
    protected boolean changeActionbarIcon() {
        return true;
    }
}
