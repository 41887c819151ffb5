/*
 * Installs one bundle onto a connected watch as a background task. compute() fetches the bundle
 * from a file, content or http(s) URI into local storage, then sends either its firmware or its
 * application. Both paths stream each component through a PutBytesClient, blocking on a semaphore
 * until the client reports done, then ask the watch to install the returned tokens. A three-minute
 * self-cancel timer and a wake lock with the same limit bracket the run, and compute() releases
 * both on each of its exits. The instance carries the target UUID, an install counter and option
 * flags that must be set before it runs.
 */
package com.elmetor.android.comm;

import android.content.Context;
import android.net.Uri;
import android.os.PowerManager;

import com.elmetor.android.AppConfig.DebugDomain;
import com.elmetor.android.Constants;
import com.elmetor.android.Constants.BundleLoadResult;
import com.elmetor.android.Constants.HardwareRevision;
import com.elmetor.android.analytics.PebbleAnalyticsLoggers;
import com.elmetor.android.comm.PebbleProtocol.AppAvailResultCode;
import com.elmetor.android.comm.PebbleProtocol.PutBytesObject;
import com.elmetor.android.comm.PebbleProtocol.SysMsgCommand;
import com.elmetor.android.comm.message.AppBankStatus;
import com.elmetor.android.comm.message.AppMessages;
import com.elmetor.android.comm.message.PebbleMessage;
import com.elmetor.android.comm.message.VersionsResponse;
import com.elmetor.android.core.PebbleConnection;
import com.elmetor.android.core.PebbleService;
import com.elmetor.android.core.PebbleSysLog;
import com.elmetor.android.model.AppInfoJson;
import com.elmetor.android.model.AppMetadata;
import com.elmetor.android.model.LastConnectedPebble;
import com.elmetor.android.model.PebbleBundleFile;
import com.elmetor.android.model.PebbleBundleManifest;
import com.elmetor.android.redesign.model.BootConfig;
import com.elmetor.android.redesign.model.SdkVersion;
import com.elmetor.android.redesign.model.SimpleFirmwareVersion;
import com.elmetor.android.ui.webapps.JsKit;
import com.elmetor.android.util.PebblePreferences;
import com.elmetor.android.util.PebbleUtils.MoreMath;
import com.elmetor.android.util.Version;
import com.elmetor.android.util.async.PebbleAsyncTask;
import com.google.common.base.Optional;
import com.google.common.primitives.UnsignedInteger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.zip.ZipInputStream;

import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import static com.elmetor.android.util.DebugUtils.debugLogDomain;
import static com.elmetor.android.util.DebugUtils.dlog;
import static com.elmetor.android.util.DebugUtils.elog;
import static com.elmetor.android.util.DebugUtils.ilog;
import static com.elmetor.android.util.DebugUtils.logException;
import static com.elmetor.android.util.DebugUtils.wlog;
import static com.elmetor.android.util.PebbleUtils.retrieveFuture;

/**
 * Results reach the task's owner through the inherited onFailure, onProgress and onStateChange
 * hooks, all called from the thread running compute(). Subclasses can override onBundleDownloaded
 * and read qRescanImmediately.
 */
public class BundleTransferTask extends PebbleAsyncTask<Constants.BundleLoadResult> {

    static final int maxFwMajorVersion = 2;

    /**
     * Upper bound for each blocking wait on a putBytesInstall future in the firmware path. A
     * resources install waits its own full 30 seconds after the firmware install, so the two waits
     * can add up to a minute.
     */
    private final static long PUTBYTES_INSTALL_TIMEOUT_MILLIS = 30000L; // 30s

    private static final Version UUID_APP_METADATA_VERSION = new Version(8, 1);
    private static final Version UUID_SDK_VERSION = new Version(3, 1);

    public final static int sdkVersionForFwVersion[] = {
            0, 3, 5
    };

    /**
     * Shared limit for the self-cancel timer and the wake lock timeout; compute() converts it to
     * 180000 ms for both.
     */
    private static final int TRANSFER_TIMEOUT_MINUTES = 3;


    private final Context mContext;
    private final Uri mBundleUri;
    private final PebbleSysLog mSysLog;
    /**
     * Set from the bundle by getUuid at the start of doAppTransfer. It is null when neither
     * appinfo.json nor the app binary yields a UUID, and then both removal of the old app and
     * start-on-load are skipped.
     */
    protected UUID targetUuid;
    /**
     * Supplied by the caller. compute() acquires it, and cancelWakeLock releases it on each exit
     * path.
     */
    private final PowerManager.WakeLock mWakeLock;
    private final PebblePreferences mPreferences;
    /**
     * One-shot timer owned by this instance. Once it is cancelled at the end of compute(), it
     * cannot schedule again.
     */
    private final Timer transferTimeoutTimer = new Timer();

    /**
     * When set before the run, a confirmed app install is followed by an app-start message for
     * targetUuid.
     */
    private boolean mStartAppOnLoad = false;
    /**
     * Counts JS components written to local storage during doAppTransfer. It is read through
     * queryIfNewAppsInstalledDuringTaskRun.
     */
    private int mNewAppsInstalled = 0;

    /**
     * When true, each successful local JS install triggers an immediate rescan of installed web
     * apps.
     */
    protected boolean mRescanImmediately = false;

    /**
     * Only stores its arguments. Nothing is opened, acquired or scheduled until compute() runs.
     */
    public BundleTransferTask(Uri bundleUri, PebblePreferences preferences, PebbleSysLog sysLog, Context context,
            PowerManager.WakeLock wakeLock) {
        mBundleUri = bundleUri;
        mPreferences = preferences;
        mSysLog = sysLog;
        mContext = context;
        mWakeLock = wakeLock;
    }

    /**
     * Must be set before the task runs; doAppTransfer reads it only after the watch confirms an
     * install.
     */
    public void setStartAppOnLoad(boolean startAppOnLoad) {
        mStartAppOnLoad = startAppOnLoad;
    }

    /**
     * Called on every exit from compute() so the timer thread cannot cancel a task that has
     * already finished. Any exception is logged and ignored, so cleanup never changes the result.
     */
    private void cancelTransferTimeoutTimer() {
        try {
            this.transferTimeoutTimer.cancel();
        } catch (Exception e) {
            debugLogDomain(DebugDomain.PACKAGES, "cannot cancel() the transfer timeout timer; perhaps it was never started? (ignoring cancel)");
        }
    }

    /**
     * Checks isHeld first because the lock may already have timed out on its own. Any exception is
     * logged and ignored, so a cleanup problem never replaces the task's result.
     */
    private void cancelWakeLock() {
        try {
            if (this.mWakeLock.isHeld()) this.mWakeLock.release();
        } catch (Exception e) {
            debugLogDomain(DebugDomain.PACKAGES, "cannot cancel/release the wake lock; (ignoring cancel)");
        }
    }

    /**
     * Runs on the task's worker thread in this order: arm the timeout, take the wake lock,
     * download, notify onBundleDownloaded, check for interruption, then transfer. Returns OK on
     * success and DOWNLOAD_ERROR or CANCELLED on early exits. After any transfer failure it
     * returns null, and that failure has already been sent to onFailure.
     */
    @Override
    protected Constants.BundleLoadResult compute() throws Exception {
        debugLogDomain(DebugDomain.PACKAGES, "Ready to send bundle");

        Constants.BundleLoadResult rv = null;

        try {
            // schedule() throws if the timer has already been cancelled, e.g. when compute() is re-entered.
            this.transferTimeoutTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            try {
                                debugLogDomain(DebugDomain.PACKAGES, "BundleTransferTask timed out");
                                // Runs on the timer's own thread after three minutes. Exceptions
                                // from cancel are swallowed so they do not escape into the timer
                                // thread.
                                BundleTransferTask.this.cancel(true);
                            } catch (Exception e) {
                                // ignored
                            }
                        }
                    },
                    TimeUnit.MINUTES.toMillis(TRANSFER_TIMEOUT_MINUTES));
        } catch (Exception e){
            debugLogDomain(DebugDomain.PACKAGES, "compute is attempting to reuse a cancelled timer. " +
                        "reentry into compute()!? (running without timeout)");
        }

        // The wake lock carries the same timeout, so it frees itself even if cleanup is never
        // reached. setReferenceCounted(false) means the single release in cancelWakeLock frees it
        // however many acquires happened.
        mWakeLock.acquire(TimeUnit.MINUTES.toMillis(TRANSFER_TIMEOUT_MINUTES));
        mWakeLock.setReferenceCounted(false);

        // possibly a firmware bundle if user selected local file to install.
        boolean probablyFirmwareBundle = false;
        // Chooses where a copied download is stored. A URI containing .pbz in any case goes to the
        // fixed firmware file; anything else goes to a temporary .pbw in the cache directory. For
        // example, a content URI ending in update.PBZ is treated as firmware.
        if (mBundleUri != null)
          probablyFirmwareBundle = mBundleUri.toString().toLowerCase().contains(".pbz");

        final String scheme = mBundleUri.getScheme();
        PebbleBundleFile bundle = null;

        // Scheme matching ignores case. File URIs are opened in place, while content and
        // http/https URIs are first copied to local storage. Any other scheme leaves bundle null,
        // which ends the run as DOWNLOAD_ERROR.
        if (scheme.equalsIgnoreCase("file")) {
            bundle = PebbleBundleFile.open(mBundleUri.getPath());
        } else if (scheme.equalsIgnoreCase("content") ) {
            bundle = downloadContentUriToBundle(mBundleUri, probablyFirmwareBundle);
        } else if (scheme.toLowerCase().startsWith("http")) {
            bundle = downloadHttpUriToBundle(mBundleUri, probablyFirmwareBundle);
        }

        // This early return bypasses the common cleanup at the end, so the timer and wake lock
        // must be released here too.
        if (bundle == null) {
            debugLogDomain(DebugDomain.PACKAGES, "Failed to download");
            cancelTransferTimeoutTimer();
            cancelWakeLock();
            handleFailure(BundleLoadResult.DOWNLOAD_ERROR);
            return BundleLoadResult.DOWNLOAD_ERROR;
        } else {
            handleBundleDownload(bundle);
        }

        // Checked once after the download, since the timeout may have fired while the bundle was
        // being fetched. The transfers check again at their own blocking points.
        if (Thread.currentThread().isInterrupted()) {
            debugLogDomain(DebugDomain.PACKAGES, "Interrupted Thread");
            cancelTransferTimeoutTimer();
            cancelWakeLock();
            handleFailure(BundleLoadResult.CANCELLED);
            return BundleLoadResult.CANCELLED;
        }

        Constants.BundleLoadResult loadResult = null;
        ilog("PblAndroid", "Downloaded bundle");
        // Firmware takes precedence: a manifest with both firmware and an application only gets
        // its firmware sent.
        if (bundle.getManifest().hasFirmware()) {
            try {
                bundle.getManifest().getFirmware().getName();
            } catch (Exception e) {
                // ignored
            }

            loadResult = this.doFirmwareTransfer(bundle);

            // Failures are reported through handleFailure here and turned into null, so from this
            // point callers see only OK or null.
            if (loadResult != Constants.BundleLoadResult.OK){
                handleFailure(loadResult);
                loadResult = null;
            } else {
                loadResult = BundleLoadResult.OK;
            }

        } else if (bundle.getManifest().hasApplication()) {
            try {
                bundle.getManifest().getApplication().getName();
            } catch  (Exception e){
                // ignored
            }

            loadResult=this.doAppTransfer(bundle);

            if (loadResult != Constants.BundleLoadResult.OK){
                handleFailure(loadResult);
                loadResult = null;
            } else {
                loadResult = BundleLoadResult.OK;
            }
        } else {
            try {
                bundle.toString();
            } catch (Exception e) {
                // ignored
            }

            // A bundle with neither firmware nor an application reports UNKNOWN_ERROR and leaves
            // loadResult null.
            handleFailure(BundleLoadResult.UNKNOWN_ERROR);
        }

        // Reached after every transfer outcome, so the timer and wake lock are released exactly
        // once on this path.
        cancelTransferTimeoutTimer();
        debugLogDomain(DebugDomain.PACKAGES, "Bundle load complete: "+(loadResult==BundleLoadResult.OK ? "no-error" : "with-error"));
        cancelWakeLock();

        // OK on success, null on any failure (already reported through handleFailure).
        rv = loadResult;

        return rv;
    }

    /**
     * onFailure receives the enum's ordinal, not the enum itself. A null code is mapped to
     * UNKNOWN_ERROR, so onFailure always gets a valid index.
     */
    private void handleFailure(final Constants.BundleLoadResult failureCode) {
        if (failureCode == null){
            this.onFailure(Constants.BundleLoadResult.UNKNOWN_ERROR.ordinal());
        } else {
            this.onFailure(failureCode.ordinal());
        }
    }

    /**
     * Indirection so that compute() always reaches the overridable hook with the bundle it just
     * opened.
     */
    private void handleBundleDownload(final PebbleBundleFile bundle) {
        this.onBundleDownloaded(bundle);
    }

    /**
     * Called once with the opened bundle before any transfer starts, on the worker thread. It does
     * nothing here, leaving subclasses free to inspect the bundle.
     */
    protected void onBundleDownloaded(final PebbleBundleFile bundle) {}

    /**
     * Loads firmware to the watch.
     *
     * @param bundle Firmware bundle to load. Must have firmware set in the manifest.
     * @return A result code
     */
    private BundleLoadResult doFirmwareTransfer(final PebbleBundleFile bundle) {
        // first, check that the hardware version reported by the watch matches this firmware
        Optional<VersionsResponse> watchVersionsMaybe = getWatchVersion();
        // Without a versions reply within 10 seconds the hardware cannot be checked, so the
        // transfer stops before anything is sent to the watch.
        if (!watchVersionsMaybe.isPresent()) {
            wlog("PblAndroid", "Could not retrieve hardwareVersion");
            return BundleLoadResult.FIRMWARE_LOAD_FAILED;
        }

        VersionsResponse watchVersion = watchVersionsMaybe.get();

        if (!isValidFirmwareForHardware(watchVersion, bundle)) {
            elog("PblAndroid", "Hardware version does not match firmware");
            // the wrong firmware for this hardware. bail.
            return BundleLoadResult.WRONG_HW_VERSION;
        }

        ilog("PblAndroid", "Checked hardware version");
        // A task cancelled at this point sends FIRMWARE_FAIL and stops before the start handshake.
        if (Thread.currentThread().isInterrupted()) {
            sendFirmwareUpdateFailedNotification();
            return BundleLoadResult.CANCELLED;
        }

        // Recovery or safe firmware needs the buffered PRF update capability on the watch. Without
        // it, the method returns UNKNOWN_ERROR before any start message is sent.
        if ( isRecoveryBundle(bundle) && !PebbleConnection.getCapabilities().remoteSupportsBufferedPrfUpdates() ){
            dlog("PblAndroid", "This firmware is too old to handle PRF updates");
            return BundleLoadResult.UNKNOWN_ERROR;
        }

        // Checks if firmware supports the new firmware update dance. If it does, an ACK is sent by the watch to indicate
        // readiness to receive data. Else, a plain FIRMWARE_START message is sent.
        if (PebbleConnection.getCapabilities().remoteSendsFirmwareUpdateAck()) {
            dlog("PblAndroid", "This firmware supports the new firmware update dance");
            // The start future resolves to the watch's ACK. A null result from a timeout and an
            // explicit false both abort with FIRMWARE_LOAD_FAILED.
            Future<Boolean> f = PebbleCommands.sendFirmwareStartMessage();
            Boolean startAck = retrieveFuture(f, "PblAndroid", 5, TimeUnit.SECONDS);
            if (startAck == null || startAck == false){
                wlog("PblAndroid", "Failed to update firmware");
                return BundleLoadResult.FIRMWARE_LOAD_FAILED;
            }
        } else { // ensure watch is definitely ready for data
            dlog("PblAndroid", "This firmware does not support the new firmware update dance");
            // The reply is ignored here. Older watches get FIRMWARE_START, and the transfer
            // continues after at most 5 seconds whatever they answer.
            retrieveFuture(PebbleCommands.sendSystemMessage(SysMsgCommand.FIRMWARE_START),
                        "PblAndroid", 5, TimeUnit.SECONDS);
        }

        // load resources and firmware
        // resources must load first
        boolean hasResources = bundle.getManifest().hasResources();
        // Stays null when the manifest has no resources. It is read again only under the same
        // hasResources condition.
        UnsignedInteger resourceToken = null;
        if(hasResources) {
            try {
                ilog("PblAndroid", "Sending resources");
                // System resources go to bank 0 as the first of two progress sections, so they
                // fill 0 to 50 percent. The token is kept until the firmware has also been sent,
                // because the install order below depends on it.
                resourceToken = sendResources(bundle, 0, false, 2, 0);
            } catch (InterruptedException e) {
                return BundleLoadResult.CANCELLED;
            }

            // A resource transfer that ended without completing tells the watch the update failed
            // before returning.
            if (resourceToken == null) {
                sendFirmwareUpdateFailedNotification();
               return BundleLoadResult.RESOURCE_LOAD_FAILED;
            }
        }

        ilog("PblAndroid", "Sending firmware");
        UnsignedInteger firmwareToken;
        try {
            if( hasResources ) {
                // With resources, the firmware fills the second half of the bar. For example, 40
                // percent sent gives 50 + 40/2 = 70. Without resources, it uses the whole bar from
                // 0.
                firmwareToken = sendFirmware(bundle, 2, 50);
            } else {
                firmwareToken = sendFirmware(bundle, 1, 0);
            }
        } catch (InterruptedException e) {
            sendFirmwareUpdateFailedNotification();
            return BundleLoadResult.CANCELLED;
        }

        if (firmwareToken == null) {
            sendFirmwareUpdateFailedNotification();
            return BundleLoadResult.FIRMWARE_LOAD_FAILED;
        }

        // The firmware token is installed before the resources token. Each install waits up to
        // PUTBYTES_INSTALL_TIMEOUT_MILLIS, and a NACK, timeout, interrupt or execution failure
        // returns FIRMWARE_LOAD_FAILED.
        Future<Boolean> firmwareInstallResultFuture = PebbleCommands.putBytesInstall(firmwareToken);

        try {
            boolean firmwareInstallResult = firmwareInstallResultFuture.get(
                    PUTBYTES_INSTALL_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);

            if (firmwareInstallResult == false) {
                elog("PblAndroid", "Firmware putbytes install NACK");
                return BundleLoadResult.FIRMWARE_LOAD_FAILED;
            } else {
                dlog("PblAndroid", "Firmware install putbytes ACK");
            }
        } catch (TimeoutException e) {
            elog("PblAndroid", "Firmware putbytes install timed out", e);
            return BundleLoadResult.FIRMWARE_LOAD_FAILED;
        } catch (InterruptedException e) {
            elog("PblAndroid", "Firmware putbytes install error", e);
            return BundleLoadResult.FIRMWARE_LOAD_FAILED;
        } catch (ExecutionException e) {
            elog("PblAndroid", "Firmware putbytes install error", e);
            return BundleLoadResult.FIRMWARE_LOAD_FAILED;
        }

        // resourceToken is non-null here, because a null token already returned
        // RESOURCE_LOAD_FAILED above.
        if (hasResources) {
            Future<Boolean> resourcesInstallResultFuture =
                    PebbleCommands.putBytesInstall(resourceToken);

            try {
                boolean resourcesInstallResult = resourcesInstallResultFuture.get(
                        PUTBYTES_INSTALL_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
                if (resourcesInstallResult == false) {
                    elog("PblAndroid", "Resources putbytes install NACK");
                    return BundleLoadResult.FIRMWARE_LOAD_FAILED;
                } else {
                    dlog("PblAndroid", "Resources install putbytes ACK");
                }
            } catch (TimeoutException e) {
                elog("PblAndroid", "Resources putbytes install timed out", e);
                return BundleLoadResult.FIRMWARE_LOAD_FAILED;
            } catch (InterruptedException e) {
                elog("PblAndroid", "Resources putbytes install error", e);
                return BundleLoadResult.FIRMWARE_LOAD_FAILED;
            } catch (ExecutionException e) {
                elog("PblAndroid", "Resources putbytes install error", e);
                return BundleLoadResult.FIRMWARE_LOAD_FAILED;
            }
        }

        // The FIRMWARE_COMPLETE reply is awaited for up to 5 seconds but not checked. OK is
        // returned once both installs were acknowledged.
        ilog("PblAndroid", "Firmware Load complete");

        // tell the pebble it completed
        retrieveFuture(PebbleCommands.sendSystemMessage(SysMsgCommand.FIRMWARE_COMPLETE),
                 "PblAndroid" , 5, TimeUnit.SECONDS);

        return BundleLoadResult.OK;
    }
    /**
     * Tells the watch to abandon the firmware update. It waits up to 5 seconds, ignores the reply
     * and never changes the result code.
     */
    private void sendFirmwareUpdateFailedNotification() {
        Future<Void> f = PebbleCommands.sendSystemMessage(SysMsgCommand.FIRMWARE_FAIL);
        retrieveFuture(f, "PblAndroid", 5, TimeUnit.SECONDS);
    }

    /**
     * Becomes true once at least one JS component was installed locally. The counter only grows,
     * so the answer stays true for the rest of the instance's life.
     */
    public boolean queryIfNewAppsInstalledDuringTaskRun(){
        return (mNewAppsInstalled > 0);
    }

    /**
     * Installs the bundle's JS component into local storage. It first looks for the zipped
     * component and falls back to a plain script paired with appinfo.json only when no zip is
     * found. Missing components, a null bundle and IOExceptions all yield false.
     */
    private boolean installNewJsAppLocally(final PebbleBundleFile bundle) {
        if (bundle != null) {
            final String appNameIdentifier = this.getAppNameIdentifier(bundle);
            final String appNameVersionIdentifier = this.getAppNameVersionIdentifier(bundle);
            InputStream sourceDataStream = null;

            // if we discover a pebble-js-app.zip file, we have to decompose it as a "subpackage"
            String ppjaz = new StringBuilder().append("pebble-js-").append("app.").append("z").append("ip").toString();
            try {
                sourceDataStream = bundle.getInputStreamForComponent(ppjaz);
            } catch (Exception e) {
                // swallow, just on the hunt for an input stream to this file. null is valid.
            }

            if (sourceDataStream != null) {
                try {
                    return this.installNewSubpackageJsAppLocally(appNameIdentifier, appNameVersionIdentifier, sourceDataStream);
                } catch (IOException e) {}
            } else {
                // otherwise try a plain pebble-js-app.js and install it together with appinfo.json
                sourceDataStream = null;

                try {
                    String pebblejsapp = new StringBuilder().append("pebble-js-")
                            .append("app.").append("js")
                            .toString();

                    sourceDataStream = bundle.getInputStreamForComponent(pebblejsapp);
                } catch (Exception e) {
                    // do nothing except retain the null that we already are set to
                }

                if (sourceDataStream != null) {
                    try {
                        // appinfo.json is opened only once a script has been found. An IOException
                        // here or during either copy makes the whole method return false.
                        InputStream appinfoSrcDataStream = bundle.getInputStreamForComponent("appinfo.json");

                        return this.installNewSingleFileJsAppLocally(appNameIdentifier, appNameVersionIdentifier, appinfoSrcDataStream, sourceDataStream);
                    } catch (IOException e) {}
                }
            }
        }

        return false;
    }

    /**
     * Writes the script and appinfo.json into the directory derived from the versioned identifier,
     * creating the directory if needed and overwriting files of the same name. Returns false when
     * the identifier is not a single directory name or the directory cannot be created. Copy
     * failures propagate as IOException.
     */
    private boolean installNewSingleFileJsAppLocally(final String appNameIdentifier,
                                                     final String appNameVersionIdentifier,
                                                     final InputStream inputStreamForAppinfoSourceData,
                                                     final InputStream inputStreamForSourceData) throws IOException {
        if (!isSingleDirName(appNameVersionIdentifier)) {
            wlog("PblAndroid", "Invalid app identifier for js app directory: " + appNameVersionIdentifier);
            return false;
        }
        final File targetDir = new File(JsKit.appDirAbsPathForAppIdentifier(appNameVersionIdentifier));
        // mkdirs returns false when the directory already exists, so isDirectory is what accepts
        // an existing directory.
        if (targetDir.mkdirs() || targetDir.isDirectory()) {
            String ppja = new StringBuilder().append("pebble-js-").append("app.").append("js").toString();
            File targetFile = new File(targetDir.getAbsolutePath() + File.separator + ppja);
            OutputStream os = new FileOutputStream(targetFile);
            IOUtils.copy(inputStreamForSourceData, os);
            os.flush();
            os.close();

            File appinfoFile = new File(targetDir.getAbsolutePath() + File.separator + "appinfo.json");
            OutputStream appinfoOut = new FileOutputStream(appinfoFile);
            IOUtils.copy(inputStreamForAppinfoSourceData, appinfoOut);
            appinfoOut.flush();
            appinfoOut.close();

            return true;
        }

        return false;
    }

    private boolean installNewSubpackageJsAppLocally(final String appNameIdentifier,
                                                     final String appNameVersionIdentifier,
                                                     final InputStream inputStreamForSourceData) throws IOException {

        new ZipInputStream(inputStreamForSourceData);
        return false; // zipped js apps are not supported.

    }

    /**
     * Retrieves the UUID of the App contained in the bundle.
     * @param bundle Bundle to search in
     * @throws IOException
     */
    private void getUuid(final PebbleBundleFile bundle) throws IOException{
        // Stores the result in targetUuid. An IOException from reading the app binary propagates
        // to doAppTransfer, which then aborts with UNKNOWN_ERROR before contacting the watch.
        setUuidMemberVarFromBundle(bundle);
    }

    /**
     * Get the target UUID from the given bundle file and store in {@link #targetUuid}.
     * @param bundleFile
     * @throws IOException
     */
    private void setUuidMemberVarFromBundle(final PebbleBundleFile bundleFile) throws IOException {
        targetUuid = BundleTransferTask.getUuidFromPebbleBundleFile(bundleFile);
    }


    /**
     * Get the app UUID from a bundle.
     * @param bundleFile The bundle being loaded
     * @return UUID, or null if none could be found
     * @throws IOException
     */
    static public UUID getUuidFromPebbleBundleFile(final PebbleBundleFile bundleFile) throws IOException {
        UUID rv= null;

        if (bundleFile == null) {
            return rv;
        }

        try {

          // Opening the binary needs the manifest's application entry. If that lookup fails with a
          // runtime exception, the catch below makes the method return null rather than throw.
          InputStream appBinaryStream = bundleFile.getInputStreamForComponent(bundleFile.getManifest().getApplication().getName());
          AppInfoJson appInfoJsonObjectified = bundleFile.getAppInfoJson();

          // both the binary UUID parse and the appinfo json Uuid are optional, with priority
          // placed on provided json data (if we find both, pick json uuid)
          UUID uuidFromV1BinParse = null;

          try {
              AppMetadata targetMetadata = AppMetadata.fromInputStream(appBinaryStream);
              if (targetMetadata != null) {
                  uuidFromV1BinParse = targetMetadata.getUuid();
                  // An all-zero UUID parsed from the binary is treated as absent. The method then
                  // returns null instead of that value when appinfo.json has none.
                  if (uuidFromV1BinParse != null && uuidFromV1BinParse.equals(new UUID(0, 0))) {
                      uuidFromV1BinParse = null;
                  }
              }
          } catch (Exception npe) {
              // a failed binary parse just leaves the binary UUID unknown
              uuidFromV1BinParse = null;
          }


          // Reached whether or not the parse succeeded, because parse exceptions are caught just
          // above.
          appBinaryStream.close();

          UUID uuidFromAppInfoJson = null;
          // The json UUID counts only when the parsed appinfo.json reports itself valid.
          if (appInfoJsonObjectified != null && appInfoJsonObjectified.isValid()){
              uuidFromAppInfoJson = appInfoJsonObjectified.Uuid;
          }

          // For example, when both are present the json UUID wins. An invalid appinfo.json with a
          // zero binary UUID gives null.
          rv = ( uuidFromAppInfoJson != null ? uuidFromAppInfoJson : uuidFromV1BinParse );

        } catch (IOException ioe) {
            // IOExceptions are passed on to the caller.
            throw ioe;
        } catch (Exception genEx)  {
            // Non-IO failures are printed and leave rv null, so callers get null instead of an
            // exception.
            genEx.printStackTrace();
        }


        return rv;
    }

    /**
     * Removes the watch app being upgraded before the upgrade. Sends a message to remove the app
     * then waits for the watch to give an ACK. If the watch doesn't ACK error handling continues.
     *
     * @param bundle Bundle to be used
     * @throws java.io.IOException
     * @throws InterruptedException
     * @throws ExecutionException
     * @throws TimeoutException
     */
    private void removeOldApp(final PebbleBundleFile bundle) throws
            IOException, InterruptedException, ExecutionException, TimeoutException {

        // Without a UUID, nothing is removed locally or on the watch, and the install still
        // continues.
        if (targetUuid == null) {
            // this bundle is "broken", since it doesn't correctly codify its target PebbleApp
            // UUID.
            dlog("PblAndroid", "This bundle is malformed and has no discoverable UUID");
        } else {
            try {
                // Local JS removal comes first and its failure is only logged, so a JS directory
                // problem never blocks removal on the watch.
                removeOldJsApp(bundle);
            } catch (Exception e) {
                dlog("PblAndroid", "Did not remove JS component due to exception "+e.getMessage());
            }
            // The watch has 5 seconds to answer. SUCCESS, any other code and a timeout are all
            // only logged, and the install proceeds in every case.
            PebbleProtocol.AppRemoveResultCode result = retrieveFuture(
                    PebbleCommands.upgradeWatchapp(targetUuid), "PblAndroid", 5, TimeUnit.SECONDS);
            if (result == PebbleProtocol.AppRemoveResultCode.SUCCESS) {
                dlog("PblAndroid", "Removed app before update");
            } else {
                dlog("PblAndroid", "Failed to remove app before update");
            }
        }
    }


    private void removeOldJsApp(final PebbleBundleFile bundle) throws
            IOException, InterruptedException, ExecutionException, TimeoutException {
        // Uses the same versioned identifier that installNewSingleFileJsAppLocally writes under,
        // so a later install starts from an empty directory.
        final String appIdentifier = this.getAppNameVersionIdentifier(bundle);
        if (!isSingleDirName(appIdentifier)) {
            wlog("PblAndroid", "Invalid app identifier for js app directory: " + appIdentifier);
            return;
        }

        // Listeners are given the directory's absolute path only after the directory has been
        // removed.
        JsKit.removeJsAppDir(appIdentifier);
        JsKit.signalJsAppDirectoryRemoved(
                JsKit.appDirAbsPathForAppIdentifier(appIdentifier));
    }

    /**
     * Guards directory names built from bundle data. It rejects . and .., and any name containing
     * a forward slash, a backslash or the platform separator, so the name stays one path segment.
     * For example, name-1.0 passes and ../x fails.
     */
    private static boolean isSingleDirName(final String name) {
        if (name == null) {
            return true;
        }
        return !".".equals(name) && !"..".equals(name)
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0
                && name.indexOf(File.separatorChar) < 0;
    }

    /**
     * Prefers the manifest's JS application entry and falls back to appinfo.json, returning null
     * when neither exists. A JS entry whose synthesized id is null also falls through to
     * appinfo.json.
     */
    private String getAppNameVersionIdentifier(final PebbleBundleFile bundle) {
        // id could be derived from the manifest's js application, or from the appinfojson file

        String rv = null;

        if (bundle.getManifest() != null && bundle.getManifest().getJsApplication() != null &&
                bundle.getManifest().getJsApplication().synthAppNameVersionId() != null) {
            rv = bundle.getManifest().getJsApplication().synthAppNameVersionId();
        } else if (bundle.getAppInfoJson() != null) {
            rv = bundle.getAppInfoJson().synthAppNameVersionId();
        }

        return rv;
    }

    /**
     * Follows the same precedence as getAppNameVersionIdentifier, but yields the identifier
     * without a version.
     */
    private String getAppNameIdentifier(final PebbleBundleFile bundle) {
        // synthesized non-versioned identifier.

        String rv = null;

        if (bundle.getManifest() != null && bundle.getManifest().getJsApplication() != null &&
                bundle.getManifest().getJsApplication().synthAppNameId() != null) {
            rv = bundle.getManifest().getJsApplication().synthAppNameId();
        } else if (bundle.getAppInfoJson() != null) {
            rv = bundle.getAppInfoJson().synthAppNameId();
        }

        return rv;
    }

    /**
     * For Apps, check compatibility between the FW version and SDK version of the PBW app
     */
    private boolean checkAppSdkVersion(final PebbleBundleManifest manifest) {
        // Without the service the question can't be answered, so treat the two as incompatible.
        PebbleService service = PebbleService.getInstance();
        if (service == null) {
            debugLogDomain(DebugDomain.MISC, "Null manifest");
            return false;
        } else {

            try {
                // The firmware version comes from the record of the last connected watch. An empty
                // string means no version is known, and the check fails.
                LastConnectedPebble lastConnectedWatch = new LastConnectedPebble(service);
                String fwVersionString = lastConnectedWatch.getFirmwareVersion();
                if ("".equals(fwVersionString)){
                    debugLogDomain(DebugDomain.MISC, "Pebble has empty version string");
                    return false;
                }

                // The version map gives the max supported SDK version for a given FW version.
                Map<VersionsResponse.FirmwareVersionInfo.FirmwareVersion, SdkVersion> versionMap = BootConfig.getFirmwareToSdkVersionMap(service);

                // Convert the fwVersionString into FirmwareVersion type.
                VersionsResponse.FirmwareVersionInfo.FirmwareVersion
                    fwVersion = VersionsResponse.FirmwareVersionInfo.FirmwareVersion.getFromVersionTag(fwVersionString);

                // Convert the FirmwareVersion into a simple firmware version.
                SimpleFirmwareVersion simpleFwVersion = new SimpleFirmwareVersion
                        (fwVersion.getMajorVersion(), fwVersion.getMinorVersion());

                // Get the sdk version for this FW version.
                SdkVersion maxSupportedVersion = versionMap.get(simpleFwVersion);

                // If we're unable to get an SDK version for the given FW version, check if it's older
                // or newer than all the known FW versions. If newer, use the latest known one,
                // but otherwise, bail.
                if (null == maxSupportedVersion){

                    // When the watch's version has no entry of its own, a version at or above the
                    // latest known one borrows that entry's SDK limit. An older unlisted version
                    // fails the check.
                    wlog("BundleTransferTask", "Unable to get SDK version for Firmware version: " + fwVersionString);

                    SimpleFirmwareVersion latestKnown = BootConfig.getLatestKnownFWVersion(service);
                    if (simpleFwVersion.isGreaterThanOrEqual(latestKnown)){
                        maxSupportedVersion = versionMap.get(latestKnown);
                    } else {
                        return false;
                    }
                }

                // Only the major and minor parts of the app's SDK version take part. The app is
                // compatible when the firmware's maximum is at least the app's target. Any
                // exception, such as an unparsable version tag, returns false.
                Version sdkVersion = manifest.getApplication().getSdkVersion();
                SdkVersion simpleSdkVersion = new SdkVersion(sdkVersion.major, sdkVersion.minor);
                if (maxSupportedVersion.isGreaterThanOrEqual(simpleSdkVersion)){
                    debugLogDomain(DebugDomain.MISC, "FW version requires SDK version : "  +
                            maxSupportedVersion + " and the PBW app targets SDK version: " + simpleSdkVersion);
                    return true;
                } else {
                    debugLogDomain(DebugDomain.MISC, "FW version requires SDK version : "  +
                            maxSupportedVersion + " But the PBW app targets SDK version: " + simpleSdkVersion);
                    return false;
                }
            } catch (Exception e){
                debugLogDomain(DebugDomain.MISC, "Unhandled exception!" + e.toString());
                logException(e);
                return false;
            }
        }
    }

    /**
     * Lets subclasses see whether web-app rescans happen during the run.
     */
    protected boolean qRescanImmediately(){
        return mRescanImmediately;
    }

    /**
     * Must be called before the task runs to affect its JS installs. Nothing clears the flag
     * again.
     */
    public void setRescanImmediatelyAfterAppTransfer(){
        mRescanImmediately = true;
    }

    /**
     * Sends an application to the first free bank. The order is: read the UUID and remove the old
     * app, install the JS component locally, pick a bank, check SDK compatibility, stream
     * resources, worker and binary, send the installs for their tokens, then ask the watch to
     * install the bank. Each failure maps to its own result code.
     */
    private BundleLoadResult doAppTransfer(final PebbleBundleFile bundle) {
        PebbleBundleManifest manifest;
        boolean queryHasPebbleAppJsFile;
        // Any exception while reading the UUID, removing the old app or reading the manifest
        // aborts with UNKNOWN_ERROR before anything is streamed.
        try {
            this.getUuid(bundle);
            this.removeOldApp(bundle);
            manifest = bundle.getManifest();
            queryHasPebbleAppJsFile = manifest.queryHasPebbleAppJsFile();
        } catch (Exception ioe) {
            wlog("PblAndroid", "Failed to read app metadata from bundle", ioe);
            return BundleLoadResult.UNKNOWN_ERROR;
        }

        // install the js app, after the old app has been removed.
        if (queryHasPebbleAppJsFile) {
            boolean jsInstallOK = this.installNewJsAppLocally(bundle);
            if (jsInstallOK) {
                mNewAppsInstalled++;
                if (mRescanImmediately) {
                    JsKit.jsKitAccess().rescanForInstalledWebApps();
                }
            }
        }

        // find free app bank
        int bank = -1;
        // Banks are queried with a 10 second wait. A null reply skips everything below and ends in
        // APP_LOAD_FAILED.
        AppBankStatus banks = retrieveFuture(PebbleCommands.getAppBanksStatus(),
                "PblAndroid", 10, TimeUnit.SECONDS);

        if (banks != null) {
            // Takes the first unoccupied bank in the order the watch lists them. bank stays -1
            // when every bank is occupied.
            for (AppBankStatus.BankInfo b : banks.getBanks()) {
                if (!b.mOccupied) {
                    bank = b.mBankIdx;
                    break;
                }
            }

            // bail if no free bank is available
            if (bank < 0) {
                wlog("PblAndroid", "All app banks are full; clear an app bank before loading");
                return BundleLoadResult.APP_BANKS_FULL;
            } else {
                dlog("PblAndroid", String.format("App loading: Auto selected bank %d", bank));
            }

            // check sdk compatibility
            if (!checkAppSdkVersion(manifest)) {
                wlog("PblAndroid", "Mismatched FW & SDK versions");
                return BundleLoadResult.WRONG_SDK_VERSION;
            }

            boolean hasResources = manifest.hasResources();
            boolean hasWorker = manifest.hasWorker();
            // Progress bar sections: one for the binary, plus one each for resources and worker.
            // With both present there are three sections of 33 percent each.
            int numSteps = 1;
            if(hasResources) {
                numSteps++;
            }
            if(hasWorker) {
                numSteps++;
            }
            int offset = 0;

            // load resources
            UnsignedInteger resourceToken = null;
            if(hasResources) {
                try {
                    ilog("PblAndroid", "Sending resources");
                    resourceToken = sendResources(bundle, bank, true, numSteps, offset);
                    // With three steps, the offset after resources becomes 0 + 100/3 = 33. After
                    // the worker it becomes 66, and the binary then fills 66 to 99.
                    offset = getAdjustedProgress(100, 100, numSteps, offset);
                } catch (InterruptedException e) {
                    return BundleLoadResult.CANCELLED;
                }
                if (resourceToken == null) {
                    return BundleLoadResult.RESOURCE_LOAD_FAILED;
                }
            }

            UnsignedInteger workerToken = null;
            if(hasWorker) {
                try {
                    ilog("PblAndroid", "Sending worker");
                    workerToken = sendWorker(bundle, bank, numSteps, offset);
                    offset = getAdjustedProgress(100, 100, numSteps, offset);
                } catch (InterruptedException e) {
                    return BundleLoadResult.CANCELLED;
                }
                if (workerToken == null) {
                    ilog("PblAndroid", "Worker load failed");
                    return BundleLoadResult.WORKER_LOAD_FAILED;
                }
            }

            // load the app
            UnsignedInteger appToken;
            ilog("PblAndroid", "Sending application");
            try {
                appToken = sendApp(bundle, bank, numSteps, offset);
            } catch (InterruptedException e) {
                return BundleLoadResult.CANCELLED;
            }
            if (appToken == null) {
                return BundleLoadResult.APP_LOAD_FAILED;
            }

            // finish the app, resources and worker putbytes sessions
            PebbleCommands.putBytesInstall(appToken);
            // The binary, resources and worker install requests are sent without waiting on their
            // futures. The watch's answer to the bank install below decides the result.
            if(hasResources) {
                PebbleCommands.putBytesInstall(resourceToken);
            }
            if(hasWorker) {
                PebbleCommands.putBytesInstall(workerToken);
            }

            if (Thread.currentThread().isInterrupted()) {
                return BundleLoadResult.CANCELLED;
            }

            // install it and wait 5 seconds for the watch to respond.
            Future<AppAvailResultCode> response = PebbleCommands.installWatchapp(bank);
            // Waits 5 seconds. Anything other than SUCCESS, including a timeout, is reported as
            // INVALID_APP_CRC.
            AppAvailResultCode resp = retrieveFuture(response, "PblAndroid", 5, TimeUnit.SECONDS);

            if (resp != null && resp == AppAvailResultCode.SUCCESS) {
                // The start message is sent only when requested and a UUID is known, and only
                // after the watch has confirmed the install.
                if (mStartAppOnLoad && targetUuid != null) {
                    PebbleMessage msg = AppMessages.getAppStartMessage(0, targetUuid);
                    PebbleService pebbleService = PebbleService.getInstance();
                    pebbleService.sendMessage(msg);
                }

                // log install analytics
                PebbleAnalyticsLoggers.logInstallAppEvent(bundle);

                return BundleLoadResult.OK;
            } else {
                return BundleLoadResult.INVALID_APP_CRC;
            }
        }
        else {
            dlog("PblAndroid", "AppBankStatus is NULL");
        }
        return BundleLoadResult.APP_LOAD_FAILED;

    }

    /**
     * Overload that always treats the download as firmware, storing it in the fixed firmware file.
     */
    private PebbleBundleFile downloadHttpUriToBundle(final Uri uri) {
        return downloadHttpUriToBundle(uri, true);
    }

    @SneakyThrows
    private PebbleBundleFile downloadHttpUriToBundle(final Uri uri,final boolean fwBundle) {
        onStateChange("Downloading bundle (This may take a while)");

        // Download the file.
        PebbleService s = PebbleService.getInstance();
        if (s == null) {
            elog("PblAndroid", "PebbleService not available.");
            return null;
        }

        FileOutputStream fOut = null;
        String fqpnContentFile = "";
        try {

            // Firmware always lands in the same private file in the app's files directory,
            // replacing the previous download. App bundles get a fresh, uniquely named temp file
            // in the cache directory.
            if (fwBundle) {
                // firmware bundle
                fOut = s.openFileOutput("tmp_firmware.pbz", Context.MODE_PRIVATE);
                fqpnContentFile = "tmp_firmware.pbz";
            } else {
                // app bundle (.pbw) in the cache dir
                File outputDir = s.getCacheDir();
                File outputFile = File.createTempFile("tmp_app_bundle_localdl", ".pbw",outputDir);
                fOut = new FileOutputStream(outputFile);
                fqpnContentFile = outputFile.getAbsolutePath();
            }

            // The Android Uri is converted to java.net.URI for the HTTP client. A string it cannot
            // parse returns null.
            URI javaUri = new URI(uri.toString());
            HttpGet myGet = new HttpGet(javaUri);
            HttpEntity myEntity = (new DefaultHttpClient()).execute(myGet).getEntity();
            myEntity.writeTo(fOut);

        } catch (FileNotFoundException ioe) {
            elog("PblAndroid", "Could not download bundle cause couldn't find: " + fqpnContentFile, ioe);
            return null;
        } catch (URISyntaxException use) {
            elog("PblAndroid", "could not parse uri: " + uri.toString());
            return null;
        } catch (ClientProtocolException e) {
            elog("PblAndroid", "Could not download bundle Client Protocol.", e);
            return null;
        } catch (IOException e) {
            elog("PblAndroid", "Could not download bundle IO issue.", e);
            return null;
        } catch (Exception genEx) {
            // log anything else and still try to open what was written
            logException(genEx);
        } finally {
            // Runs on every path, including the early returns, so the file is flushed and closed
            // before it is opened below.
            if (fOut != null) {
                try {
                     fOut.flush();
                     fOut.close();
                } catch (Exception e) {
                    // ignored
                }
            }
        }

        // Open the downloaded bundle from local storage
        PebbleBundleFile bundle = null;
        // Firmware is resolved through getFileStreamPath because only the bare file name was
        // recorded. App bundles use the absolute temp path.
        if (fwBundle) {
            // firmware bundle
            bundle = PebbleBundleFile.open(PebbleService.getInstance().getFileStreamPath(fqpnContentFile));
        } else {
            // package bundle, which is really a zip.
            bundle = PebbleBundleFile.open(new File(fqpnContentFile));
        }

        return bundle;
    }

    /**
     * Overload that always treats the copy as firmware, storing it in the fixed firmware file.
     */
    private PebbleBundleFile downloadContentUriToBundle(final Uri uri) {
        return downloadContentUriToBundle(uri, true);
    }

    /**
     * Copies a content URI through the service's ContentResolver into local storage, choosing the
     * file the same way as the HTTP download, then opens it.
     */
    @SneakyThrows
    private PebbleBundleFile downloadContentUriToBundle(final Uri uri, boolean fwBundle) {
        onStateChange("Downloading bundle (This may take a while)");

        // Download the file.
        PebbleService s = PebbleService.getInstance();
        if (s == null) {
            elog("PblAndroid", "PebbleService not available.");
            return null;
        }

        FileOutputStream fOut = null;
        String fqpnContentFile = "";
        InputStream is = null;

        try {
            is = s.getContentResolver().openInputStream(uri);

            if (fwBundle) {
                // firmware bundle
                fOut = s.openFileOutput("tmp_firmware.pbz", Context.MODE_PRIVATE);
                fqpnContentFile = "tmp_firmware.pbz";
            } else {
                // app bundle (.pbw) in the cache dir
                File outputDir = s.getCacheDir();
                File outputFile = File.createTempFile("tmp_app_bundle_localdl", ".pbw",outputDir);
                fOut = new FileOutputStream(outputFile);
                fqpnContentFile = outputFile.getAbsolutePath();
            }

            // Copies the whole stream in one pass. A FileNotFoundException from either the source
            // or the output file returns null.
            IOUtils.copy(is, fOut);

        } catch (FileNotFoundException ioe) {
            elog("PblAndroid", "Could not download bundle cause couldn't find=" + fqpnContentFile, ioe);
            return null;
        } catch (IOException ioe) {
            elog("PblAndroid", "Could not download bundle IO issue.", ioe);
            return null;
        } finally {
            if (fOut != null) {
                try{
                    fOut.flush();
                    fOut.close();
                } catch (IOException ioe){
                    // ignore
                }

                try {
                    is.close();
                } catch (IOException ioe){
                    // ignore
                }

            }
        }

        // Open the copied bundle from local storage
        PebbleBundleFile bundle = null;
        if (fwBundle) {
            // firmware bundle
            bundle = PebbleBundleFile.open(PebbleService.getInstance().getFileStreamPath(fqpnContentFile));
        } else {
            // package bundle, which is really a zip.
            bundle = PebbleBundleFile.open(new File(fqpnContentFile));
        }

        return bundle;
    }

    /**
     * Asks up to four times whether the watch runs recovery firmware, and each try itself retries
     * through simpleGetWatchVersion. Returns null when no reply carries a recovery flag.
     */
    public static Boolean simpleQueryIsWatchInPRF(){
        int retryCounter = 3;
        do {
            VersionsResponse vr = simpleGetWatchVersion();
            if (vr != null) {
                try {
                    Boolean b = vr.getNormalFirmwareVersionInfo().isRecovery();
                    if (b != null) return b;
                } catch (Exception e){
                    logException(e);
                }
            }
        } while(--retryCounter >= 0);

        return null;
    }

    /**
     * Reads the recovery flag from a reply the caller already holds. A null reply or missing
     * firmware info is logged and gives null.
     */
    public static Boolean isThisVersionIndicatingPRF(final VersionsResponse versionsResponse) {
        Boolean rv = null;

        try {
            rv = versionsResponse.getNormalFirmwareVersionInfo().isRecovery();
        } catch (Exception e) {
            logException(e);
        }

        return rv;
    }

    /**
     * Do a simplified static version query to get a VersionsResponse from the watch.
     * @return The Pebble's VersionsResponse if it could be found, null otherwise.
     */
    public static VersionsResponse simpleGetWatchVersion(){
        // Default query: a retry count of 1 with a 10 second wait per request.
        return simpleGetWatchVersion(1, 10);
    }

    public static VersionsResponse simpleGetWatchVersionWithIndefiniteWait() {
        return simpleGetWatchVersion(1, -1); // negative number indicates we should wait forever.
    }

    /**
     * Bounds the retry count to 1..10 and the wait to -1..600 seconds, then repeats the versions
     * request until one returns a reply. The loop decrements after each try and continues while
     * the count is at least zero, so a count of n makes n + 1 requests. The default count of 1
     * makes two requests, waiting up to 20 seconds in all.
     */
    public static VersionsResponse simpleGetWatchVersion(int numAttempts, long waitSeconds) {
        VersionsResponse rv = null;
        int retryCounter = MoreMath.valueClamp(1, numAttempts, 10).intValue();
        long waitThresholdSeconds = MoreMath.valueClamp(-1L, waitSeconds, 10 * 60L).longValue();

        do {
            try {
                Future<VersionsResponse> versionsFuture = PebbleCommands.getDeviceVersions();
                dlog("PblAndroid", "simpleGetWatchVersion waiting for future...");
                rv = retrieveFuture(versionsFuture, "PblAndroid", waitThresholdSeconds, TimeUnit.SECONDS);
                dlog("PblAndroid", "simpleGetWatchVersion got from future: " + rv);
                if (rv != null) return rv;
            } catch (Exception e) {
                logException(e);
            }
        } while (--retryCounter >= 0);

        return rv;
    }

    /**
     * A single request with a 10 second wait; the result is absent when the watch does not answer
     * in time.
     */
    private Optional<VersionsResponse> getWatchVersion() {
        Future<VersionsResponse> versionsFuture = PebbleCommands.getDeviceVersions();
        VersionsResponse resp = retrieveFuture(versionsFuture, "PblAndroid", 10, TimeUnit.SECONDS);

        return Optional.fromNullable(resp);
    }

    /**
     * Compares the hardware revision named in the firmware manifest with the platform the watch
     * reports. The firmware is valid only when both map to the same HardwareRevision.
     */
    private boolean isValidFirmwareForHardware(VersionsResponse resp, final PebbleBundleFile bundle) {
        boolean valid = true;
        PebbleBundleManifest manifest = bundle.getManifest();
        HardwareRevision bundleHardware = HardwareRevision.fromString(
                manifest.getFirmware().getHwrev());
        HardwareRevision deviceHardware = HardwareRevision.fromInt(resp.getNormalFirmwareVersionInfo().getHardwarePlatform());

        if (bundleHardware == deviceHardware) {
            dlog("PblAndroid", String.format("Expected %s, got %s", bundleHardware.name, deviceHardware.name));
        } else {
            wlog("PblAndroid", String.format("Invalid hardware; expected %s, got %s", deviceHardware.name, bundleHardware.name));
            valid = false;
        }

        return valid;
    }

    /**
     * Streams the resource blob with a PutBytesClient and blocks until its done callback fires.
     * App resources are tagged APP_RESOURCES and system resources SYS_RESOURCES, both using the
     * given bank. Progress is mapped into this step's section of the bar.
     */
    private UnsignedInteger sendResources(final PebbleBundleFile bundle,
                                          int resourceBank, boolean isAppResource, int numSteps,
                                          int offset)
            throws InterruptedException {
        onStateChange("Uploading resources");
        int resourcesSize = bundle.getManifest().getResource().getSize();
        InputStream resourcesInputStream = bundle.getInputStreamForComponent(
                bundle.getManifest().getResource().getName());
        // Starts with zero permits, so acquire blocks until done() releases one.
        final Semaphore s = new Semaphore(0);
        PutBytesClient pusher = new PutBytesClient(
                isAppResource? PutBytesObject.APP_RESOURCES : PutBytesObject.SYS_RESOURCES,
                resourceBank, resourcesSize, resourcesInputStream, mPreferences) {
            @Override
            protected void done() {
                s.release();
            }

            @Override
            protected void updateProgress(int current, int max) {
                int progress = BundleTransferTask.this.getAdjustedProgress(current, max, numSteps, offset);
                BundleTransferTask.this.onProgress(progress, 100);
            }
        };
        pusher.startTransfer();

        // On interrupt, the client is cancelled before a fresh InterruptedException is thrown.
        // Callers map that exception to CANCELLED.
        try {
            s.acquire();
        } catch (InterruptedException e) {
            elog("PblAndroid", "Resource loading was interrupted; cancelling");
            pusher.cancel();
            throw new InterruptedException();
        }

        // isComplete separates a finished transfer from one that ended early. Only a completed
        // transfer yields a token for putBytesInstall.
        return pusher.isComplete() ? pusher.getToken() : null;
    }

    private UnsignedInteger sendWorker(final PebbleBundleFile bundle, int workerBank, int numSteps,
                                       int offset)
            throws InterruptedException {
        onStateChange("Uploading worker");
        // Returns null when the manifest has no worker, which doAppTransfer would report as
        // WORKER_LOAD_FAILED. It only calls this method when a worker exists.
        if(!bundle.getManifest().hasWorker())
        {
            wlog("PblAndroid", "sendWorker: no worker available");
            return null;
        }
        int workerSize = bundle.getManifest().getWorker().getSize();
        InputStream workerInputStream = bundle.getInputStreamForComponent(
                bundle.getManifest().getWorker().getName());
        final Semaphore s = new Semaphore(0);
        // The worker goes to the same bank as the app, so all three parts of an app share one bank
        // index.
        PutBytesClient pusher = new PutBytesClient(
                PutBytesObject.WORKER, workerBank, workerSize, workerInputStream, mPreferences) {
            @Override
            protected void done() {
                s.release();
            }

            @Override
            protected void updateProgress(int current, int max) {
                int progress = BundleTransferTask.this.getAdjustedProgress(current, max, numSteps, offset);
                BundleTransferTask.this.onProgress(progress, 100);
            }
        };
        pusher.startTransfer();

        try {
            s.acquire();
        } catch (InterruptedException e) {
            elog("PblAndroid", "Worker loading was interrupted; cancelling");
            pusher.cancel();
            throw new InterruptedException();
        }

        return pusher.isComplete() ? pusher.getToken() : null;
    }

    /**
     * Send the app to the watch.
     *
     * @param bundle Bundle to install the app
     * @param appBank Bank to install it into
     * @return
     * @throws InterruptedException
     */
    private UnsignedInteger sendApp(final PebbleBundleFile bundle, final int appBank,
                                    int numberOfSteps, int progressOffset) throws InterruptedException {
        // Uses the same blocking pattern as sendResources, here for the application binary into
        // the chosen bank.
        onStateChange("Uploading app");

        int appSize = bundle.getManifest().getApplication().getSize();
        InputStream appInputStream = bundle.getInputStreamForComponent(bundle.getManifest()
                .getApplication().getName());
        final Semaphore s = new Semaphore(0);
        PutBytesClient pusher = new PutBytesClient(
                PutBytesObject.APP, appBank, appSize, appInputStream, mPreferences) {
            @Override
            protected void done() {
                s.release();
            }

            @Override
            protected void updateProgress(int current, int max) {
                int progress = BundleTransferTask.this.getAdjustedProgress(current, max, numberOfSteps, progressOffset);
                BundleTransferTask.this.onProgress(progress, 100);
            }
        };
        pusher.startTransfer();

        try {
            s.acquire();
        } catch (InterruptedException e) {
            elog("PblAndroid", "Resource loading was interrupted; cancelling");
            pusher.cancel();
            throw new InterruptedException();
        }

        return pusher.isComplete() ? pusher.getToken() : null;
    }

    /**
     * True for firmware of type recovery or safe; a null type counts as normal firmware. It reads
     * the firmware entry directly, so it is only called for firmware bundles.
     */
    private boolean isRecoveryBundle(final PebbleBundleFile bundle){
        return (
                bundle.getManifest().getFirmware().getType() != null &&
                        (bundle.getManifest().getFirmware().getType().equals("recovery") ||
                                bundle.getManifest().getFirmware().getType().equals("safe"))
        );
    }
    /**
     * Send the firmware to the watch
     * @param bundle Bundle to install firmware from
     * @return
     * @throws InterruptedException
     */
    private UnsignedInteger sendFirmware(final PebbleBundleFile bundle,
                                         int numberOfSteps, int progressOffset)
            throws InterruptedException {
        // Firmware always goes to bank 0, tagged RECOVERY for recovery or safe types and FIRMWARE
        // otherwise. It uses the same semaphore wait and cancel-on-interrupt as the other senders.
        onStateChange("Uploading firmware");

        boolean isRecovery = isRecoveryBundle(bundle);
        int firmwareSize = bundle.getManifest().getFirmware().getSize();
        InputStream firmwareInputStream = bundle.getInputStreamForComponent(
                bundle.getManifest().getFirmware().getName());
        final Semaphore s = new Semaphore(0);
        PutBytesClient pusher = new PutBytesClient(
                isRecovery? PutBytesObject.RECOVERY : PutBytesObject.FIRMWARE,
                0,
                firmwareSize,
                firmwareInputStream,
                mPreferences) {
            @Override
            protected void done() {
                s.release();
            }

            @Override
            protected void updateProgress(int current, int max) {
                int progress = BundleTransferTask.this.getAdjustedProgress(current, max, numberOfSteps, progressOffset);
                BundleTransferTask.this.onProgress(progress, 100);
            }
        };
        pusher.startTransfer();

        try {
            s.acquire();
        } catch (InterruptedException e) {
            elog("PblAndroid", "Firmware loading was interrupted; cancelling");
            pusher.cancel();
            throw new InterruptedException();
        }

        return pusher.isComplete() ? pusher.getToken() : null;
    }

    /**
     * Get a linearly expanded progress value.
     *
     * Ex. for getAdjustedProgress(50, 100, 3, 0) we're going to return 16, which is the
     * progress (50%) in the first third of the progress bar.
     *
     * @param numerator Numerator
     * @param denominator Denominator
     * @param numberOfSteps The number of sections the progress bar will have
     * @param offset The start of this progress section
     * @return Linearly expanded progress section starting at offset.
     */
    private int getAdjustedProgress(int numerator, int denominator, int numberOfSteps, int offset) {
        // Example: getAdjustedProgress(50, 100, 2, 50) gives (int)(100.0 * 0.5) / 2 = 25, plus 50,
        // which is 75. The integer division truncates, so three sections top out at 99 rather than
        // 100.
        return offset + (int)(100.0 * ((float)numerator / (float)denominator)) / numberOfSteps;
    }

    /**
     * Returns true if the supplied bundle has firmware that's of type "recovery" or "safe"
     * @param bundle bundle to analyze
     * @return true if bundle firmware type is "recovery" or "safe"
     */
    private boolean manifestContainsRecoveryFirmware(PebbleBundleFile bundle)
    {
        // Unlike isRecoveryBundle, it checks hasFirmware first, so an app bundle gets false
        // without its firmware entry being read.
        return (bundle.getManifest().hasFirmware() &&
                bundle.getManifest().getFirmware().getType() != null &&
                (bundle.getManifest().getFirmware().getType().equals("recovery") ||
                        bundle.getManifest().getFirmware().getType().equals("safe")));
    }
}
