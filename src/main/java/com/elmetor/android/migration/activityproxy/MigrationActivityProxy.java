/*
 * Drives a setup sequence for the connected watch in three steps: decide whether its firmware
 * needs an upgrade and possibly start it, remotely migrate its apps, then install one locker app
 * the watch lacks per pass. continueProcess runs these steps in that order on a Bundle of process
 * state. Each step first checks that state against the connected device address, and most firmware
 * outcomes end the pass early. A single weakly held attached activity, locked through its own
 * array, supplies the context for toasts, locker and watch queries, and installs. Each step
 * returns a result whose descriptive enum names the outcome and whose untyped context array has a
 * per-outcome layout that typed q-accessors read back.
 */
package com.elmetor.android.migration.activityproxy;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.elmetor.android.AppConfig;
import com.elmetor.android.Constants;
import com.elmetor.android.Constants.HardwareRevision;
import com.elmetor.android.appmanage.PackageInstaller;
import com.elmetor.android.comm.message.AppBankUuidInfo;
import com.elmetor.android.comm.message.VersionsResponse;
import com.elmetor.android.comm.message.VersionsResponse.FirmwareVersionInfo;
import com.elmetor.android.comm.message.VersionsResponse.FirmwareVersionInfo.FirmwareVersion;
import com.elmetor.android.core.PebbleService;
import com.elmetor.android.migration.FirmwareUpdateSequential;
import com.elmetor.android.migration.FirmwareUpdateSequential.NextFirmwareUpgradeDescription;
import com.elmetor.android.migration.MigrationAndUpdateStateKeeper;
import com.elmetor.android.migration.MigrationAndUpdateStateKeeper.TrueFalseQueryResultE;
import com.elmetor.android.migration.RemoteApplicationOperations;
import com.elmetor.android.migration.RemoteApplicationOperations.AppLockerDataResponse;
import com.elmetor.android.migration.RemoteApplicationOperations.CommandAppUpgradesResult;
import com.elmetor.android.migration.WatchApplicationQueries;
import com.elmetor.android.migration.WatchApplicationQueries.ReturnData;
import com.elmetor.android.redesign.exception.NoConnectivityException;
import com.elmetor.android.util.DebugUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;

import static com.elmetor.android.migration.FirmwareUpdateSequential.absoluteLatestVersionToUpdateTo;
import static com.elmetor.android.migration.FirmwareUpdateSequential.getManifestForVersion;
import static com.elmetor.android.migration.FirmwareUpdateSequential.isGivenFirmwareVersionAtLeastMinimum2xVersionUpgrade;
import static com.elmetor.android.migration.FirmwareUpdateSequential.isGivenFirmwareVersionAtLeastMinimumAllowedUpgrade;
import static com.elmetor.android.migration.FirmwareUpdateSequential.isGivenFirmwareVersionAtLeastMinimumQueryCapable;
import static com.elmetor.android.migration.FirmwareUpdateSequential.nextVersionToUpdateTo;
import static com.elmetor.android.migration.MigrationAndUpdateStateKeeper.appMigrationCompletelySucceeded;
import static com.elmetor.android.migration.MigrationAndUpdateStateKeeper.appMigrationMarkedAsDone;
import static com.elmetor.android.migration.MigrationAndUpdateStateKeeper.checkForThisDeviceAndSet;
import static com.elmetor.android.migration.MigrationAndUpdateStateKeeper.flagAppMigrationTotalSuccess;
import static com.elmetor.android.migration.MigrationAndUpdateStateKeeper.newProcessStateBundle;
import static com.elmetor.android.migration.RemoteApplicationOperations.queryCurrentAppLockerData;
import static com.elmetor.android.migration.WatchApplicationQueries.queryApps;

/**
 * Proxy implementing access to firmware/migration/remote action/etc
 *
 * To be run from an activity (one at a time) because the toasts it shows need a valid context.
 */

@SuppressWarnings ({"WeakerAccess","unused"}) public class MigrationActivityProxy {
    // single slot holding the attached activity; also used as the lock for attaching/detaching
    public static final WeakReference<Activity>[] attachedActivityRef = new WeakReference[1];
    // Replaces the slot with a fresh weak reference under the slot's lock; the previous reference
    // is simply dropped, not cleared.
    private static void setNewAttachedActivityRef(Activity a) {
        synchronized (attachedActivityRef) { attachedActivityRef[0] = new WeakReference<>(a); }
    }
    // Clears both the referent link and the slot, so tempHardRefForCurrentlyAttachedActivity
    // returns null afterwards; a no-op when nothing was attached.
    private static void clearAttachedActivityRef() {
        synchronized (attachedActivityRef) {
            if (attachedActivityRef[0] != null) {
                attachedActivityRef[0].clear();
                attachedActivityRef[0] = null;
            }
        }
    }
    // Returns a strong reference to the attached activity, or null if none was attached or it has
    // already been garbage-collected; callers should hold it only for the current operation so the
    // activity can still be collected.
    public static Activity tempHardRefForCurrentlyAttachedActivity() {
        synchronized (attachedActivityRef) { return (attachedActivityRef[0] != null) ? attachedActivityRef[0].get() : null; }
    }
    // Attaches unconditionally, replacing any different activity; re-attaching the same one keeps
    // the existing reference. A null activity is ignored rather than treated as a detach.
    public static void attachActivity(Activity a) {
        if (a == null) return;
        else if (tempHardRefForCurrentlyAttachedActivity() != a) setNewAttachedActivityRef(a);
    }
    public static boolean attachActivityConditional(Activity a) {
        // Attach a given activity only if no activity or the same activity is attached.
        // If a DIFFERENT activity is already attached, this will do nothing.  (And thus return false.)
        // Returns true only if the given activity is now attached as a result of the call or was already attached.
        if (a == null) return false;
        // The whole check-and-set runs under the slot lock; the nested helpers lock it again,
        // which Java allows because monitors are reentrant, so no other thread can attach in
        // between.
        synchronized (attachedActivityRef) {
            Activity hardRef = tempHardRefForCurrentlyAttachedActivity();
            // A collected activity reads as null here, so a stale slot counts as free.
            if (hardRef == a || hardRef == null) {
                if (a != hardRef) setNewAttachedActivityRef(a);
                return true;
            }else return false;
        }
    }
    public static void detachActivity() {
        clearAttachedActivityRef();
    }
    // Detaches only if checkMine is the activity currently attached, so an activity that is going
    // away cannot remove a newer one that attached after it; null is ignored.
    public static void detachOwnActivity(Activity checkMine) {
        if (checkMine == null) return;
        synchronized (attachedActivityRef) {
            Activity hardRef = MigrationActivityProxy.tempHardRefForCurrentlyAttachedActivity();
            if (hardRef != null && hardRef == checkMine) clearAttachedActivityRef();
        }
    }

    public static final boolean DEBUG_FW_UPDATES_REDUNDANT_UPDATE_ALWAYS = false;

    // True only for the two descriptive values that name an actual upgrade, UpgradeJumpTo and
    // UpgradeTo; upd must be non-null, which the caller checks first.
    private static boolean isFirmwareUpgradeIndicated(NextFirmwareUpgradeDescription upd) {
        return upd.descriptive.equals(NextFirmwareUpgradeDescription.NextFirmwareUpgradeDescriptionE.UpgradeJumpTo) || upd.descriptive.equals(NextFirmwareUpgradeDescription.NextFirmwareUpgradeDescriptionE.UpgradeTo);
    }

    // Shows a long toast on the attached activity; with no attached or a collected activity the
    // message is dropped silently. A null message is shown as (null).
    public static void ezToast(String m) {
        Activity a = tempHardRefForCurrentlyAttachedActivity();
        if (a != null) Toast.makeText(a, (m == null) ? "(null)" : m, Toast.LENGTH_LONG).show();
    }
    /**
     * Carries out the steps appropriate for the currently connected device (firmware upgrade determination,
     * remote app migration, auto-install of locker apps), based on what the process state records as already done.
     * @param oldProcessState The process state as it currently exists - can be null if there is no history.
     * @return The process state after this pass.
     */
    public static Bundle continueProcess(Bundle oldProcessState) {
        // A null state means no history, so a fresh bundle from newProcessStateBundle is used;
        // every later step works on and returns this same object unless a step supplies a
        // replacement.
        Bundle processState = oldProcessState;
        if (processState == null) processState = newProcessStateBundle();
        ContinueProcessAtRemoteMigrateAppsResult migrateAppsResult = null;
        // Firmware determination always runs first and decides whether migration and auto-install
        // run at all: only FullyUpgraded, AppQueryAndMigratePrerequisiteNeeded and outcomes
        // reaching the default branch, such as WouldHaveStartedUpgrade, continue past this switch.
        ContinueProcessAtFirmwareUpgradeResult fwUpgradeDeterminationResult = continueProcessAtFirmwareUpgradeDetermination(processState);
        // A replacement state from the step, when present, is carried forward so later steps and
        // the caller see it.
        if (fwUpgradeDeterminationResult.newProcessState != null) processState = fwUpgradeDeterminationResult.newProcessState;
        switch (fwUpgradeDeterminationResult.descriptive) {
            case StepFailed:
                ezToast("fwUpgradeDeterminationResult: StepFailed");
                return processState;
            case WrongDevice:
                // the connected watch is not the one this process is about; no steps taken.
                ezToast("fwUpgradeDeterminationResult: WrongDevice");
                return processState;
            case __INVALID__:
                ezToast("fwUpgradeDeterminationResult: __INVALID__");
                return processState;
            case UpgradeStarted: {
                // For UpgradeStarted the context array holds the watch's version info at index 0
                // and the upgrade description at index 1, as built in
                // continueProcessAtFirmwareUpgradeDetermination.
                FirmwareVersion installerUpgradingFrom = fwUpgradeDeterminationResult.arbFunctionContextData[0] == null ? null : ((FirmwareVersionInfo)fwUpgradeDeterminationResult.arbFunctionContextData[0]).getFirmwareVersion();
                NextFirmwareUpgradeDescription upd = fwUpgradeDeterminationResult.arbFunctionContextData[1] == null ? null : (NextFirmwareUpgradeDescription)fwUpgradeDeterminationResult.arbFunctionContextData[1];
                FirmwareVersion installerUpgradingToThisVersion = upd.version;
                ezToast("fwUpgradeDeterminationResult: UPGRADE STARTED");
                return processState;
            }
            case UpgradeSuggested: {
                ezToast("fwUpgradeDeterminationResult: UpgradeSuggested");
                return processState;  // app migration is not carried out for a merely suggested upgrade.
            }
            // Already on the target firmware: migration isn't attempted and the pass goes straight
            // to auto-install.
            case FullyUpgraded:
                ezToast("fwUpgradeDeterminationResult: FullyUpgraded");
                // carry on to the app install phase.
                break;
            case AppQueryAndMigratePrerequisiteNeeded:
                ezToast("fwUpgradeDeterminationResult: AppQueryAndMigratePrerequisiteNeeded");
                // Migration is attempted only on this branch, so migrateAppsResult stays null for
                // every other outcome and the second switch is skipped.
                migrateAppsResult = continueProcessAtRemoteMigrateApps(processState);
                break;
            case UpgradeWillForfeitAppMigrate:
                ezToast("fwUpgradeDeterminationResult: UpgradeWillForfeitAppMigrate");
                // The upgrade would forfeit app migration, so nothing further runs in this pass.
                return processState;
            default:
                break;
        }
        // A migration that failed or produced an invalid result ends the pass before any
        // auto-install; NotNeeded, Success and WrongDevice let it continue.
        if (migrateAppsResult != null) {
            switch (migrateAppsResult.descriptive) {
                case NotNeeded:
                    ezToast("migrateAppsResult: NotNeeded");
                    break;
                case Success:
                    ezToast("migrateAppsResult: Success");
                    // Records success in processState; continueProcessAtRemoteMigrateApps returns
                    // NotNeeded on later passes once appMigrationCompletelySucceeded reports Yes
                    // for the state.
                    flagAppMigrationTotalSuccess(processState);
                    break;
                case StepFailed:
                    ezToast("migrateAppsResult: StepFailed");
                    return processState;
                case WrongDevice:
                    ezToast("migrateAppsResult: WrongDevice");
                    break;
                case __INVALID__:
                    ezToast("migrateAppsResult: __INVALID__");
                    return processState;
            }
        }
        // auto-install an app from the locker which is not on the watch.
        ContinueProcessAtAutoInstallAppsResult autoInstallAppsResult = continueProcessAtAutoInstallApps(processState);
        if (autoInstallAppsResult != null) {
            switch (autoInstallAppsResult.descriptive) {
                case InstallStarted:
                    // Placeholders stand in for the UUID and name when the context array is
                    // missing, too short or holds other types; each cast or index failure is
                    // swallowed separately so one bad slot doesn't hide the other.
                    String uuidStr = "()", nameStr = "[]";
                    try { uuidStr = ((UUID)autoInstallAppsResult.arbFunctionContextData[0]).toString(); } catch (Exception ignored){}
                    try { nameStr = (String)autoInstallAppsResult.arbFunctionContextData[1]; } catch (Exception ignored){}
                    ezToast("autoInstallAppsResult: InstallStarted: "+nameStr+" ("+uuidStr+")");
                    break;
                case Skipped:
                    ezToast("autoInstallAppsResult: Skipped");
                    break;
                case NotNeeded:
                    ezToast("autoInstallAppsResult: NotNeeded");
                    break;
                case StepFailed:
                    // uuidStr and nameStr were declared in the InstallStarted case; they share the
                    // switch block's scope but are not initialised when control jumps to this
                    // case, so they are assigned again here.
                    uuidStr = "()"; nameStr = "[]";
                    try { uuidStr = ((UUID)autoInstallAppsResult.arbFunctionContextData[0]).toString(); } catch (Exception ignored){}
                    try { nameStr = (String)autoInstallAppsResult.arbFunctionContextData[1]; } catch (Exception ignored){}
                    ezToast("autoInstallAppsResult: StepFailed: "+nameStr+" ("+uuidStr+")");
                    break;
                case WrongDevice:
                    ezToast("autoInstallAppsResult: WrongDevice");
                    break;
                case __INVALID__:
                    ezToast("autoInstallAppsResult: __INVALID__");
                    break;
            }
        }
        return processState;
    }


    // Reports the newest firmware for the connected watch without installing: the null state skips
    // the device and migration checks, and disregardPresentState stops any install from starting.
    // The outcome is converted to a SimpleNextFirmwareDescriptor, and failures become an invalid
    // descriptor.
    public static SimpleNextFirmwareDescriptor externalCheckForLatestVersionToUpgradeToForCurrentlyConnectedWatch() {
        ContinueProcessAtFirmwareUpgradeResult response = continueProcessAtFirmwareUpgradeDetermination(null, true, true, false);
        return SimpleNextFirmwareDescriptor.createFrom(response);
    }
    // Same determination on the caller's state, but aimed at the latest firmware and allowed to
    // start the install when an activity is attached.
    private static ContinueProcessAtFirmwareUpgradeResult continueProcessAtGetLatestFirmwareUpgrade(Bundle optionalProcessBundle) {
        return continueProcessAtFirmwareUpgradeDetermination(optionalProcessBundle, false, true, false);
    }
    // Like the latest-version check, but asks for the next step in the upgrade sequence; on
    // watches with a major version above 1 the determination still switches to the latest version.
    public static SimpleNextFirmwareDescriptor externalCheckForNextVersionToUpgradeToForCurrentlyConnectedWatch() {
        ContinueProcessAtFirmwareUpgradeResult response = continueProcessAtFirmwareUpgradeDetermination(null, true, false, false);
        return SimpleNextFirmwareDescriptor.createFrom(response);
    }
    // Default determination used by continueProcess: next sequential version, install allowed,
    // no-update actions not ignored.
    private static ContinueProcessAtFirmwareUpgradeResult continueProcessAtFirmwareUpgradeDetermination(Bundle optionalProcessBundle) {
        return continueProcessAtFirmwareUpgradeDetermination(optionalProcessBundle, false, false, false);
    }
    // ignorePossibleNoUpdateAction is passed straight to the FirmwareUpdateSequential lookup.
    // Outcomes in order: unreadable versions or a failed lookup give StepFailed; another device
    // gives WrongDevice; NoUpgradeNeeded gives FullyUpgraded; an acceptable current version gives
    // UpgradeSuggested; pending migration gives AppQueryAndMigratePrerequisiteNeeded or
    // UpgradeWillForfeitAppMigrate; otherwise the install starts or is only reported.
    private static ContinueProcessAtFirmwareUpgradeResult continueProcessAtFirmwareUpgradeDetermination(Bundle processState, boolean disregardPresentState, boolean upgradeWithLargestAvailablePostDelta, boolean ignorePossibleNoUpdateAction) {
        // A null response means the watch's versions couldn't be read, so nothing can be decided.
        VersionsResponse vx = PebbleService.CheckForFwUpdatesTask.detachedQueryCurrentWatchVersions();
        ContinueProcessAtFirmwareUpgradeResult rv;
        if (vx==null) {
            return new ContinueProcessAtFirmwareUpgradeResult(ContinueProcessAtFirmwareUpgradeResult.DescriptiveE.StepFailed);
        }
        String targetPebbleIdentifier = vx.getBluetoothDeviceAddressAsNormalizedString();
        // The device check runs only when a state is given; the external checks pass null and so
        // work on whatever watch is connected.
        if (processState != null && !checkForThisDeviceAndSet(processState, vx.getBluetoothDeviceAddressAsNormalizedString()).equals(TrueFalseQueryResultE.Yes)) {
            return new ContinueProcessAtFirmwareUpgradeResult(ContinueProcessAtFirmwareUpgradeResult.DescriptiveE.WrongDevice);
        }
        try {
            // Example: a watch on 1.x keeps the caller's choice of next or latest version, while
            // one on 2.x or 3.x is always sent to the latest; if any part of the version chain
            // throws, the latest is chosen too.
            int majorFw = vx.getNormalFirmwareVersionInfo().getFirmwareVersion().getMajorVersion();
            if (majorFw > 1) {
                // on 2.x and later, go straight for the latest firmware.
                upgradeWithLargestAvailablePostDelta = true;
            }
        }catch (Exception anyObscureEx) {
            upgradeWithLargestAvailablePostDelta = true;  // if the current firmware can't be determined, go for the latest.
        }
        // upd may come back null, which is treated as a failed step below.
        NextFirmwareUpgradeDescription upd = (upgradeWithLargestAvailablePostDelta) ? absoluteLatestVersionToUpdateTo(vx, ignorePossibleNoUpdateAction) : nextVersionToUpdateTo(vx, ignorePossibleNoUpdateAction);
        FirmwareVersionInfo fwv = vx.getNormalFirmwareVersionInfo();
        FirmwareVersion currentVersion = fwv.getFirmwareVersion();
        if (upd == null) {
            rv = new ContinueProcessAtFirmwareUpgradeResult(ContinueProcessAtFirmwareUpgradeResult.DescriptiveE.StepFailed);
        }else if (upd.descriptive.equals(NextFirmwareUpgradeDescription.NextFirmwareUpgradeDescriptionE.NoUpgradeNeeded)) {
            rv = new ContinueProcessAtFirmwareUpgradeResult(ContinueProcessAtFirmwareUpgradeResult.DescriptiveE.FullyUpgraded);
            rv.arbFunctionContextData = new Object[]{fwv, upd, targetPebbleIdentifier};
        }else if (upd.descriptive.equals(NextFirmwareUpgradeDescription.NextFirmwareUpgradeDescriptionE.NoUpgradeFound)) {
            rv = new ContinueProcessAtFirmwareUpgradeResult(ContinueProcessAtFirmwareUpgradeResult.DescriptiveE.StepFailed);
        }else if (!isFirmwareUpgradeIndicated(upd)) {
            rv = new ContinueProcessAtFirmwareUpgradeResult(ContinueProcessAtFirmwareUpgradeResult.DescriptiveE.StepFailed);
        }else {
            // The manifest supplies the bundle URL used for the install and by the result
            // accessors. When it is absent, it is fetched for the target version, using the
            // hardware revision from the watch's reported platform if the description has none.
            if (upd.manifest == null) {
                // make sure the watch's hardware is used for the manifest query.
                if (upd.hwDescriptor == null) upd.hwDescriptor = HardwareRevision.fromInt(vx.getNormalFirmwareVersionInfo().getHardwarePlatform());
                upd.manifest = getManifestForVersion(upd.version, upd.hwDescriptor, false);
            }
            // Once the watch already meets the minimum allowed version, the upgrade is only
            // offered: this returns before the migration checks and before any install, whatever
            // the flags say.
            if ( isGivenFirmwareVersionAtLeastMinimumAllowedUpgrade(currentVersion) ) {
                // the current version is acceptable, so the upgrade is only suggested.
                rv = new ContinueProcessAtFirmwareUpgradeResult(ContinueProcessAtFirmwareUpgradeResult.DescriptiveE.UpgradeSuggested);
                rv.arbFunctionContextData = new Object[]{fwv, upd, targetPebbleIdentifier};
                return rv;
            }
            // app migration not done yet: either migrate first, or report that the upgrade would forfeit it.
            if (processState != null && appMigrationCompletelySucceeded(processState).equals(TrueFalseQueryResultE.No) && appMigrationMarkedAsDone(processState).equals(TrueFalseQueryResultE.No)) {
                boolean minimumQueryable = isGivenFirmwareVersionAtLeastMinimumQueryCapable(currentVersion);
                if (minimumQueryable) {
                    rv = new ContinueProcessAtFirmwareUpgradeResult(ContinueProcessAtFirmwareUpgradeResult.DescriptiveE.AppQueryAndMigratePrerequisiteNeeded);
                    return rv;
                }
                else if (isGivenFirmwareVersionAtLeastMinimum2xVersionUpgrade(upd.version)) {
                    rv = new ContinueProcessAtFirmwareUpgradeResult(ContinueProcessAtFirmwareUpgradeResult.DescriptiveE.UpgradeWillForfeitAppMigrate);
                    rv.arbFunctionContextData = new Object[]{fwv, upd, targetPebbleIdentifier};
                    return rv;
                }
            }
            // Installing needs both an attached activity and disregardPresentState false; if
            // either is missing, the result is WouldHaveStartedUpgrade with the same array layout.
            Activity a = tempHardRefForCurrentlyAttachedActivity();
            if (a != null && !disregardPresentState) {
                PackageInstaller pi = PackageInstaller.packageInstallerInstanceFor(targetPebbleIdentifier);
                if (pi==null) rv = new ContinueProcessAtFirmwareUpgradeResult(ContinueProcessAtFirmwareUpgradeResult.DescriptiveE.StepFailed);
                else {
                    // The install is started from the normal bundle URL in the manifest; the
                    // returned serial identifies the started operation.
                    PackageInstaller.InstallInitResult res = pi.install(Uri.parse(upd.manifest.normal.url));
                    if (res.qSuccess()) {
                        rv = new ContinueProcessAtFirmwareUpgradeResult(ContinueProcessAtFirmwareUpgradeResult.DescriptiveE.UpgradeStarted);
                        rv.arbFunctionContextData = new Object[]{fwv, upd, res.installOperationSerial, targetPebbleIdentifier};  // currentVersion, upd, serial, targetPebbleIdentifier
                    }else {
                        rv = new ContinueProcessAtFirmwareUpgradeResult(ContinueProcessAtFirmwareUpgradeResult.DescriptiveE.StepFailed);
                        rv.arbFunctionContextData = new Object[]{res.installOperationResult};
                        rv = new ContinueProcessAtFirmwareUpgradeResult(ContinueProcessAtFirmwareUpgradeResult.DescriptiveE.StepFailed);
                    }
                }
            }else {
                // no attached activity, or autostart not wanted: only report what would have been installed.
                rv = new ContinueProcessAtFirmwareUpgradeResult(ContinueProcessAtFirmwareUpgradeResult.DescriptiveE.WouldHaveStartedUpgrade);
                // An invalid serial fills index 2 so the identifier stays at index 3, where
                // qPebbleIdentifierIfApplicable reads it for both install outcomes.
                rv.arbFunctionContextData = new Object[] {fwv, upd, PackageInstaller.InstallInitResult.InvalidOperationSerial(), targetPebbleIdentifier};
            }
        }
        return rv;
    }
    // Runs migration with no state, so the device and done-flag checks are skipped; returns only
    // the per-app results, which are null when the watch versions couldn't be read.
    public static CommandAppUpgradesResult externalRemoteMigrateAppsForCurrentlyConnectedWatch() {
        ContinueProcessAtRemoteMigrateAppsResult response = continueProcessAtRemoteMigrateApps(null);
        if (response != null) {
            return response.migrateResults;
        }else return null;
    }
    // Runs only the migration step against a given or fresh state; the returned result always
    // carries a state, the initial one if the step supplied none.
    public static ContinueProcessAtRemoteMigrateAppsResult standaloneRunOfRemoteMigrateApps(Bundle optionalStateBundle) {
        Bundle initialProcessState = optionalStateBundle;
        if (initialProcessState == null) initialProcessState = newProcessStateBundle();
        ContinueProcessAtRemoteMigrateAppsResult rv = continueProcessAtRemoteMigrateApps(initialProcessState);
        if (rv.newProcessState == null) rv.newProcessState = initialProcessState;
        return rv;
    }
    // With a state, another device ends in WrongDevice and a migration already succeeded or marked
    // done ends in NotNeeded, both before the watch's apps are queried.
    private static ContinueProcessAtRemoteMigrateAppsResult continueProcessAtRemoteMigrateApps(Bundle processState) {
        VersionsResponse vx = PebbleService.CheckForFwUpdatesTask.detachedQueryCurrentWatchVersions();
        ContinueProcessAtRemoteMigrateAppsResult rv;
        if (vx==null) return new ContinueProcessAtRemoteMigrateAppsResult(ContinueProcessAtRemoteMigrateAppsResult.DescriptiveE.StepFailed);
        vx.getBluetoothDeviceAddressAsNormalizedString();
        if (processState != null) {
            if (!checkForThisDeviceAndSet(processState, vx.getBluetoothDeviceAddressAsNormalizedString()).equals(TrueFalseQueryResultE.Yes)) return new ContinueProcessAtRemoteMigrateAppsResult(ContinueProcessAtRemoteMigrateAppsResult.DescriptiveE.WrongDevice);
            if (appMigrationCompletelySucceeded(processState).equals(TrueFalseQueryResultE.Yes) || appMigrationMarkedAsDone(processState).equals(TrueFalseQueryResultE.Yes)) return new ContinueProcessAtRemoteMigrateAppsResult(ContinueProcessAtRemoteMigrateAppsResult.DescriptiveE.NotNeeded);
        }
        // A null or empty app list from the watch means there is nothing to migrate; the result
        // still carries a notNeeded results object so callers get a non-null migrateResults.
        ReturnData rd = queryApps();
        if (!(rd != null && rd.apps.size() != 0)) rv = new ContinueProcessAtRemoteMigrateAppsResult(ContinueProcessAtRemoteMigrateAppsResult.DescriptiveE.NotNeeded).setResults(CommandAppUpgradesResult.notNeeded());
        else {
            // Both full and partial success of the upgrade commands count as Success; any other
            // outcome is StepFailed, and the per-app results are attached either way.
            RemoteApplicationOperations.CommandAppUpgradesResult res = RemoteApplicationOperations.commandAppUpgrades(rd);
            if (!res.descriptive.equals(RemoteApplicationOperations.CommandAppUpgradesResult.DescriptiveE.CompleteSuccess) && !res.descriptive.equals(RemoteApplicationOperations.CommandAppUpgradesResult.DescriptiveE.PartialSuccess))
                rv = new ContinueProcessAtRemoteMigrateAppsResult(ContinueProcessAtRemoteMigrateAppsResult.DescriptiveE.StepFailed).setResults(res);
            else rv = new ContinueProcessAtRemoteMigrateAppsResult(ContinueProcessAtRemoteMigrateAppsResult.DescriptiveE.Success).setResults(res);
        }
        return rv;
    }
    // Result of the migration step: descriptive holds the outcome, and migrateResults holds the
    // per-app command results wherever they were produced.
    @SuppressWarnings("unused") private static class ContinueProcessAtRemoteMigrateAppsResult {
        public enum DescriptiveE {
            __INVALID__, Success, NotNeeded, WrongDevice, StepFailed,
        }
        public DescriptiveE descriptive;
        public CommandAppUpgradesResult migrateResults;
        //  arbFunctionContextData for this class isn't currently used for anything yet.
        public Object[] arbFunctionContextData;
        public Bundle newProcessState;
        //
        public ContinueProcessAtRemoteMigrateAppsResult setResults(CommandAppUpgradesResult results) { migrateResults = results; return this; }
        /**
         * A null outcome is stored as __INVALID__ so switches on descriptive never see null.
         */
        public ContinueProcessAtRemoteMigrateAppsResult(DescriptiveE justDescriptive) { this.descriptive = (justDescriptive==null) ? DescriptiveE.__INVALID__ : justDescriptive; this.newProcessState = null; }
    }

    // One app the watch should receive, classified by how it was matched against the locker;
    // CustomApp requests carry no display name or bundle URI, and CorruptData ones may lack
    // either.
    public static class SimpleInstallRequest {
        final public UUID appUuid;
        final public String appDisplayNameForInstallUi;
        final public Uri appBundleUri;
        //
        public enum ClassifierE {
            __INVALID__, AppStoreKnownBySameUuid, AppStoreKnownByNewUuid, CustomApp, CorruptData
        }
        public ClassifierE appClassification;
        /**
         * For same-UUID and custom requests this starts equal to appUuid, for CorruptData it
         * starts null; setOriginalUuidAndReclassifyAsNewUuid overwrites it with the watch-side
         * UUID.
         */
        public UUID originalUuid;
        //
        public void setOriginalUuidAndReclassifyAsNewUuid(UUID originalUuidPotentiallyKeptByUser) {
            // The original UUID is recorded for any classification, but only
            // AppStoreKnownBySameUuid is changed to AppStoreKnownByNewUuid; CustomApp and
            // CorruptData keep their class.
            this.originalUuid = originalUuidPotentiallyKeptByUser;
            if (appClassification.equals(ClassifierE.AppStoreKnownBySameUuid)) appClassification = ClassifierE.AppStoreKnownByNewUuid;
        }
        private SimpleInstallRequest(ClassifierE appClassification, UUID appUuid, UUID originalUuid, String appDisplayNameForInstallUi, Uri appBundleUri) {
            this.appClassification = appClassification;
            this.appUuid = appUuid;
            this.originalUuid = originalUuid;
            this.appDisplayNameForInstallUi = appDisplayNameForInstallUi;
            this.appBundleUri = appBundleUri;
        }
        /**
         * Returns null for a null UUID, and downgrades to CorruptData when the name or bundle URI
         * is missing, keeping whichever of the two was present.
         */
        public static SimpleInstallRequest makeInstallRequestForSameUuid(UUID appUuid, String appDisplayNameForInstallUi, Uri appBundleUri) {
            if (appUuid == null) return null;
            if (appDisplayNameForInstallUi == null || appBundleUri == null) return makeInstallRequestForCorruptData(appUuid, appDisplayNameForInstallUi, appBundleUri);
            return new SimpleInstallRequest(ClassifierE.AppStoreKnownBySameUuid, appUuid, appUuid, appDisplayNameForInstallUi, appBundleUri);
        }
        /**
         * A custom app is known only by its UUID, which is also recorded as its original UUID.
         */
        public static SimpleInstallRequest makeInstallRequestForCustomApp(UUID partialAppUuid) {
            if (partialAppUuid == null) return null;
            else return new SimpleInstallRequest(ClassifierE.CustomApp, partialAppUuid, partialAppUuid, null, null);
        }
        public static SimpleInstallRequest makeInstallRequestForCorruptData(UUID partialAppUuid) {
            return makeInstallRequestForCorruptData(partialAppUuid, null, null);
        }
        /**
         * CorruptData requests keep no original UUID; a null UUID yields null instead of a
         * request.
         */
        public static SimpleInstallRequest makeInstallRequestForCorruptData(UUID appUuid, String appDisplayNameForInstallUi, Uri appBundleUri) {
            if (appUuid == null) return null;
            else return new SimpleInstallRequest(ClassifierE.CorruptData, appUuid, null, appDisplayNameForInstallUi, appBundleUri);
        }
        @Override  // equal to another request or a UUID with the same app UUID
        public boolean equals(Object obj) {
            if (    (obj instanceof SimpleInstallRequest)   ) {
                try{
                    return (((SimpleInstallRequest)obj).appUuid.equals(appUuid));
                }catch (Exception e){}
            }
            else if (   (obj instanceof UUID)   ) {
                try{
                    return (((UUID)obj).equals(appUuid));
                }catch (Exception e){}
            }
            return false;
        }

        @Override
        public int hashCode() {
            int hash = 0;
            try {
                hash = appUuid.hashCode();
            }catch (Exception e){}
            return hash;
        }
    }


    // Options for determineAppsToInstall; WatchIsConsideredAsUnmigrated makes it run remote
    // migration before querying the locker.
    public static enum DetermineAppsToInstallOptionsE { __INVALID__, WatchIsConsideredAsUnmigrated, ReinstallAllAppsInLocker }
    // Builds a mutable set from the given options; no arguments or a null array give an empty set.
    private static Set<DetermineAppsToInstallOptionsE> DetermineAppsToInstallOptions(DetermineAppsToInstallOptionsE... n) {
        Set<DetermineAppsToInstallOptionsE> rv = new HashSet<>();
        if (n!=null) rv.addAll(Arrays.asList(n));
        return rv;
    }
    @SuppressWarnings("unused")
    private static Set<DetermineAppsToInstallOptionsE> AddOptions(Set<DetermineAppsToInstallOptionsE> n, DetermineAppsToInstallOptionsE... m) {
        Set<DetermineAppsToInstallOptionsE> rv;
        rv = (n == null) ? new HashSet<DetermineAppsToInstallOptionsE>() : n;
        if (m != null) rv.addAll(Arrays.asList(m));
        return rv;
    }
    /**
     * @param context context to use for the queries.
     * @param assumeUnmigrated if true, the watch's apps are remotely migrated before the locker is queried.
     * @return Set of the apps needing to be installed, classified; null if the watch or the locker could not be queried.
     */
    public static Set<SimpleInstallRequest> determineAppsToInstall(Context context, boolean assumeUnmigrated) {
        // true maps to WatchIsConsideredAsUnmigrated, false to an empty option set.
        return determineAppsToInstall(context, assumeUnmigrated ? DetermineAppsToInstallOptions(DetermineAppsToInstallOptionsE.WatchIsConsideredAsUnmigrated) : DetermineAppsToInstallOptions());
    }
    // Compares the locker with the watch's apps and returns one install request per app to put on
    // the watch; a null option set means no options.
    public static Set<SimpleInstallRequest> determineAppsToInstall(Context context, Set<DetermineAppsToInstallOptionsE> options) {
        boolean forceToAssumeUnmigrated = (options == null) ? false : options.contains(DetermineAppsToInstallOptionsE.WatchIsConsideredAsUnmigrated);
        boolean reinstallAllLockerApps = (options==null) ? false : options.contains(DetermineAppsToInstallOptionsE.ReinstallAllAppsInLocker);
        Set<SimpleInstallRequest> rv = null;
        Map<UUID,SimpleInstallRequest> map = new HashMap<>();
        // The watch is queried first; if that fails, nothing else is attempted, not even
        // migration.
        ReturnData localAppQueryResponse = queryApps(context);
        if (localAppQueryResponse == null) return null;
        Set<UUID> setOfUninstalledApps = new HashSet<>();
        AppLockerDataResponse remoteAppQueryResponse = null;
        // Migration runs on whatever watch is connected, before the locker query; its results are
        // not inspected here.
        if (forceToAssumeUnmigrated) externalRemoteMigrateAppsForCurrentlyConnectedWatch();
        int tryCount = 3;
        // Retries the locker query on a connectivity failure or a null response. tryCount starts
        // at 3 and is decremented after each miss, so the loop makes at most four attempts; the
        // fourth miss drives it to -1. Other exceptions propagate.
        do {
            try {
                remoteAppQueryResponse = queryCurrentAppLockerData(context);
            } catch (NoConnectivityException e) {
                // retried below
            }
        } while ((localAppQueryResponse == null || remoteAppQueryResponse == null) && (--tryCount >= 0));
        if (remoteAppQueryResponse == null) return null;
        // Working set: locker UUIDs with no matching app on the watch; each pass below removes the
        // UUIDs it handles.
        setOfUninstalledApps.addAll(uninstalledAppsInLocker(remoteAppQueryResponse, localAppQueryResponse));
        Iterator<UUID> setIter;
        UUID appUuid; Uri pbwUri; String appName;
        SimpleInstallRequest req;
        Map<String,UUID> newAppVersionUuidsByName = new HashMap<>();
        // Pass #1:  apps known to the locker under the same UUID get an install request for their locker bundle.
        for (setIter = setOfUninstalledApps.iterator(); setIter.hasNext(); ) {
            appUuid = setIter.next();
            // A UUID listed in the locker gets an AppStoreKnownBySameUuid request, or a
            // CorruptData one if the locker lacks its name or bundle URI.
            if(      (remoteAppQueryResponse.contains(appUuid))   ) {
                pbwUri = remoteAppQueryResponse.pbwFileUri(appUuid);
                appName = remoteAppQueryResponse.name(appUuid);
                if (appName != null) newAppVersionUuidsByName.put(appName, appUuid);  // used in pass #2 to match apps by name
                //
                map.put(appUuid, SimpleInstallRequest.makeInstallRequestForSameUuid(appUuid, appName, pbwUri));
                // Removing through the iterator is allowed during iteration and leaves only the
                // unmatched UUIDs for pass #2.
                setIter.remove();
            }
        }
        // Pass #2 -  remaining apps are matched by name against the watch's apps; a match marks the locker app as a new UUID of the original, otherwise it's a custom app.
        for (setIter = setOfUninstalledApps.iterator(); setIter.hasNext(); ) {
            appUuid = setIter.next(); String effectiveName;
            // Each remaining UUID is looked up among the watch's own apps, whose record supplies
            // the name to match.
            AppBankUuidInfo d = localAppQueryResponse.apps.get(appUuid);
            // UUIDs unknown to the watch can't be named, so they are logged and dropped.
            if (d==null) {
                DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Pass#2 ran into a UUID that" + "is neither of the expected classes of apps [uuid = "+appUuid.toString()+"];" + "ignored.");
                setIter.remove();
                continue;
            }
            effectiveName = (d.appName == null) ? "" : d.appName;
            // Example: pass #1 recorded a locker app named X under UUID L. A watch app named X
            // under UUID W then turns L's request into AppStoreKnownByNewUuid with original UUID
            // W, and W itself gets no request.
            UUID preExistingUuid = newAppVersionUuidsByName.get(effectiveName);
            if (preExistingUuid != null) {
                req = map.get(preExistingUuid);
                if (req != null) req.setOriginalUuidAndReclassifyAsNewUuid(appUuid);
            }else map.put(appUuid, SimpleInstallRequest.makeInstallRequestForCustomApp(appUuid));
            // Every element visited is removed, whichever branch ran.
            setIter.remove();
        }
        // Any UUIDs still in the set are written to the debug log as a JSON array of strings.
        if (setOfUninstalledApps.size()>0) {
            setIter = setOfUninstalledApps.iterator();
            JSONArray flow = new JSONArray();
            while (setIter.hasNext()) {
                appUuid = setIter.next();
                flow.put(appUuid.toString());
            }
            DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "there are still unhandled/unclassified apps past Pass#2: "+flow.toString());
        }
        // Requests come from a UUID-keyed map, so each UUID appears at most once in the returned
        // set.
        rv = new HashSet<>(map.values());
        return rv;
    }
    // Runs only the auto-install step against a given or fresh state; the returned result always
    // carries a state, the initial one if the step supplied none.
    public static ContinueProcessAtAutoInstallAppsResult standaloneRunOfAutoInstallApps(Bundle optionalStateBundle) {
        Bundle initialProcessState = optionalStateBundle;
        if (initialProcessState == null) initialProcessState = newProcessStateBundle();
        ContinueProcessAtAutoInstallAppsResult rv = continueProcessAtAutoInstallApps(initialProcessState);
        if (rv.newProcessState == null) rv.newProcessState = initialProcessState;
        return rv;
    }
    // Starts installing at most one locker app missing from the watch per call, chosen at random;
    // each pass of continueProcess can start another.
    private static ContinueProcessAtAutoInstallAppsResult continueProcessAtAutoInstallApps(Bundle processState) {
        ContinueProcessAtAutoInstallAppsResult rv;
        VersionsResponse vx;
        String targetPebbleIdentifier;
        if ( (vx=PebbleService.CheckForFwUpdatesTask.detachedQueryCurrentWatchVersions())==null) {
            return ContinueProcessAtAutoInstallAppsResult.stepFailed();
        }else targetPebbleIdentifier = vx.getBluetoothDeviceAddressAsNormalizedString();
        // Both callers pass a non-null state, and the device check runs unconditionally, so a
        // watch other than the state's ends in WrongDevice.
        if (!checkForThisDeviceAndSet(processState, targetPebbleIdentifier).equals(TrueFalseQueryResultE.Yes)) return new ContinueProcessAtAutoInstallAppsResult(ContinueProcessAtAutoInstallAppsResult.DescriptiveE.WrongDevice);

        // at this point we know we're on the same pebble.
        Context c;
        AppLockerDataResponse lockerDataResponse = null;
        ReturnData watchAppsDataResponse = null;
        List<UUID> uninstalledApps;
        // Without an attached activity there is no context for the queries or the install, so the
        // step fails.
        if ((c= tempHardRefForCurrentlyAttachedActivity()) != null) {  // the queries need the attached activity as context.
            // The locker is queried before the watch; an exception from either is swallowed and
            // leaves that response null, which fails the step.
            try {
                lockerDataResponse = queryCurrentAppLockerData(c);
                watchAppsDataResponse = queryApps(c);
            }catch (Exception e){}
            if (lockerDataResponse == null || watchAppsDataResponse == null) {
                return ContinueProcessAtAutoInstallAppsResult.stepFailed();
            }
            uninstalledApps = uninstalledAppsInLocker(lockerDataResponse, watchAppsDataResponse);
            int acc = uninstalledApps.size();
            if (acc > 0) {
                // get one at random - one at a time.
                int randomIndex = new Random().nextInt(acc);
                // Example: with 5 missing apps, nextInt(5) yields 0 to 4, so any missing app can
                // be picked; acc is at least 1 here, as nextInt requires.
                UUID uuid = uninstalledApps.get(randomIndex);
                Uri pbwLocation = lockerDataResponse.pbwFileUri(uuid);
                String name = lockerDataResponse.name(uuid);
                if (pbwLocation == null) {
                    // no bundle location for this app; can't continue.
                    rv = ContinueProcessAtAutoInstallAppsResult.stepFailed(uuid, name);
                }else {
                    PackageInstaller pi = PackageInstaller.packageInstallerInstanceFor(targetPebbleIdentifier);
                    // No installer for this watch's address fails the step without app details.
                    if (pi==null) rv = ContinueProcessAtAutoInstallAppsResult.stepFailed();
                    else {
                        PackageInstaller.InstallInitResult res = pi.install(pbwLocation);
                        if (res.qSuccess()) {
                            rv = ContinueProcessAtAutoInstallAppsResult.installStarted(uuid, name);
                            // Replaces the [uuid, name] array from installStarted with the layout
                            // the result's accessors read: [0] install serial, [1] UUID, [2] name,
                            // [3] bundle URI, [4] a copy of every uninstalled UUID, the chosen one
                            // included.
                            rv.arbFunctionContextData = new Object[]{res.installOperationSerial, uuid, name, pbwLocation, new ArrayList<>(uninstalledApps)};
                        }else {
                            rv = ContinueProcessAtAutoInstallAppsResult.stepFailed();
                            // The failure layout mirrors the started one, with the installer's
                            // result code at index 0, read by qSpecificResultOfInstallFailed.
                            rv.arbFunctionContextData = new Object[]{res.installOperationResult, uuid, name, pbwLocation, new ArrayList<>(uninstalledApps)};
                        }
                    }
                }
            }else rv = ContinueProcessAtAutoInstallAppsResult.notNeeded();
        }else {
            rv = ContinueProcessAtAutoInstallAppsResult.stepFailed();
        }
        return rv;
    }

    // Simplified firmware decision for external callers: whether an upgrade is mandatory,
    // suggested or not possible, with the versions, bundle URI, watch identifier and hardware
    // revision it was based on.
    public static class SimpleNextFirmwareDescriptor {
        public enum DescriptiveE {
            __INVALID__, Suggested, Mandatory, AlreadyUpdated
        }
        final public DescriptiveE descriptive;
        final public FirmwareVersion fwVersionForUpgrade;
        final public Uri fwBundleUri;
        final public String pebbleIdentifier;
        final public Constants.HardwareRevision pebbleHardwareSpecUsedInDecision;
        final public FirmwareVersion pebbleCurrentFwVersionUsedInDecision;
        final public boolean pebbleCurrentFwVersionUsedInDecisionIsRecoveryFw;
        //
        public SimpleNextFirmwareDescriptor() {
            // The invalid default carries no versions and an empty identifier; its
            // validity-checked accessors return null or false.
            this.descriptive = DescriptiveE.__INVALID__;
            this.fwVersionForUpgrade = null;
            this.fwBundleUri = null;
            this.pebbleIdentifier = "";
            this.pebbleHardwareSpecUsedInDecision = null;
            this.pebbleCurrentFwVersionUsedInDecision = null;
            this.pebbleCurrentFwVersionUsedInDecisionIsRecoveryFw = false;
        }
        public SimpleNextFirmwareDescriptor(DescriptiveE descriptive, FirmwareVersion fwVersionForUpgrade, Uri fwBundleUri, String pebbleIdentifier, Constants.HardwareRevision pebbleHardwareSpecUsedInDecision, FirmwareVersion pebbleCurrentFwVersionUsedInDecision, boolean pebbleCurrentFwVersionUsedInDecisionIsRecoveryFw) {
            this.descriptive = descriptive;
            this.fwVersionForUpgrade = fwVersionForUpgrade;
            this.fwBundleUri = fwBundleUri;
            this.pebbleIdentifier = pebbleIdentifier;
            this.pebbleHardwareSpecUsedInDecision = pebbleHardwareSpecUsedInDecision;
            this.pebbleCurrentFwVersionUsedInDecision = pebbleCurrentFwVersionUsedInDecision;
            this.pebbleCurrentFwVersionUsedInDecisionIsRecoveryFw = pebbleCurrentFwVersionUsedInDecisionIsRecoveryFw;
        }
        /**
         * Maps FullyUpgraded to AlreadyUpdated, UpgradeStarted and WouldHaveStartedUpgrade to
         * Mandatory, and UpgradeSuggested to Suggested. Mandatory here means determination found
         * the current version below the minimum allowed, since otherwise it would have returned
         * UpgradeSuggested.
         */
        public static SimpleNextFirmwareDescriptor createFrom(ContinueProcessAtFirmwareUpgradeResult src) {
            if (src == null) return new SimpleNextFirmwareDescriptor();
            if (ContinueProcessAtFirmwareUpgradeResult.DescriptiveE.FullyUpgraded.equals(src.descriptive)) {
                // No target version or bundle URI is set; the from-version and recovery flag come
                // from the watch's version info at index 0.
                return new SimpleNextFirmwareDescriptor(DescriptiveE.AlreadyUpdated, null, null, src.qPebbleIdentifierIfApplicable(), src.qHardwareRevisionIfApplicable(), src.qInstallerFullyUpgradedFromThisVersionRawInfo().getFirmwareVersion(), src.qInstallerFullyUpgradedFromThisVersionRawInfo().isRecovery());
            }
            // qInstallerUpgradingToThisVersion is non-null only for UpgradeStarted and
            // WouldHaveStartedUpgrade, so a null here moves on to the suggested case.
            FirmwareVersion ver = src.qInstallerUpgradingToThisVersion();
            if (ver != null) {
                return new SimpleNextFirmwareDescriptor(DescriptiveE.Mandatory, ver, src.qInstallerBundleUri(), src.qPebbleIdentifierIfApplicable(), src.qHardwareRevisionIfApplicable(), src.qInstallerUpgradingFromThisVersionRawInfo().getFirmwareVersion(), src.qInstallerUpgradingFromThisVersionRawInfo().isRecovery());
            }
            ver = src.qInstallerSuggestedUpgradeToThisVersion();
            if (ver != null) {
                return new SimpleNextFirmwareDescriptor(DescriptiveE.Suggested, ver, src.qInstallerBundleUri(), src.qPebbleIdentifierIfApplicable(), src.qHardwareRevisionIfApplicable(), src.qInstallerSuggestedUpgradeFromThisVersionRawInfo().getFirmwareVersion(), src.qInstallerSuggestedUpgradeFromThisVersionRawInfo().isRecovery());
            }
            // Outcomes with no target version, such as AppQueryAndMigratePrerequisiteNeeded,
            // UpgradeWillForfeitAppMigrate, StepFailed and WrongDevice, end here as an invalid
            // descriptor.
            return new SimpleNextFirmwareDescriptor();
        }
        //
        public boolean isValid() {
            // A null descriptive throws inside the try and counts as invalid.
            try { return !this.descriptive.equals(DescriptiveE.__INVALID__); }catch (NullPointerException e){}
            return false;
        }
        /**
         * Each is-query checks validity first, so an invalid descriptor answers false to all
         * three.
         */
        public boolean isMandatory() {
            try { if (isValid()) return this.descriptive.equals(DescriptiveE.Mandatory); }catch (NullPointerException e){}
            return false;
        }
        public boolean isSuggested() {
            try { if (isValid()) return this.descriptive.equals(DescriptiveE.Suggested); }catch (NullPointerException e){}
            return false;
        }
        public boolean isAlreadyUpdatedSoNoUpdatePossible() {
            try { if (isValid()) return this.descriptive.equals(DescriptiveE.AlreadyUpdated); }catch (NullPointerException e){}
            return false;
        }
        /**
         * Returns [from, to]; for AlreadyUpdated the to-version is null.
         */
        public FirmwareVersion[] qFwVersionsFromAndTo() {
            try { if (isValid()) return new FirmwareVersion[]{pebbleCurrentFwVersionUsedInDecision, fwVersionForUpgrade}; }catch (NullPointerException e){}
            return null;
        }
        /**
         * Read without the validity check, so it is false for the invalid default descriptor.
         */
        public boolean isFromVersionOfRecoveryTypeFw() {
            return pebbleCurrentFwVersionUsedInDecisionIsRecoveryFw;
        }
        /**
         * These accessors return null for an invalid descriptor even when the field holds a value.
         */
        public Uri qFwUpgradeBundleUri() {
            try { if (isValid()) return fwBundleUri; }catch (NullPointerException e){}
            return null;
        }
        public String qPebbleIdentifier() {
            try { if (isValid()) return pebbleIdentifier; }catch (NullPointerException e){}
            return null;
        }
        public Constants.HardwareRevision qPebbleHardwareRevision() {
            try { if (isValid()) return pebbleHardwareSpecUsedInDecision; }catch (NullPointerException e){}
            return null;
        }
    }

    // Outcome of firmware determination. The typed q-accessors read the untyped context array and
    // return null when the outcome doesn't match the layout they expect or when a cast or index
    // fails, logging the exception.
    @SuppressWarnings("all") public static class ContinueProcessAtFirmwareUpgradeResult {
        // arbFunctionContextData layout: [0] current FirmwareVersionInfo, [1] NextFirmwareUpgradeDescription, then install serial and/or pebble identifier depending on descriptive.
        public static enum DescriptiveE {
            __INVALID__, WouldHaveStartedUpgrade, UpgradeStarted, AppQueryAndMigratePrerequisiteNeeded, UpgradeWillForfeitAppMigrate, FullyUpgraded, UpgradeSuggested, WrongDevice, StepFailed,
        }
        public DescriptiveE descriptive;
        //
        public ContinueProcessAtFirmwareUpgradeResult(DescriptiveE justDescriptive) { this.descriptive = (justDescriptive==null) ? DescriptiveE.__INVALID__ : justDescriptive; this.newProcessState = null; }
        public Object[] arbFunctionContextData;
        public Bundle newProcessState;
        //
        public Long qInstallerSerialIfApplicable() { if (this.descriptive.equals(DescriptiveE.UpgradeStarted) && arbFunctionContextData != null) try { return (Long)arbFunctionContextData[2]; }catch(Exception e){ DebugUtils.logException(e); } return null; }
        /**
         * Parses the normal bundle URL from the manifest of the description at index 1; a missing
         * manifest throws inside the try and yields null after logging.
         */
        public Uri qInstallerBundleUri() {
            if ((this.descriptive.equals(DescriptiveE.UpgradeStarted) || this.descriptive.equals(DescriptiveE.UpgradeSuggested) || this.descriptive.equals(DescriptiveE.WouldHaveStartedUpgrade)) && arbFunctionContextData != null)
                try { NextFirmwareUpgradeDescription upd = (NextFirmwareUpgradeDescription)arbFunctionContextData[1]; return Uri.parse(upd.manifest.normal.url); }catch(Exception e){ DebugUtils.logException(e); }
            return null;
        }
        /**
         * Convenience over the raw info; the exception from a null raw info is swallowed without
         * logging.
         */
        public FirmwareVersion qInstallerUpgradingFromThisVersion() { FirmwareVersion fx = null; try { fx = qInstallerUpgradingFromThisVersionRawInfo().getFirmwareVersion(); }catch (Exception e){} return fx; }
        public FirmwareVersionInfo qInstallerUpgradingFromThisVersionRawInfo() {
            if ((this.descriptive.equals(DescriptiveE.UpgradeStarted) || this.descriptive.equals(DescriptiveE.WouldHaveStartedUpgrade)) && arbFunctionContextData != null) try { return (FirmwareVersionInfo)arbFunctionContextData[0]; }catch(Exception e){ DebugUtils.logException(e); }
            return null;
        }
        /**
         * Same pattern as the upgrading-from helper, for the suggested case.
         */
        public FirmwareVersion qInstallerSuggestedUpgradeFromThisVersion() { FirmwareVersion fx = null; try { fx = qInstallerSuggestedUpgradeFromThisVersionRawInfo().getFirmwareVersion(); }catch (Exception e){}; return fx; }
        public FirmwareVersionInfo qInstallerSuggestedUpgradeFromThisVersionRawInfo() {
            if (this.descriptive.equals(DescriptiveE.UpgradeSuggested) && arbFunctionContextData != null) try { return (FirmwareVersionInfo)arbFunctionContextData[0]; }catch(Exception e){ DebugUtils.logException(e); }
            return null;
        }
        /**
         * Only FullyUpgraded results are read here; the version info sits at index 0 as for the
         * other outcomes.
         */
        public FirmwareVersionInfo qInstallerFullyUpgradedFromThisVersionRawInfo() {
            if (this.descriptive.equals(DescriptiveE.FullyUpgraded) && arbFunctionContextData != null) try { return (FirmwareVersionInfo)arbFunctionContextData[0]; }catch(Exception e){ DebugUtils.logException(e); }
            return null;
        }
        /**
         * Target version for outcomes where an install started or would have started.
         */
        public FirmwareVersion qInstallerUpgradingToThisVersion() {
            if ((this.descriptive.equals(DescriptiveE.UpgradeStarted) || this.descriptive.equals(DescriptiveE.WouldHaveStartedUpgrade)) && arbFunctionContextData != null) try { NextFirmwareUpgradeDescription upd = (NextFirmwareUpgradeDescription)arbFunctionContextData[1]; return upd.version; }catch(Exception e){ DebugUtils.logException(e); }
            return null;
        }
        /**
         * Reads hwDescriptor from the description at index 1, for the four outcomes whose arrays
         * carry a description there.
         */
        public Constants.HardwareRevision qHardwareRevisionIfApplicable() {
            if ((this.descriptive.equals(DescriptiveE.UpgradeStarted) || this.descriptive.equals(DescriptiveE.WouldHaveStartedUpgrade) || this.descriptive.equals(DescriptiveE.UpgradeSuggested) || this.descriptive.equals(DescriptiveE.FullyUpgraded)) && arbFunctionContextData != null)
                try { NextFirmwareUpgradeDescription upd = (NextFirmwareUpgradeDescription)arbFunctionContextData[1]; return upd.hwDescriptor; }catch(Exception e){ DebugUtils.logException(e); }
            return null;
        }
        /**
         * The identifier's index depends on the outcome: 3 after UpgradeStarted or
         * WouldHaveStartedUpgrade, whose index 2 is the serial, and 2 after UpgradeSuggested or
         * FullyUpgraded.
         */
        public String qPebbleIdentifierIfApplicable() {
            if (arbFunctionContextData != null) {
                try {
                    if (this.descriptive.equals(DescriptiveE.UpgradeStarted) || this.descriptive.equals(DescriptiveE.WouldHaveStartedUpgrade)) return (String)arbFunctionContextData[3];  // matches the layout set in continueProcessAtFirmwareUpgradeDetermination
                    else if (this.descriptive.equals(DescriptiveE.UpgradeSuggested) || this.descriptive.equals(DescriptiveE.FullyUpgraded)) return (String)arbFunctionContextData[2];
                }catch (Exception e){ DebugUtils.logException(e); }
            }
            return null;
        }
        //
        public FirmwareVersion qInstallerSuggestedUpgradeToThisVersion() {
            // Reads the same description at index 1 as the install-case accessors, but only when
            // descriptive is UpgradeSuggested.
            if (this.descriptive.equals(DescriptiveE.UpgradeSuggested) && arbFunctionContextData != null) try { NextFirmwareUpgradeDescription upd = (NextFirmwareUpgradeDescription)arbFunctionContextData[1]; return upd.version; }catch(Exception e){ DebugUtils.logException(e); }
            return null;
        }
        public Uri qInstallerSuggestedUpgradeBundleUri() {
            if (this.descriptive.equals(DescriptiveE.UpgradeSuggested) && arbFunctionContextData != null) try { NextFirmwareUpgradeDescription upd = (NextFirmwareUpgradeDescription)arbFunctionContextData[1]; return Uri.parse(upd.manifest.normal.url); }catch(Exception e){ DebugUtils.logException(e); }
            return null;
        }

        //
        public FirmwareVersion qInstallerMigrationForfeitureUpgradeVersion() {
            // Target version and bundle URL of an upgrade that would forfeit migration; available
            // only for UpgradeWillForfeitAppMigrate.
            if (this.descriptive.equals(DescriptiveE.UpgradeWillForfeitAppMigrate) && arbFunctionContextData != null) try { NextFirmwareUpgradeDescription upd = (NextFirmwareUpgradeDescription)arbFunctionContextData[1]; return upd.version; }catch(Exception e){ DebugUtils.logException(e); }
            return null;
        }
        public Uri qInstallerMigrationForfeitureUpgradeBundleUri() {
            if (this.descriptive.equals(DescriptiveE.UpgradeWillForfeitAppMigrate) && arbFunctionContextData != null) try { NextFirmwareUpgradeDescription upd = (NextFirmwareUpgradeDescription)arbFunctionContextData[1]; return Uri.parse(upd.manifest.normal.url); }catch(Exception e){ DebugUtils.logException(e); }
            return null;
        }
    }


    // Outcome of the auto-install step. The factories set short context arrays, while
    // continueProcessAtAutoInstallApps replaces them with the five-slot layout that the
    // q-accessors read.
    public static class ContinueProcessAtAutoInstallAppsResult {
        public enum DescriptiveE {
            __INVALID__, InstallStarted, NotNeeded, Skipped, WrongDevice, StepFailed
        }
        public DescriptiveE descriptive;
        public Object[] arbFunctionContextData;
        public Bundle newProcessState;
        //
        public ContinueProcessAtAutoInstallAppsResult(DescriptiveE justDescriptive) { this.descriptive = (justDescriptive==null) ? DescriptiveE.__INVALID__ : justDescriptive; this.newProcessState = null; }
        public static ContinueProcessAtAutoInstallAppsResult stepFailed() {
            return new ContinueProcessAtAutoInstallAppsResult(DescriptiveE.StepFailed);
        }
        public static ContinueProcessAtAutoInstallAppsResult stepFailed(UUID erroredAppUuid) {
            return stepFailed(erroredAppUuid, "");
        }
        /**
         * Layout [uuid, name]; the one-argument form passes an empty name.
         */
        public static ContinueProcessAtAutoInstallAppsResult stepFailed(UUID erroredAppUuid, String correspondingName) {
            ContinueProcessAtAutoInstallAppsResult rv = new ContinueProcessAtAutoInstallAppsResult(DescriptiveE.StepFailed);
            rv.arbFunctionContextData = new Object[]{erroredAppUuid, correspondingName};
            return rv;
        }
        public static ContinueProcessAtAutoInstallAppsResult installStarted(UUID uuid) { return installStarted(uuid, ""); }
        /**
         * Layout [uuid, name]; the one-argument form passes an empty name.
         */
        public static ContinueProcessAtAutoInstallAppsResult installStarted(UUID uuid, String name) {
            ContinueProcessAtAutoInstallAppsResult rv = new ContinueProcessAtAutoInstallAppsResult(DescriptiveE.InstallStarted);
            rv.arbFunctionContextData = new Object[]{uuid, name};
            return rv;
        }

        public static ContinueProcessAtAutoInstallAppsResult notNeeded() { ContinueProcessAtAutoInstallAppsResult rv = new ContinueProcessAtAutoInstallAppsResult(DescriptiveE.NotNeeded); return rv; }

        /**
         * No context data, so every InstallStarted accessor returns null or the invalid serial.
         */
        public static ContinueProcessAtAutoInstallAppsResult installStarted() {
            return new ContinueProcessAtAutoInstallAppsResult(DescriptiveE.InstallStarted);
        }

        //
        public long qSerialOfInstallStarted() {
            // Returns the invalid serial when no install started or index 0 isn't a Long; the
            // boxed value is unboxed on return.
            if (this.descriptive.equals(DescriptiveE.InstallStarted) && arbFunctionContextData != null) try { return (Long)arbFunctionContextData[0]; }catch(Exception e){ DebugUtils.logException(e); }
            return PackageInstaller.InstallInitResult.InvalidOperationSerial();
        }
        /**
         * Reads the installer's result code at index 0; null for other outcomes or when index 0
         * holds something else, such as the UUID set by stepFailed(uuid, name).
         */
        public PackageInstaller.InstallInitResult.InstallInitResultE qSpecificResultOfInstallFailed() {
            if (this.descriptive.equals(DescriptiveE.StepFailed) && arbFunctionContextData != null) try { return (PackageInstaller.InstallInitResult.InstallInitResultE)arbFunctionContextData[0]; }catch(Exception e){ DebugUtils.logException(e); }
            return null;
        }
        public UUID qUuidOfInstallStarted() {
            // The app's UUID is at index 1 in the five-slot layout.
            if (this.descriptive.equals(DescriptiveE.InstallStarted) && arbFunctionContextData != null) try { return (UUID)arbFunctionContextData[1]; }catch(Exception e){ DebugUtils.logException(e); }
            return null;
        }
        public UUID qUuidOfInstallFailed() {
            if (this.descriptive.equals(DescriptiveE.StepFailed) && arbFunctionContextData != null) try { return (UUID)arbFunctionContextData[1]; }catch(Exception e){ DebugUtils.logException(e); }
            return null;
        }
        //
        public String qAppNameOfInstallStarted() {
            // The app's name is at index 2 in the five-slot layout.
            if (this.descriptive.equals(DescriptiveE.InstallStarted) && arbFunctionContextData != null) try { return (String)arbFunctionContextData[2]; }catch(Exception e){ DebugUtils.logException(e); }
            return null;
        }
        public String qAppNameOfInstallFailed() {
            if (this.descriptive.equals(DescriptiveE.StepFailed) && arbFunctionContextData != null) try { return (String)arbFunctionContextData[2]; }catch(Exception e){ DebugUtils.logException(e); }
            return null;
        }
        //
        public Uri qBundleUriOfInstallStarted() {
            // The bundle URI is at index 3 in the five-slot layout.
            if (this.descriptive.equals(DescriptiveE.InstallStarted) && arbFunctionContextData != null) try { return (Uri)arbFunctionContextData[3]; }catch(Exception e){ DebugUtils.logException(e); }
            return null;
        }
        public Uri qBundleUriOfInstallFailed() {
            if (this.descriptive.equals(DescriptiveE.StepFailed) && arbFunctionContextData != null) try { return (Uri)arbFunctionContextData[3]; }catch(Exception e){ DebugUtils.logException(e); }
            return null;
        }
        //
        public List<UUID> qListAllPendingUuidsOfInstallStarted() {
            // Returns every locker UUID that was missing from the watch when this install began,
            // the chosen one included; the cast is unchecked.
            if (this.descriptive.equals(DescriptiveE.InstallStarted) && arbFunctionContextData != null) try { return (List<UUID>)arbFunctionContextData[4]; }catch(Exception e){ DebugUtils.logException(e); }
            return null;
        }
        public List<UUID> qListAllPendingUuidsOfInstallFailed() {
            if (this.descriptive.equals(DescriptiveE.StepFailed) && arbFunctionContextData != null) try { return (List<UUID>)arbFunctionContextData[4]; }catch(Exception e){ DebugUtils.logException(e); }
            return null;
        }
    }

    // Request to remove one app from the watch, either deleting everything or keeping its package
    // data; the display name falls back to the UUID's string form.
    public static class SimpleUninstallRequest {
        public enum DescriptiveE {
            __INVALID__, CompleteDelete, RetainPackageData
        }
        private SimpleUninstallRequest(DescriptiveE uninstallDeletionType, UUID appUuid, String appName) {
            this.descriptive = uninstallDeletionType;
            this.appUuid = appUuid;
            this.appDisplayNameForUninstallUi = appName;
        }
        final public DescriptiveE descriptive;
        final public UUID appUuid;
        final public String appDisplayNameForUninstallUi;

        @SuppressWarnings("unused")
        public static SimpleUninstallRequest makeCompleteUninstallRequestForUuid(UUID appUuid) {
            return makeCompleteUninstallRequestForUuid(appUuid, null);
        }

        public static SimpleUninstallRequest makeCompleteUninstallRequestForUuid(UUID appUuid, String appName) {
            // A null UUID yields null; a missing name falls back to the UUID's string form so the
            // UI always has text.
            return (appUuid == null) ? null : new SimpleUninstallRequest(DescriptiveE.CompleteDelete, appUuid, (appName == null) ? appUuid.toString() : appName);
        }

        @SuppressWarnings("unused")
        public static SimpleUninstallRequest makeUpgradeReadyUninstallRequestForUuid(UUID appUuid) {
            return makeUpgradeReadyUninstallRequestForUuid(appUuid, null);
        }

        public static SimpleUninstallRequest makeUpgradeReadyUninstallRequestForUuid(UUID appUuid, String appName) {
            // Same null handling as the complete-delete factory, with RetainPackageData.
            return (appUuid == null) ? null : new SimpleUninstallRequest(DescriptiveE.RetainPackageData, appUuid, (appName == null) ? appUuid.toString() : appName);
        }

        @Override  // equal to another request or a UUID with the same app UUID
        public boolean equals(Object obj) {
            if (    (obj instanceof SimpleUninstallRequest)   ) {
                try{
                    return (((SimpleUninstallRequest)obj).appUuid.equals(appUuid));
                }catch (Exception e){}
            }
            else if (   (obj instanceof UUID)   ) {
                try{
                    return (((UUID)obj).equals(appUuid));
                }catch (Exception e){}
            }
            return false;
        }

        @Override
        public int hashCode() {
            int hash = 0;
            try {
                hash = appUuid.hashCode();
            }catch (Exception e){}
            return hash;
        }
    }

    // UUIDs in the locker that are not installed on the watch.
    private static List<UUID> uninstalledAppsInLocker(AppLockerDataResponse lockerDataResponse, ReturnData watchAppsdataResponse) {
        // Order follows the locker map's iteration. Any exception, such as from a null argument or
        // map, is swallowed, and the UUIDs collected so far are returned, possibly none; callers
        // then see no missing apps.
        List<UUID> uninstalledApps = new ArrayList<>();
        try {
            for (Map.Entry<UUID, Map<String,Object>> entry : lockerDataResponse.map.entrySet()) if(!watchAppsdataResponse.apps.containsKey(entry.getKey())) uninstalledApps.add(entry.getKey());
        }catch (Exception ex) {}
        return uninstalledApps;
    }
}
