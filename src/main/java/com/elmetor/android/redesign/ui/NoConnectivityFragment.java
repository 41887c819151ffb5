/*
 * Shows a static page for when there is no network connection. getInstance reuses the fragment
 * already registered under the class-name tag, or builds a new one whose arguments are the
 * intent's extras. onCreateView inflates the error layout and clears the page title.
 */
package com.elmetor.android.redesign.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elmetor.android.R;

public class NoConnectivityFragment extends BaseFragment2 {
    
    private static final String TAG = NoConnectivityFragment.class.getSimpleName();
    
    public static String makeupFragmentTag() {
        return TAG;
    }
    
    @Override
    protected String getFragmentTag() {
        return makeupFragmentTag();
    }
    
    public static NoConnectivityFragment getInstance(FragmentManager frgMgr, int parent, Intent intent) {
        String tag = makeupFragmentTag();
        Fragment fragment = frgMgr.findFragmentByTag(tag);
        NoConnectivityFragment instance;
        if (fragment == null) {
            instance = newInstance(intent);
        } else {
            instance = (NoConnectivityFragment) fragment;
        }
        return instance;
    }
    
    private static NoConnectivityFragment newInstance(Intent intent) {
        NoConnectivityFragment instance = new NoConnectivityFragment();
        // An intent without extras returns null here, so an empty Bundle is set instead and the
        // fragment always carries a non-null arguments Bundle.
        Bundle args = intent.getExtras();
        if (args == null) {
            args = new Bundle();
        }
        instance.setArguments(args);
        return instance;
    }
    
    @Override
    protected String getPageName() {
        return null;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A null root means the container's layout params are not applied to the inflated view.
        View rootView = inflater.inflate(R.layout.fragment_internet_connection_error, null);
        setPageTitle("");
        return rootView;
    }
}
