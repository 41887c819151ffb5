/*
 * Shows the watch apps held in the watch's app banks as a list, where each row has a delete button
 * and, for web apps with UI, a configure button. onCreateView builds the views, then
 * onActivityCreated starts an InstalledAppsLoader over the current PebbleService instance.
 * onLoadFinished hides the spinner and fills WatchappAdapter with the result. Static methods let
 * other code show a launch status line and clear it later; they find the live fragment by its tag
 * and change views on the UI thread. A static Timer and revision counter, shared by all instances,
 * keep a delayed clear from hiding a newer status.
 */
package com.elmetor.android.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetor.android.R;
import com.elmetor.android.comm.message.AppBankStatus.BankInfo;
import com.elmetor.android.core.PebbleService;
import com.elmetor.android.redesign.ui.BaseFragment2;
import com.elmetor.android.ui.loader.InstalledAppsLoader;
import com.elmetor.android.ui.webapps.JsKit;
import com.elmetor.android.ui.webapps.JsKit.JsInstalledApplicationInfo;
import com.elmetor.android.util.DebugUtils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ManageWatchappsFragment extends BaseFragment2 implements LoaderCallbacks<List<BankInfo>> {
    private static final String TAG = ManageWatchappsFragment.class.getSimpleName();
    private static final int LOADER_ID = 0;
    private ListView mWatchappsList;
    private WatchappAdapter mWatchappAdapter;
    private FrameLayout mProgressLayout;
    private Button mGetWatchAppsButton;
    private TextView mLaunchStatusText;
    private int freeBanks = 0;

    /**
     * Shared by all instances and also used as the lock for sLaunchDisplayRevisionCounter; a
     * java.util.Timer runs its tasks on one background thread.
     */
    private static final Timer sLaunchStatusTextDisplayTimer = new Timer();
    /**
     * Raised on every status set; a delayed clear remembers the value it saw and hides the text
     * only if it is still unchanged.
     */
    private static int sLaunchDisplayRevisionCounter = 0;

    /**
     * getInstance and getCurrentlyLoadedClassFragment both look the fragment up under this simple
     * class name.
     */
    public static String makeupFragmentTag() {
        return TAG;
    }

    @Override
    protected String getFragmentTag() {
        return ManageWatchappsFragment.makeupFragmentTag();
    }

    /**
     * Reuses a fragment already registered under the tag; only when none is found is a new one
     * built from the intent.
     */
    public static ManageWatchappsFragment getInstance(FragmentManager frgMgr, int parent, Intent intent) {
        String tag = makeupFragmentTag();
        Fragment fragment = frgMgr.findFragmentByTag(tag);
        ManageWatchappsFragment instance;
        if (fragment == null) {
            instance = newInstance(intent);
        } else {
            instance = (ManageWatchappsFragment) fragment;
        }
        return instance;
    }

    private static ManageWatchappsFragment newInstance(Intent intent) {
        ManageWatchappsFragment instance = new ManageWatchappsFragment();
        Bundle args = intent.getExtras();
        // An intent without extras still yields an empty Bundle, so every instance built here has
        // non-null arguments.
        if (args == null) {
            args = new Bundle();
        }
        instance.setArguments(args);
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_manage_watchapps, container, false);
        mProgressLayout = (FrameLayout) v.findViewById(R.id.layoutProgressSpinner);
        // The spinner stays visible until onLoadFinished replaces it with the list.
        mProgressLayout.setVisibility(View.VISIBLE);
        mGetWatchAppsButton = (Button) v.findViewById(R.id.buttonGetApps);
        mLaunchStatusText = (TextView) v.findViewById(R.id.launchStatusText);
        // findViewById returns null when the inflated layout lacks the view, so the status line is
        // touched only if present; it stays hidden until setWatchAppLaunchingStatus shows it.
        if (mLaunchStatusText != null) {
            mLaunchStatusText.setVisibility(View.INVISIBLE);
        }
        mWatchappAdapter = new WatchappAdapter(getActivity());

        mWatchappsList = ((ListView) v.findViewById(R.id.lvWatchApps));
        mWatchappsList.setAdapter(mWatchappAdapter);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Enabled and rewired on every resume; a tap opens InstallWatchappsActivity.
        if (mGetWatchAppsButton != null) {
            mGetWatchAppsButton.setEnabled(true);
            mGetWatchAppsButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getActivity(), InstallWatchappsActivity.class);
                    startActivity(i);
                }
            });
        }}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setPageTitle(R.string.text_page_title_watch_faces);
        LoaderManager lm = getLoaderManager();
        // initLoader reuses an existing loader with this ID and delivers its last data to
        // onLoadFinished instead of creating a new one.
        lm.initLoader(LOADER_ID, null, this);
    }

    @Override
    public Loader<List<BankInfo>> onCreateLoader(int id, Bundle args) {
        // The loader reads the installed apps through the current PebbleService instance.
        InstalledAppsLoader l = new InstalledAppsLoader(getActivity(), PebbleService.getInstance());
        return l;
    }

    @Override
    public void onLoadFinished(Loader<List<BankInfo>> loader, List<BankInfo> data) {
        switch (loader.getId()) {
            // 0 is LOADER_ID, the only loader this fragment starts.
            case 0:
                // The spinner is swapped for the list once data arrives, even when the list is
                // empty.
                mProgressLayout.setVisibility(View.GONE);
                mWatchappsList.setVisibility(View.VISIBLE);

                //update the list of apps
                mWatchappAdapter.setData(data);
                mWatchappAdapter.notifyDataSetChanged();
                mGetWatchAppsButton.setEnabled(true);
                break;
        }
    }

    /**
     * Count and return the number of free app banks.
     *
     * @param banks array of banks
     * @return count of empty ones
     */
    private int countFreeBanks(BankInfo[] banks) {
        int freeBankCounter = 0;
        for (BankInfo bank : banks) {
            // Only banks whose mOccupied is false are counted; for three banks with one occupied
            // the result is 2, and an empty array gives 0.
            if (!bank.mOccupied) {
                freeBankCounter++;
            }
        }
        return freeBankCounter;
    }


    @Override
    public void onLoaderReset(Loader<List<BankInfo>> loader) {
        // Passing null empties the adapter, so the list no longer shows the old loader's data.
        mWatchappAdapter.setData(null);
    }


    @Override
    protected String getPageName() {
        return "ManageWatchApps";
    }


    /**
     * ArrayAdapter of BankInfo rows, each showing the app name, a delete button and an optional
     * configure button.
     */
    private static class WatchappAdapter extends ArrayAdapter<BankInfo> {

        private final LayoutInflater mInflater;

        public WatchappAdapter(Context context) {
            super(context, R.layout.list_item_watchapp);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final View view;
            // Rows are recycled, so the name, delete listener and configure visibility are set
            // again each time, and a reused row shows nothing of its previous item.
            if (convertView == null) {
                view = mInflater.inflate(R.layout.list_item_watchapp, parent, false);
            } else {
                view = convertView;
            }
            final BankInfo item = getItem(position);
            TextView name = (TextView) view.findViewById(R.id.text_name);
            final ImageButton deleteButton = (ImageButton) view.findViewById(R.id.button_delete);

            name.setText(item.mAppName);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deletion is requested from PebbleService with the app's install ID and bank
                    // index as extras, and the row is removed from the adapter at once without
                    // waiting for a reply.
                    Intent deleteWatchappIntent = new Intent(getContext(), PebbleService.class);
                    deleteWatchappIntent.setAction("com.elmetor.action.WATCHAPP_DELETE");
                    deleteWatchappIntent.putExtra("com.elmetor.action.INSTALLID", item.mAppInstallId);
                    deleteWatchappIntent.putExtra("com.elmetor.action.BANK_ID", item.mBankIdx);
                    getContext().startService(deleteWatchappIntent);
                    remove(item);
                }
            });

            final ImageButton configureButton = (ImageButton) view.findViewById(R.id.button_configure);
            if (configureButton != null) {
                // Looked up by the bank's app UUID; the button becomes visible only for apps JsKit
                // knows as installed web apps that report UI components.
                final JsInstalledApplicationInfo appInfo = JsKit.installedWebappsInfoForUuid(item.mAppUuid);
                configureButton.setVisibility(View.INVISIBLE); // Start buttons out as invisible.
                if ((appInfo != null) && appInfo.doesAppHaveUiComponents()) {
                    configureButton.setVisibility(View.VISIBLE);
                    configureButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            // position tells JsKit which list row the settings request came from.
                            onSettingsGearButtonActivation(appInfo, position);
                        }
                    });
                }
            }

            return view;
        }

        /**
         * Variant with no originating row, passing -1 as the row number.
         */
        private void onSettingsGearButtonActivation(JsInstalledApplicationInfo appInfo) {
            onSettingsGearButtonActivation(appInfo, -1);
        }

        private void onSettingsGearButtonActivation(JsInstalledApplicationInfo appInfo, int optOriginatingListItemNumber) {
            if (appInfo != null) {
                JsKit.jsKitAccess().onSettingsGearButtonActivation(appInfo, optOriginatingListItemNumber);
                // Redraws the rows after JsKit has handled the settings request.
                this.notifyDataSetChanged();
            }
        }

        public void setData(List<BankInfo> data) {
            // Clears first so the adapter always matches the latest list, and null leaves it
            // empty; for a list of 4 banks it ends with those 4 in the same order.
            clear();
            if (data != null) {
                for (int i = 0; i < data.size(); i++) {
                    add(data.get(i));
                }
            }
        }
    }

    /**
     * Each constant carries the text that setWatchAppLaunchingStatus puts into mLaunchStatusText.
     */
    public enum WatchAppLaunchingStatusE {
        __INVALID__("__INVALID__"),
        ConfigurationSelected("Launching app on watch to complete configuration..."),
        Failed("Failed to complete launch sequence");

        WatchAppLaunchingStatusE(final String pTextDisplay) {
            textDisplay = pTextDisplay;
        }

        String textDisplay;
    }

    /**
     * Posts to the UI thread of whatever activity JsKit has available, raises the revision so any
     * pending delayed clear is skipped, then shows the text with the label in parentheses: Failed
     * with "MyApp" gives "Failed to complete launch sequence (MyApp)", and a null label adds
     * nothing. Any exception, including one from having no loaded fragment, is logged rather than
     * thrown.
     */
    public static void setWatchAppLaunchingStatus(final WatchAppLaunchingStatusE status,
                                                  final String appIdDisplayLabel) {
        JsKit.runOnAvailableActivityUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (sLaunchStatusTextDisplayTimer) {
                        ++sLaunchDisplayRevisionCounter;
                    }
                    ManageWatchappsFragment fragment = getCurrentlyLoadedClassFragment();
                    fragment.mLaunchStatusText.setText(status.textDisplay
                            + (appIdDisplayLabel == null ? "" : (" (" + appIdDisplayLabel + ")")));
                    fragment.mLaunchStatusText.setVisibility(View.VISIBLE);
                } catch (Exception ex) {
                    DebugUtils.logException(ex);
                }
            }
        });
    }

    public static void clearWatchAppLaunchingStatus(long afterDelaySeconds) {
        // A zero or negative delay hides the status at once, through the UI thread.
        if (afterDelaySeconds <= 0) {
            JsKit.runOnAvailableActivityUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ManageWatchappsFragment fragment = getCurrentlyLoadedClassFragment();
                        fragment.mLaunchStatusText.setVisibility(View.INVISIBLE);
                    } catch (Exception ex) {
                        DebugUtils.logException(ex);
                    }
                }
            });
        } else {
            // Holding the lock makes reading the revision and scheduling the task one step with
            // respect to increments.
            synchronized (sLaunchStatusTextDisplayTimer) {
                // Skip the delayed clear if a newer status has been shown in the meantime.
                final int localDisplayRev = sLaunchDisplayRevisionCounter;
                // The delay is given to the Timer in milliseconds, so 3 seconds becomes 3000.
                sLaunchStatusTextDisplayTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        synchronized (sLaunchStatusTextDisplayTimer) {
                            // Example: clear(3) captures revision 5; if a status set within those
                            // 3 seconds raises it to 6, this task returns and the new text stays
                            // visible.
                            if (localDisplayRev != sLaunchDisplayRevisionCounter) {
                                return;
                            }
                        }

                        // The TimerTask runs on the Timer's background thread, so the hide is
                        // posted back to the UI thread, where views must be changed.
                        JsKit.runOnAvailableActivityUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    ManageWatchappsFragment fragment = getCurrentlyLoadedClassFragment();
                                    fragment.mLaunchStatusText.setVisibility(View.INVISIBLE);
                                } catch (Exception ex) {
                                    DebugUtils.logException(ex);
                                }
                            }
                        });
                    }
                }, afterDelaySeconds * 1000L);
            }
        }
    }

    /**
     * Returns null when there is no fragment manager, no fragment under makeupFragmentTag(), or
     * any lookup or cast fails. Callers must handle null.
     */
    public static ManageWatchappsFragment getCurrentlyLoadedClassFragment() {
        try {
            FragmentManager fragmentManager = JsKit.jsKitAccess().getMainActivityTempRef().getSupportFragmentManager();
            if (fragmentManager != null) {
                return (ManageWatchappsFragment)
                        fragmentManager.findFragmentByTag(makeupFragmentTag());
            }
        } catch (Exception ignored) {
        }
        return null;
    }


    @Override
    protected boolean shouldShowSearchOption() {
        return true;
    }
}
