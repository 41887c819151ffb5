/*
 * Records app-migration and firmware-update progress in an Android Bundle that carries a marker
 * key, plus an optional device identifier that binds the state to one watch. Every public method
 * first checks for the marker: a null or unmarked bundle is returned unchanged by the setters,
 * yields ErrorBadProcessStateParam from the enum queries and an empty string from
 * queryForWhichDevice. Device identifiers are stored trimmed and compared trimmed and lowercased.
 * The setters write into the same Bundle and return it, so calls can be chained on one instance.
 */
package com.elmetor.android.migration;

import android.os.Bundle;

/**
 *   [plumbing for FW updates and app migrations]
 *
 *    State is kept in a "process state" Bundle, marked by BUNDLE_IS_PROCESS_STATE_CHECK_KEY.
 */
@SuppressWarnings("nls")
public class MigrationAndUpdateStateKeeper {

    //
    // Keys for the process state bundle, so that this state can always be queried from the same bundle.
    //

    private static final String BUNDLE_IS_PROCESS_STATE_CHECK_KEY = "BUNDLE_IS_PROCESS_STATE";

    /**
     * The attempted, success and failed flags are always written together as a set of three by the
     * flag methods, while the done flag is set and removed on its own.
     */
    private static final String BPSTATE_KEY__APP_MIGRATION_ATTEMPTED = "migration_attempt";
    private static final String BPSTATE_KEY__APP_MIGRATION_COMPLETE_SUCCESS = "migration_ftw";
    private static final String BPSTATE_KEY__APP_MIGRATION_SOME_FAILED = "migration_fails";
    private static final String BPSTATE_KEY__APP_MIGRATION_MARKED_AS_DONE = "migration_irrelevant";

    // Makes "for this device" semantics explicit.
    private static final String BPSTATE_KEY__FOR_DEVICE_ID_OR_BTADDRESS = "device_id";

    /**
     * Holds only the marker with no device bound, so the first checkForThisDeviceAndSet call will
     * claim it for whichever device it is given.
     */
    public static Bundle newProcessStateBundle() {
        final Bundle b = new Bundle();
        b.putBoolean(BUNDLE_IS_PROCESS_STATE_CHECK_KEY,true);
        return b;
    }

    /**
     * Creates a process state bundle tied to the given device (trimmed), if one is given.
     */
    public static Bundle newProcessStateBundle(final String deviceNameAndOrPebAddress) {
        final Bundle b = new Bundle();
        b.putBoolean(BUNDLE_IS_PROCESS_STATE_CHECK_KEY,true);
        // A null device leaves the key absent instead of storing an empty string.
        if (deviceNameAndOrPebAddress!=null) {
            b.putString(BPSTATE_KEY__FOR_DEVICE_ID_OR_BTADDRESS, deviceNameAndOrPebAddress.trim());
        }
        return b;
    }

    public static boolean isBundleProcessStateBundle(final Bundle maybeProcessStateBundle) {
        if (maybeProcessStateBundle==null) return false;
        // Only the marker's presence counts, not its value, so a bundle holding it as false still
        // passes; null is rejected here, which is how every other method rejects null.
        return maybeProcessStateBundle.containsKey(BUNDLE_IS_PROCESS_STATE_CHECK_KEY);
    }

    /**
     * @return Will return @param processState
     */
    public static Bundle forThisDevice(final Bundle processState, final String deviceNameAndOrPebAddress) {
        if (!isBundleProcessStateBundle(processState)) return processState;
        // Precondition: the device string must not be null, because it is trimmed before being
        // stored.
        processState.putString(BPSTATE_KEY__FOR_DEVICE_ID_OR_BTADDRESS, deviceNameAndOrPebAddress.trim());
        return processState;
    }

    public static String queryForWhichDevice(final Bundle processState) {
        if (!isBundleProcessStateBundle(processState)) return "";
        // Both an unmarked bundle and an unbound one give "", and the stored case is kept, so
        // callers lowercase the result before comparing.
        return processState.getString(BPSTATE_KEY__FOR_DEVICE_ID_OR_BTADDRESS, "");
    }

    /** @return null if not a process state bundle. */
    private static Boolean prvQueryIfForNoDevice(final Bundle processState) {
        // Three-valued result: null for an unmarked bundle, true when no device is bound or the
        // bound value is empty, and false otherwise.
        if (!isBundleProcessStateBundle(processState)) return null;
        if (!processState.containsKey(BPSTATE_KEY__FOR_DEVICE_ID_OR_BTADDRESS)) return true;

        final String deviceFor = queryForWhichDevice(processState).toLowerCase();
        // An entry trimmed down to nothing, for example forThisDevice given "   ", is stored as ""
        // and is removed here, so later checks see the key as absent.
        if (deviceFor.isEmpty()) {
            // self-fixing behavior: drop an empty device entry
            processState.remove(BPSTATE_KEY__FOR_DEVICE_ID_OR_BTADDRESS);
            return true;
        }
        return false;
    }

    /**
     * Yes and No answer the query; ErrorBadProcessStateParam means the bundle was null or lacked
     * the marker.
     */
    public static enum TrueFalseQueryResultE {
         __INVALID__
        ,Yes
        ,No
        ,ErrorBadProcessStateParam
        ;
    }

    public static TrueFalseQueryResultE queryIfForThisDevice(final Bundle processState, final String deviceIdOrBtAddress) {
        if (!isBundleProcessStateBundle(processState)) return TrueFalseQueryResultE.ErrorBadProcessStateParam;

        // A null device can never match, so it answers No before any comparison is made.
        if (deviceIdOrBtAddress==null) {
            return TrueFalseQueryResultE.No;
        }

        final String thisDeviceIdLcase = deviceIdOrBtAddress.trim().toLowerCase();
        // An unbound bundle compares against "", so it matches only a device that trims to empty;
        // a stored "AA:BB" matches " aa:bb " because both sides are lowercased.
        final String forWhichDeviceIdLcase = queryForWhichDevice(processState).toLowerCase();
        return (thisDeviceIdLcase.equals(forWhichDeviceIdLcase)) ?
                TrueFalseQueryResultE.Yes : TrueFalseQueryResultE.No;
    }

    /** will self-fix a PROCESS state missing the device state info. */
    public static TrueFalseQueryResultE checkForThisDeviceAndSet(final Bundle processState, final String deviceIdOrBtAddress) {
        if (!isBundleProcessStateBundle(processState)) return TrueFalseQueryResultE.ErrorBadProcessStateParam;

        // Unlike queryIfForThisDevice, an unbound bundle is claimed for the device asked about
        // instead of being compared against "".
        if (deviceIdOrBtAddress==null) return TrueFalseQueryResultE.No;

        final String thisDeviceIdLcase = deviceIdOrBtAddress.trim().toLowerCase();

        // Unboxing is safe because unmarked bundles, the only case that returns null, were already
        // turned away above.
        if (prvQueryIfForNoDevice(processState)) {
            // self-fix behavior; set for this device name
            forThisDevice(processState,deviceIdOrBtAddress);
            // For example, an unbound bundle asked about " AA:BB " stores "AA:BB" and answers Yes;
            // a later call with "aa:bb" answers Yes, while one with "CC:DD" answers No.
            return TrueFalseQueryResultE.Yes;
        }

        final String forWhichDeviceIdLcase = queryForWhichDevice(processState).toLowerCase();
        return (thisDeviceIdLcase.equals(forWhichDeviceIdLcase)) ?
                TrueFalseQueryResultE.Yes : TrueFalseQueryResultE.No;
    }

    public static TrueFalseQueryResultE appMigrationAttempted(final Bundle processState) {
        // getBoolean defaults to false, so a flag that was never written reads as No; the four
        // queries share this pattern.
        return !isBundleProcessStateBundle(processState) ? TrueFalseQueryResultE.ErrorBadProcessStateParam
                : ( processState.getBoolean(BPSTATE_KEY__APP_MIGRATION_ATTEMPTED, false) ?
                TrueFalseQueryResultE.Yes : TrueFalseQueryResultE.No );
    }

    public static TrueFalseQueryResultE appMigrationCompletelySucceeded(final Bundle processState) {
        return !isBundleProcessStateBundle(processState) ? TrueFalseQueryResultE.ErrorBadProcessStateParam
                : ( processState.getBoolean(BPSTATE_KEY__APP_MIGRATION_COMPLETE_SUCCESS, false) ?
                TrueFalseQueryResultE.Yes : TrueFalseQueryResultE.No );
    }

    public static TrueFalseQueryResultE appMigrationFailureDetected(final Bundle processState) {
        return !isBundleProcessStateBundle(processState) ? TrueFalseQueryResultE.ErrorBadProcessStateParam
                : ( processState.getBoolean(BPSTATE_KEY__APP_MIGRATION_SOME_FAILED, false) ?
                TrueFalseQueryResultE.Yes : TrueFalseQueryResultE.No );
    }

    public static TrueFalseQueryResultE appMigrationMarkedAsDone(final Bundle processState) {
        return (!isBundleProcessStateBundle(processState)) ? TrueFalseQueryResultE.ErrorBadProcessStateParam
                : ( processState.getBoolean(BPSTATE_KEY__APP_MIGRATION_MARKED_AS_DONE, false) ?
                TrueFalseQueryResultE.Yes : TrueFalseQueryResultE.No );
    }

    /** @return Doesn't add a copy. */
    public static Bundle flagAppMigrationAttempted(final Bundle processState) {
        if (!isBundleProcessStateBundle(processState)) return processState;
        processState.putBoolean(BPSTATE_KEY__APP_MIGRATION_ATTEMPTED, true);
        // Starting an attempt clears both outcome flags, so a result from an earlier attempt is
        // not read as the result of this one.
        processState.putBoolean(BPSTATE_KEY__APP_MIGRATION_COMPLETE_SUCCESS, false);
        processState.putBoolean(BPSTATE_KEY__APP_MIGRATION_SOME_FAILED, false);
        return processState;
    }

    /** @return Doesn't add a copy. */
    public static Bundle flagAppMigrationTotalSuccess(final Bundle processState) {
        if (!isBundleProcessStateBundle(processState)) return processState;
        processState.putBoolean(BPSTATE_KEY__APP_MIGRATION_ATTEMPTED, true);
        // Success clears the failed flag, and flagAppMigrationSomethingFailed clears success, so
        // the two outcomes are never both true through these setters.
        processState.putBoolean(BPSTATE_KEY__APP_MIGRATION_COMPLETE_SUCCESS, true);
        processState.putBoolean(BPSTATE_KEY__APP_MIGRATION_SOME_FAILED, false);
        return processState;
    }

    /** @return Doesn't add a copy. */
    public static Bundle flagAppMigrationSomethingFailed(final Bundle processState) {
        if (!isBundleProcessStateBundle(processState)) return processState;
        processState.putBoolean(BPSTATE_KEY__APP_MIGRATION_ATTEMPTED, true);
        processState.putBoolean(BPSTATE_KEY__APP_MIGRATION_COMPLETE_SUCCESS, false);
        processState.putBoolean(BPSTATE_KEY__APP_MIGRATION_SOME_FAILED, true);
        return processState;
    }

    public static Bundle flagAppMigrationMarkAsDone(final Bundle processState) {
        if (!isBundleProcessStateBundle(processState)) return processState;
        // Independent of the outcome flags, none of which touch this key.
        processState.putBoolean(BPSTATE_KEY__APP_MIGRATION_MARKED_AS_DONE, true);
        return processState;
    }

    /** removes the "mark as done" flag. */
    public static Bundle unflagAppMigrationMarkAsDone(final Bundle processState) {
        if (!isBundleProcessStateBundle(processState)) return processState;
        try {
            // Removing a key that is absent changes nothing; any exception is swallowed and the
            // bundle is returned either way.
            processState.remove(BPSTATE_KEY__APP_MIGRATION_MARKED_AS_DONE);
        } catch(Exception ignored) {}
        return processState;
    }
}
