/*
 * Shows developer-connection controls: a checkable toggle that enables or disables the
 * DeveloperConnectionManager held by the running PebbleService, plus text for the listening
 * address and whether a client is connected. Views are bound in initializeViews, and
 * updateDeveloperConnectionStatus re-reads the manager state after the views are built and after
 * each toggle, so the checkbox ends up matching what the manager reports. While resumed, the
 * fragment is registered with PackageInstaller as an install-status sink, and it reacts only to
 * failed installs caused by a wrong SDK version, by offering a firmware update dialog.
 */
package com.elmetor.android.redesign.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.elmetor.android.Constants;
import com.elmetor.android.R;
import com.elmetor.android.analytics.PebbleAnalyticsLoggers;
import com.elmetor.android.appmanage.PackageInstaller;
import com.elmetor.android.comm.dev.DeveloperConnectionManager;
import com.elmetor.android.core.PebbleService;
import com.elmetor.android.model.PebbleBundleFile;
import com.elmetor.android.util.PebbleUtils;
import com.elmetor.android.util.UiUtils;

public class DeveloperFragment extends BaseFragment2 implements PackageInstaller.InstallStatusSinkI {
    private static final String TAG = DeveloperFragment.class.getSimpleName();

    private TextView mConnectionStatus;
    private TextView mServerIpAddr;
    private CheckedTextView mServerEnabled;
    private TextView mConnectionMgrStatus;

    /**
     * The tag is the simple class name, so getInstance can find an instance that the fragment
     * manager already holds under it.
     */
    public static String makeupFragmentTag() {
        return TAG;
    }

    @Override
    protected String getFragmentTag() {
        return makeupFragmentTag();
    }

    /**
     * Returns the fragment already registered under the class tag, or a new one built from the
     * intent's extras; this method does not add or show the fragment, and containerId plays no
     * part in the lookup.
     */
    public static DeveloperFragment getInstance(FragmentManager frgMgr, int containerId, Intent intent) {
        final String tag = makeupFragmentTag();
        Fragment fragment = frgMgr.findFragmentByTag(tag);
        DeveloperFragment instance = null;
        if (fragment == null) {
            instance = newInstance(intent);
        } else {
            instance = (DeveloperFragment) fragment;
        }
        return instance;
    }

    /**
     * The intent's extras become the fragment arguments, and an empty Bundle is used when there
     * are none, so getArguments() is non-null for fragments built here. HomeActivity passes a
     * fresh Intent, which takes the empty-Bundle path.
     */
    private static DeveloperFragment newInstance(Intent intent) {
        DeveloperFragment instance = new DeveloperFragment();
        Bundle args = intent.getExtras();
        if (args == null) {
            args = new Bundle();
        }
        instance.setArguments(args);
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_developer, null);
        setPageTitle(R.string.menu_dev_options);
        initializeViews(rootView);
        return rootView;
    }

    private void initializeViews(final View rootView) {
        mConnectionStatus = (TextView) rootView.findViewById(R.id.connection_status);
        mServerIpAddr = (TextView) rootView.findViewById(R.id.server_ip_addr);
        mServerEnabled = (CheckedTextView) rootView.findViewById(R.id.connection_enabled_tv);
        // With no service instance the click only shows a toast and leaves the checkbox as it was;
        // otherwise the box is toggled first, and its new state decides whether the manager is
        // enabled or disabled.
        mServerEnabled.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PebbleService service = PebbleService.getInstance();
                if (service == null) {
                    Toast.makeText(DeveloperFragment.this.getActivity(), R.string.text_service_not_connected, Toast.LENGTH_SHORT).show();
                } else {
                    ((CheckedTextView) v).toggle();
                    if (((CheckedTextView) v).isChecked()) {
                        service.getDeveloperConnectionManager().enable();
                    } else {
                        service.getDeveloperConnectionManager().disable();
                    }
                    // Re-reading afterwards sets the checkbox from the manager's isEnabled(), so
                    // the box shows the reported state rather than just the toggled one.
                    updateDeveloperConnectionStatus();
                }
            }
        });

        mConnectionMgrStatus = (TextView) rootView.findViewById(R.id.conn_mgr_status);

        updateDeveloperConnectionStatus();
    }

    /**
     * Has three outcomes: a missing service and a disabled manager both show the stopped text and
     * uncheck the box, while an enabled manager checks the box, shows the Wi-Fi address and sets
     * the connected or disconnected text. mServerIpAddr and mConnectionMgrStatus are written only
     * in the enabled branch, so they keep their previous text after the server stops.
     */
    private void updateDeveloperConnectionStatus() {
        PebbleService pebbleService = PebbleService.getInstance();

        if (pebbleService == null) {
            mConnectionStatus.setText(R.string.text_server_stopped);
            mServerEnabled.setChecked(false);
        } else {
            DeveloperConnectionManager manager = PebbleService.getInstance().getDeveloperConnectionManager();

            if (!manager.isEnabled()) {
                mConnectionStatus.setText(R.string.text_server_stopped);
                mServerEnabled.setChecked(false);
            } else {
                mServerEnabled.setChecked(true);
                String ipAddr = PebbleUtils.Networking.defaultWifiIP();
                String ipAddrText = "Unknown IP";

                if (TextUtils.isEmpty(ipAddr)) {
                    mServerIpAddr.setText("");
                } else {
                    mServerIpAddr.setText(ipAddr);
                    ipAddrText = ipAddr;
                }

                // String.format fills the resource's placeholder with the chosen address text.
                String connStatus = String.format(getString(R.string.text_server_listening_on), ipAddrText);
                mConnectionStatus.setText(connStatus);

                if (manager.isConnected()) {
                    mConnectionMgrStatus.setText(R.string.text_connected1);
                } else {
                    mConnectionMgrStatus.setText(R.string.text_disconnected1);
                }
            }
        }
    }

    @Override
    protected String getPageName() {
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registration runs on every resume and is undone in onPause, so install callbacks arrive
        // only while the fragment is in the foreground; any exception from the installer is
        // swallowed and the screen keeps working without install feedback.
        try {
            PackageInstaller.instance().registerForInstallStatus(this);
        } catch (Exception e) {
            // ignored
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            PackageInstaller.instance().deregisterForInstallStatus(this);
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * The other sink callbacks have no effect here; only installProgress reacts.
     */
    @Override
    public void bundleFileParsed(PebbleBundleFile bundleFile) {}

    @Override
    public void installQueued(Uri uri, long serial) {}

    @Override
    public void installStarted(Uri uri, long serial) {}

    @Override
    public void installProgress(Uri uri, long serial, int value, int valueForComplete,
                                    PackageInstaller.InstallStatusMilestoneE valueContext, int errorCode) {
        // The dialog appears only for a non-success milestone whose errorCode equals the ordinal
        // of WRONG_SDK_VERSION; every other failure code and all progress updates are ignored.
        // Because the match is by ordinal, reordering BundleLoadResult changes which failure
        // triggers the dialog.
        if (valueContext.isNonSuccess()) {
            if (errorCode ==  Constants.BundleLoadResult.WRONG_SDK_VERSION.ordinal()) {
                UiUtils.showCancelDialog(getActivity(), getString(R.string.title_install_failed_fw_version),
                        getString(R.string.msg_need_to_update_fw_to_install),
                        getString(R.string.update_pebble), getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The positive button logs an analytics tap, then starts the
                                // firmware update flow only if the fragment is still attached to
                                // an activity when the button is pressed.
                                PebbleAnalyticsLoggers.logButtonTappedEvent("update", "MyPebble");
                                if (getActivity() != null)
                                    UiUtils.launchOnboardingFwUpdateSequence(getActivity());
                            }
                        });
            }
        }
    }
}
