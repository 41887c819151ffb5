package com.elmetor.android.migration;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import com.elmetor.android.AppConfig;
import com.elmetor.android.PebbleApplication;
import com.elmetor.android.core.PebbleConnection;
import com.elmetor.android.migration.activityproxy.MigrationActivityProxy;
import com.elmetor.android.util.DebugUtils;
import com.elmetor.android.util.UiUtils;

import java.lang.ref.WeakReference;

/**
 * Deals with watch FW updates; one element of this is checking in the background how off-date the watch
 *  is, and nagging the user if appropriate (the user doesn't "have to" update).
 *
 * To do so, manages a background thread for fetching the manifest and
 * knows how to spawn the proper onboarding activities.
 *
 * There can be only one active FW version/update nagger per/app.
 */
public class FirmwareUpdateNagger {

    /**
     * Determines how often we ask the server what FW's we could update to.
     */
    private static final long THRESH_UPDATE_INTERVAL_SECS = (1 * 60 * 60 * 3); // [update version every 3 hours(s)]

    // ----------------------------------------------------------------------------------------------------------
    /**
     * Determines how often we nag the user about having an out-of-date watch FW.
     */
    private static final long THRESH_NAG_INTERVAL_SECS = (1 * 60 * 60 * 24); // [nag at most once a day]

    /**
     * new Handler() binds to the Looper of the thread that first loads this class, and posted
     * checks run on that thread.
     */
    private static Handler                                   sUiHandler = new Handler();
    /**
     * Weak, so a fragment that is gone is not kept alive. It is null until a fragment is offered,
     * and again after each nag attempt once the nag interval has passed.
     */
    private static WeakReference<Fragment>                   sFragmentRef;

    private static SharedPreferences getSharedPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(PebbleApplication.getAppContext());
    }

    private static long getTimeNowSecs() {
        return (System.currentTimeMillis() / 1000);
    }

    @SuppressWarnings("nls")
    private static final String PREF_LAST_FW_CHECK_TIME_SECS = "PREF_LAST_FW_CHECK_TIME_SECS";

    /** call when a manifest check is started */
    public static void persistLastCheckedNow() {
        final SharedPreferences.Editor edit = getSharedPrefs().edit();
        edit.putLong(PREF_LAST_FW_CHECK_TIME_SECS, getTimeNowSecs());
        edit.commit();
    }

    @SuppressWarnings("nls")
    private static final String PREF_LAST_FW_NAGGED_TIME_SECS = "PREF_LAST_FW_NAGGED_TIME_SECS";

    /** call when nagging the user */
    public static void persistLastNaggedNow() {
        final SharedPreferences.Editor edit = getSharedPrefs().edit();
        edit.putLong(PREF_LAST_FW_NAGGED_TIME_SECS, getTimeNowSecs());
        edit.commit();
    }

    private static long getLastCheckedSecs() {
        // Returns -1 when never checked, so now minus -1 exceeds any threshold and the first call
        // always fetches.
        return getSharedPrefs().getLong(PREF_LAST_FW_CHECK_TIME_SECS, -1);
    }

    private static long getLastNaggedSecs() {
        return getSharedPrefs().getLong(PREF_LAST_FW_NAGGED_TIME_SECS, -1);
    }

    // ----------------------------------------------------------------------------------------------------------
    /**
     *   Just remembers which firmware the user could update to the last time we checked.
     */
    private static MigrationActivityProxy.SimpleNextFirmwareDescriptor sAvailableFirmware;

    /**
     * Fetches the next-firmware descriptor off the UI thread, then hands the nag decision back to
     * the UI handler.
     */
    private static class ManifestThread extends Thread {
        @Override
        public void run() {
            DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "checking for new manifest in background..");

            final MigrationActivityProxy.SimpleNextFirmwareDescriptor firmwareAvailability =
                    MigrationActivityProxy.externalCheckForNextVersionToUpgradeToForCurrentlyConnectedWatch();
            // Written from this background thread and read on the handler thread; the post below
            // runs after this write.
            sAvailableFirmware = firmwareAvailability; // update FW availability.

            sUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    checkIfUpdateRequiredAndNag();
                }
            });
        }
    }

    /**
     *  Checks if we might need to update the watch firmware, and if we do, handles guiding
     *   the user to do so.
     *
     * -- there is a max interval for how often we check our cached known FW availability.
     * -- there is an additional max interval for how often we /actually update/ what we know we
     *     can update to by hitting the server.
     */
    public static void checkIfFirmwareUpdateRequired(Fragment fragment) {
        final long timeNowSecs = getTimeNowSecs();

        // Stored before the connection check, so even an aborted call replaces the previously
        // offered fragment.
        sFragmentRef = new WeakReference<Fragment>(fragment);

        // 10800 s is 3 hours. For example, a check 4 hours ago gives 14400, which triggers a
        // fetch.
        final long timeSinceCheckSecs = timeNowSecs - getLastCheckedSecs();
        DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "checkIfFirmwareUpdateRequired() timeSinceCheckSecs = " + timeSinceCheckSecs + " / " + THRESH_UPDATE_INTERVAL_SECS);

        if (!PebbleConnection.isConnected()) {
            DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "watch not connected; aborting");
            return;
        }

        if (timeSinceCheckSecs > THRESH_UPDATE_INTERVAL_SECS) {
            DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "need new manifest (time since check)");

            final ManifestThread t = new ManifestThread();
            t.start(); // updates are in background thread
            // Recorded when the fetch starts, not when it ends, so a fetch that fails still waits
            // 3 hours before another.
            persistLastCheckedNow();
        } else {
            DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "too soon after last manifest update");
            // Uses the cached descriptor; if none was fetched in this process, the nag check stops
            // at the null test.
            checkIfUpdateRequiredAndNag();
        }
    }

    /**
     * Runs on the UI handler after a fetch, and otherwise on the caller's thread.
     */
    private static void checkIfUpdateRequiredAndNag() {
        final long timeNowSecs = getTimeNowSecs();
        final long timeSinceNagSecs = timeNowSecs - getLastNaggedSecs();

        DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "checkIfUpdateRequiredAndNag() timeSinceNagSecs = " + timeSinceNagSecs + " / " + THRESH_NAG_INTERVAL_SECS);

        if (!PebbleConnection.isConnected()) {
            DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "watch not connected; aborting");
            return;
        }

        if (sAvailableFirmware == null) {
            DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "no manifest to check");
            return;
        }

        boolean needUpdate = false;
        // An invalid descriptor counts as needing an update, so the user is still nagged when
        // availability is unknown.
        if (!sAvailableFirmware.isValid()) { // err on the side of caution
            DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Failed to determine FW availability (!isValid)");
            needUpdate = true;
        } else if (sAvailableFirmware.isAlreadyUpdatedSoNoUpdatePossible()) {
            DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Firmware is up to date!");
        } else {
            DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Firmware needs updating!");
            needUpdate = true;
        }

        if (needUpdate) {
            // 86400 s allows at most one nag per 24 hours; when it is too soon, the fragment
            // reference is kept.
            if (timeSinceNagSecs > THRESH_NAG_INTERVAL_SECS) {
                DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "want to nag user... checking lifecycle state");

                if (sFragmentRef != null) {
                    final Fragment latestFrag = sFragmentRef.get();
                    // Launch only into a fragment that is resumed, visible and still attached to
                    // an activity.
                    if ( latestFrag!=null && latestFrag.isResumed() && latestFrag.isVisible() ) {
                        final Activity a = latestFrag.getActivity();
                        if (a!=null) {
                            DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "nagging user");
                            // The nag time is saved only when the sequence is actually launched; a
                            // skipped nag leaves it due.
                            persistLastNaggedNow(); // tell persistent state we nagged
                            UiUtils.launchOnboardingFwUpdateSequence(a);
                        }
                    }
                }
                sFragmentRef = null; // always clear so that if we want to check again, we have to reaffirm visibility

            }
        }

    }

}
