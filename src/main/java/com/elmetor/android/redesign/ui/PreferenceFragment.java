package com.elmetor.android.redesign.ui;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A page of preferences that is a BaseFragment2, so it lives in the app's support fragment
 * screens like the other pages.
 *
 * How the preferences are built: a PreferenceScreen can only be made by a PreferenceManager, and
 * PreferenceManager has no public constructor and a hidden inflate method. The one public owner of
 * a PreferenceManager that any activity can host is the framework's
 * android.preference.PreferenceFragment, which cannot go in a support FragmentManager. So this
 * page adds one framework PreferenceFragment (Host, below) to the activity's framework
 * FragmentManager without a container. That fragment inflates the XML, keeps the values in the
 * default shared preferences and owns the ListView of the preferences; this page shows that
 * ListView as its own view and gets the preference clicks through onPreferenceTreeClick.
 */
public abstract class PreferenceFragment extends BaseFragment2 {

    private static final String HOST_TAG = "PreferenceFragment.Host";

    private Host mHost;

    /**
     * The framework fragment that owns the PreferenceManager and the ListView.
     */
    public static class Host extends android.preference.PreferenceFragment {

        PreferenceFragment mOwner;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // One restored after the activity was recreated has no page; its page makes a new one.
            if (mOwner == null) {
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            }
        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
            return mOwner != null && mOwner.onPreferenceTreeClick(preferenceScreen, preference);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHost = new Host();
        mHost.mOwner = this;
        android.app.FragmentManager fm = getActivity().getFragmentManager();
        fm.beginTransaction().add(mHost, HOST_TAG).commit();
        // Runs the host's onCreate now, so the preferences can be added from the caller's onCreate.
        fm.executePendingTransactions();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View list = mHost.getView();
        // After an earlier onDestroyView the list may still sit in the wrapper made for it then.
        if (list.getParent() != null) {
            ((ViewGroup) list.getParent()).removeView(list);
        }
        return list;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mHost.mOwner = null;
        if (mHost.isAdded()) {
            getActivity().getFragmentManager().beginTransaction().remove(mHost).commitAllowingStateLoss();
        }
    }

    /**
     * Called when a preference is clicked. Nested screens open their own dialog before this; the
     * return value says whether the click was handled here.
     */
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        return false;
    }

    public void addPreferencesFromResource(int preferencesResId) {
        mHost.addPreferencesFromResource(preferencesResId);
    }

    public PreferenceScreen getPreferenceScreen() {
        return mHost.getPreferenceScreen();
    }

    public Preference findPreference(CharSequence key) {
        return mHost.findPreference(key);
    }
}
