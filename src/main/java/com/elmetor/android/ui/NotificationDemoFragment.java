/*
 * Shows the phone-notification demo screen. onCreateView inflates its layout and hands the root
 * view and activity to NotificationDemoUtils, which attaches the click handlers. getInstance
 * reuses a fragment already registered under the class-name tag, or creates one whose arguments
 * are the intent's extras, or an empty Bundle if there are none. The page title is set in
 * onActivityCreated, once the hosting activity exists.
 */
package com.elmetor.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elmetor.android.R;
import com.elmetor.android.redesign.ui.BaseFragment2;
import com.elmetor.android.util.NotificationDemoUtils;

public class NotificationDemoFragment extends BaseFragment2 {

    private static final String TAG = NotificationDemoFragment.class.getSimpleName();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_notif_demo, container, false);
        // Handlers are attached to each freshly inflated view, so a recreated view gets them
        // again.
        NotificationDemoUtils.setupDemoClickHandlers(v, getActivity());
        return v;
    }

    public static String makeupFragmentTag() {
        return TAG;
    }

    @Override
    protected String getFragmentTag() {
        return NotificationDemoFragment.makeupFragmentTag();
    }

    public static NotificationDemoFragment getInstance(FragmentManager frgMgr, int parent, Intent intent) {
        String tag = makeupFragmentTag();
        Fragment fragment = frgMgr.findFragmentByTag(tag);
        NotificationDemoFragment instance;
        if (fragment == null) {
            instance = newInstance(intent);
        } else {
            instance = (NotificationDemoFragment) fragment;
        }
        return instance;
    }

    private static NotificationDemoFragment newInstance(Intent intent) {
        NotificationDemoFragment instance = new NotificationDemoFragment();
        Bundle args = intent.getExtras();
        if (args == null) {
            args = new Bundle();
        }
        instance.setArguments(args);
        return instance;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setPageTitle(R.string.text_title_phone_notifications);
    }


    @Override
    protected String getPageName() {
        return "NotificationDemo";
    }
}
