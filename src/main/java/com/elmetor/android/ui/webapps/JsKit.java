package com.elmetor.android.ui.webapps;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Toast;

import com.elmetor.android.Constants;
import com.elmetor.android.PebbleApplication;
import com.elmetor.android.comm.Endpoint;
import com.elmetor.android.comm.message.AppMessages;
import com.elmetor.android.comm.message.NotificationMessageFactory;
import com.elmetor.android.comm.message.PebbleMessage;
import com.elmetor.android.core.PebbleService;
import com.elmetor.android.events.AppMessageReceivedEvent;
import com.elmetor.android.model.AppInfoJson;
import com.elmetor.android.model.LastConnectedPebble;
import com.elmetor.android.notifications.PebbleAppParcel;
import com.elmetor.android.util.DebugUtils;
import com.elmetor.android.util.JsAppPersistentSettings;
import com.elmetor.android.util.PebblePreferences;
import com.elmetor.android.util.collections.BinaryPebbleDictionary;
import com.elmetor.android.util.collections.JsonPebbleDictionary;
import com.elmetor.android.util.remotecmdr.responders.HttpServerResponders;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The hub of the watchapp JavaScript host. Every webapp (a NoUiWebappBase or a
 * WebappGenericBaseFragment) registers here through its JsKitAccessor; JsKit keeps one
 * WebviewClientPack per webapp (its message translator, its process state, the webapps it spawned,
 * the data it leaves behind when it closes), knows the JS apps installed in the app's webapp
 * folder, and moves events between the watch and the webapps' pages.
 *
 * Events reach a page as "javascript:jskitSignalEvent(type, payload)" (see
 * assets/jskit_bootstrap.js).
 */
public class JsKit {

    private static final String TAG = "JsKit";

    public static final String JS_APP_SCRIPT_FILE_NAME =
            new StringBuilder().append("pebble-js-").append("app.").append("js").toString();
    public static final String JS_APP_INFO_FILE_NAME = "appinfo.json";
    private static final String STARTUP_PAGE_URL = "file:///android_asset/jskit_startup.html";

    private static class SingleRef {
        public static final JsKit INST = new JsKit();
    }

    public static JsKit jsKitAccess() {
        return SingleRef.INST;
    }

    private JsKit() {
    }

    // all registered webapps, by client uuid
    private final Map<UUID, WebviewClientPack> mClients = new LinkedHashMap<UUID, WebviewClientPack>();
    // app messages sent by a webapp and not yet (n)acked by the watch: transaction id -> client uuid
    private final Map<Integer, UUID> mPendingTransactions = new HashMap<Integer, UUID>();
    // apps whose configuration was asked for before their webapp was ready
    private final Set<UUID> mPendingShowConfiguration = new HashSet<UUID>();
    // ping waits, by app uuid
    private final Map<UUID, CountDownLatch> mPongLatches = new HashMap<UUID, CountDownLatch>();
    // key/values replayed into the HTML localStorage of every plain page a webapp loads
    private final Map<String, String> mProxyHtmlLocalStorage = new LinkedHashMap<String, String>();

    private WeakReference<FragmentActivity> mMainActivityRef = new WeakReference<FragmentActivity>(null);
    private WeakReference<PebbleWebappBaseActivity> mWebappBaseActivityRef =
            new WeakReference<PebbleWebappBaseActivity>(null);

    // installed JS apps, by app uuid; null until the first scan
    private static Map<UUID, JsInstalledApplicationInfo> sInstalledApps = null;

    //
    // installed JS apps
    //

    public static class JsInstalledApplicationInfo {

        private final AppInfoJson mAppInfo;
        private final String mInstalledAbsPath;

        public JsInstalledApplicationInfo(AppInfoJson appInfo, String installedAbsPath) {
            mAppInfo = appInfo;
            mInstalledAbsPath = installedAbsPath;
        }

        public UUID getUuid() {
            return mAppInfo.getUuid();
        }

        public String getShortName() {
            return mAppInfo.ShortName;
        }

        public String getLongName() {
            return mAppInfo.LongName;
        }

        /**
         * True when the app's appinfo.json lists "configurable" among its capabilities, i.e. the
         * app has a configuration page.
         */
        public boolean doesAppHaveUiComponents() {
            JSONArray capabilities = (mAppInfo.RawJsonObjectFromFile == null) ? null
                    : mAppInfo.RawJsonObjectFromFile.optJSONArray("capabilities");
            if (capabilities != null) {
                for (int i = 0; i < capabilities.length(); i++) {
                    if ("configurable".equals(capabilities.optString(i))) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * The folder the app was installed into (holds its script and appinfo.json).
         */
        public String getInstalledAbsPathOnFilesystem() {
            return mInstalledAbsPath;
        }

        // file urls, escaped (app folders are named after the app, spaces and all)
        String scriptUrl() {
            return "file://" + new File(mInstalledAbsPath, JS_APP_SCRIPT_FILE_NAME).toURI().getRawPath();
        }

        String appInfoUrl() {
            return "file://" + new File(mInstalledAbsPath, JS_APP_INFO_FILE_NAME).toURI().getRawPath();
        }
    }

    public static String webAppInstallDirectoryAbsPath() {
        return PebbleApplication.getAppContext().getDir("webapps", Context.MODE_PRIVATE).getAbsolutePath();
    }

    public static String appDirAbsPathForAppIdentifier(String appIdentifier) {
        return webAppInstallDirectoryAbsPath() + File.separator + appIdentifier;
    }

    public static void removeJsAppDir(String appIdentifier) {
        try {
            FileUtils.deleteDirectory(new File(appDirAbsPathForAppIdentifier(appIdentifier)));
        } catch (Exception e) {
            DebugUtils.wlog(TAG, "could not remove js app dir for " + appIdentifier, e);
        }
    }

    /**
     * Forgets the installed app that lived in the given folder.
     */
    public static void signalJsAppDirectoryRemoved(String appDirAbsPath) {
        synchronized (JsKit.class) {
            if (sInstalledApps == null || appDirAbsPath == null) {
                return;
            }
            for (Iterator<JsInstalledApplicationInfo> it = sInstalledApps.values().iterator(); it.hasNext(); ) {
                if (appDirAbsPath.equals(it.next().getInstalledAbsPathOnFilesystem())) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Reads appinfo.json of every folder in the webapp install folder. When several folders hold
     * the same app uuid, the highest versionCode wins.
     */
    public void rescanForInstalledWebApps() {
        Map<UUID, JsInstalledApplicationInfo> found = new HashMap<UUID, JsInstalledApplicationInfo>();
        File[] appDirs = new File(webAppInstallDirectoryAbsPath()).listFiles();
        if (appDirs != null) {
            for (File appDir : appDirs) {
                File appInfoFile = new File(appDir, JS_APP_INFO_FILE_NAME);
                if (!appDir.isDirectory() || !appInfoFile.isFile()
                        || !new File(appDir, JS_APP_SCRIPT_FILE_NAME).isFile()) {
                    continue;
                }
                AppInfoJson appInfo = null;
                InputStream in = null;
                try {
                    in = new FileInputStream(appInfoFile);
                    appInfo = AppInfoJson.newAppInfoJsonFromInputStream(in);
                } catch (Exception e) {
                    DebugUtils.wlog(TAG, "could not read " + appInfoFile, e);
                } finally {
                    IOUtils.closeQuietly(in);
                }
                if (appInfo == null) {
                    continue;
                }
                JsInstalledApplicationInfo known = found.get(appInfo.getUuid());
                if (known == null || known.mAppInfo.getVersionCode() < appInfo.getVersionCode()) {
                    found.put(appInfo.getUuid(), new JsInstalledApplicationInfo(appInfo, appDir.getAbsolutePath()));
                }
            }
        }
        synchronized (JsKit.class) {
            sInstalledApps = found;
        }
        DebugUtils.dlog(TAG, "installed js apps: " + found.keySet());
    }

    private static List<JsInstalledApplicationInfo> installedApps() {
        synchronized (JsKit.class) {
            if (sInstalledApps == null) {
                jsKitAccess().rescanForInstalledWebApps();
            }
            return new ArrayList<JsInstalledApplicationInfo>(sInstalledApps.values());
        }
    }

    public static JsInstalledApplicationInfo installedWebappsInfoForUuid(UUID appUuid) {
        if (appUuid == null) {
            return null;
        }
        for (JsInstalledApplicationInfo info : installedApps()) {
            if (appUuid.equals(info.getUuid())) {
                return info;
            }
        }
        return null;
    }

    /**
     * Apps whose short or long name is the given name (the watch reports apps by name).
     */
    public List<JsInstalledApplicationInfo> installedWebappsInfoForName(String appName) {
        List<JsInstalledApplicationInfo> result = new ArrayList<JsInstalledApplicationInfo>();
        if (appName != null) {
            for (JsInstalledApplicationInfo info : installedApps()) {
                if (appName.equalsIgnoreCase(info.getShortName()) || appName.equalsIgnoreCase(info.getLongName())) {
                    result.add(info);
                }
            }
        }
        return result;
    }

    public static List<UUID> installedWebappsUuidForApp(String appName) {
        List<UUID> result = new ArrayList<UUID>();
        for (JsInstalledApplicationInfo info : jsKitAccess().installedWebappsInfoForName(appName)) {
            result.add(info.getUuid());
        }
        return result;
    }

    public boolean isKnownJsAppUuid(UUID appUuid) {
        return installedWebappsInfoForUuid(appUuid) != null;
    }

    //
    // webapp clients
    //

    public static class WebviewClientPack {

        public enum WebappProcessState {
            Created,
            Running,
            Paused
        }

        public final UUID mClientUuid;
        public final WeakReference<WebappRunHost> mWebviewClient;
        final PebbleBabel mTranslator = new PebbleBabel();
        volatile WebappProcessState mState = WebappProcessState.Created;
        volatile boolean mReadyConfirmed = false;
        volatile long mLastHeartbeatMillis = 0;
        String mAppInfoJson = null;
        final Set<UUID> mSpawnedClients = new HashSet<UUID>();
        String mLeaveBehindData = null;
        String mLeaveBehindOverride = null;
        boolean mLeaveBehindCommitted = false;

        WebviewClientPack(WebappRunHost host) {
            mClientUuid = host.clientUuid();
            mWebviewClient = new WeakReference<WebappRunHost>(host);
        }

        /**
         * Records a webapp this one opened (a configuration page, for example).
         */
        public void setNewSpawnedClient(UUID spawnedClientUuid) {
            if (spawnedClientUuid != null) {
                synchronized (mSpawnedClients) {
                    mSpawnedClients.add(spawnedClientUuid);
                }
            }
        }

        Set<UUID> spawnedClients() {
            synchronized (mSpawnedClients) {
                return new HashSet<UUID>(mSpawnedClients);
            }
        }

        void forgetSpawnedClient(UUID spawnedClientUuid) {
            synchronized (mSpawnedClients) {
                mSpawnedClients.remove(spawnedClientUuid);
            }
        }
    }

    public void registerWebclient(WebappRunHost host) {
        if (host != null) {
            synchronized (mClients) {
                if (!mClients.containsKey(host.clientUuid())) {
                    mClients.put(host.clientUuid(), new WebviewClientPack(host));
                }
            }
        }
    }

    public WebviewClientPack getWebappInfoByUuid(UUID clientUuid) {
        if (clientUuid == null) {
            return null;
        }
        synchronized (mClients) {
            return mClients.get(clientUuid);
        }
    }

    public WebviewClientPack getWebappInfoByUuid(String clientUuidString) {
        return getWebappInfoByUuid(parseUuid(clientUuidString));
    }

    private List<WebviewClientPack> allClients() {
        synchronized (mClients) {
            return new ArrayList<WebviewClientPack>(mClients.values());
        }
    }

    public PebbleBabel getMessageTranslatorForClient(String clientId) {
        WebviewClientPack pack = getWebappInfoByUuid(clientId);
        return (pack == null) ? null : pack.mTranslator;
    }

    public void changeSelfWebappProcessState(String clientId, WebviewClientPack.WebappProcessState state) {
        WebviewClientPack pack = getWebappInfoByUuid(clientId);
        if (pack != null && state != null) {
            pack.mState = state;
        }
    }

    /**
     * A full teardown ends the webapp: it is forgotten. Otherwise it only stops running for now.
     */
    public void signalWebappRunHostOnDestroy(String clientId, boolean fullTeardown) {
        UUID clientUuid = parseUuid(clientId);
        if (fullTeardown) {
            forgetClient(clientUuid);
        } else {
            changeSelfWebappProcessState(clientId, WebviewClientPack.WebappProcessState.Paused);
        }
    }

    private WebviewClientPack forgetClient(UUID clientUuid) {
        WebviewClientPack removed;
        synchronized (mClients) {
            removed = (clientUuid == null) ? null : mClients.remove(clientUuid);
            for (WebviewClientPack pack : mClients.values()) {
                pack.forgetSpawnedClient(clientUuid);
            }
        }
        synchronized (mPendingTransactions) {
            mPendingTransactions.values().removeAll(Collections.singleton(clientUuid));
        }
        return removed;
    }

    /**
     * The uuid of the watchapp the client's script belongs to, or null while it has none.
     */
    public UUID currentActiveAppUuid(String clientId) {
        WebviewClientPack pack = getWebappInfoByUuid(clientId);
        return (pack == null) ? null : activeAppUuidOf(pack);
    }

    private static UUID activeAppUuidOf(WebviewClientPack pack) {
        UUID appUuid = pack.mTranslator.currentActiveAppUuid(true);
        return PebbleBabel.NullUuid.equals(appUuid) ? null : appUuid;
    }

    /**
     * The client running the given app, or null.
     */
    public UUID reverseCurrentActiveAppUuid(UUID appUuid) {
        if (appUuid != null) {
            for (WebviewClientPack pack : allClients()) {
                if (appUuid.equals(activeAppUuidOf(pack))) {
                    return pack.mClientUuid;
                }
            }
        }
        return null;
    }

    /**
     * The client any of whose app uuids is the given one, or null.
     */
    public UUID reverseAttachedAppUuid(String appUuidString) {
        UUID appUuid = parseUuid(appUuidString);
        if (appUuid != null) {
            for (WebviewClientPack pack : allClients()) {
                if (pack.mTranslator.isAnyOfAssociatedUuids(appUuid)
                        && !PebbleBabel.NullUuid.equals(appUuid)) {
                    return pack.mClientUuid;
                }
            }
        }
        return null;
    }

    public List<UUID> currentlyRunningJsApplications() {
        return currentlyRunningJsApplications(false, false);
    }

    /**
     * @param asAppUuids  list the apps' uuids instead of the clients'
     * @param onlyWithApp leave out the clients that run no watchapp script
     */
    public List<UUID> currentlyRunningJsApplications(boolean asAppUuids, boolean onlyWithApp) {
        List<UUID> result = new ArrayList<UUID>();
        for (WebviewClientPack pack : allClients()) {
            UUID appUuid = activeAppUuidOf(pack);
            if (onlyWithApp && appUuid == null) {
                continue;
            }
            result.add(asAppUuids ? appUuid : pack.mClientUuid);
        }
        return result;
    }

    public Set<UUID> getAllSpawnedClientsByGivenClientUuid(String clientId) {
        WebviewClientPack pack = getWebappInfoByUuid(clientId);
        return (pack == null) ? new HashSet<UUID>() : pack.spawnedClients();
    }

    public void forceClearWebUiReferencesForAllCurrentClients() {
        for (WebviewClientPack pack : allClients()) {
            synchronized (pack.mSpawnedClients) {
                pack.mSpawnedClients.clear();
            }
        }
    }

    /**
     * Forgets the killed webapps: the keeper (the client found for the target) and the target.
     */
    public void kill(UUID keeperUuid, UUID targetClientUuid, boolean suppressQueryForRunningApps) {
        forgetClient(keeperUuid);
        if (targetClientUuid != null && !targetClientUuid.equals(keeperUuid)) {
            forgetClient(targetClientUuid);
        }
        if (!suppressQueryForRunningApps) {
            DebugUtils.dlog(TAG, "killed " + targetClientUuid + "; js apps still running: "
                    + currentlyRunningJsApplications(true, true));
        }
    }

    public void registerJavascriptAppinfo(String clientId, String appInfoJsonString, String newRegisteredJsAppUuidString) {
        WebviewClientPack pack = getWebappInfoByUuid(clientId);
        if (pack == null || appInfoJsonString == null) {
            return;
        }
        pack.mAppInfoJson = appInfoJsonString;
        if (newRegisteredJsAppUuidString == null) {
            // no app keys came with it, so the accessor did not set the app uuid: do it here
            pack.mTranslator.updateActiveAppUuidToAppUuidInsideTheBlock(
                    PebbleBabel.appendNewDataToAppInfoBlocks(null, appInfoJsonString));
        }
    }

    public void startupScriptHasLoaded(String clientId, String startupUrl, boolean loaded) {
        loggerForWebapps(parseUuid(clientId), "startup page " + (loaded ? "loaded: " : "failed: ") + startupUrl);
    }

    public void signalAppScriptLoadedByBootstrap(String clientId, boolean internallyRegistered, String appUuidString) {
        loggerForWebapps(parseUuid(clientId), "app script loaded for app " + appUuidString
                + (internallyRegistered ? " (registered from its appinfo.json)" : ""));
    }

    public void privateFnConfirmReadySignal(String clientId) {
        WebviewClientPack pack = getWebappInfoByUuid(clientId);
        if (pack == null) {
            return;
        }
        pack.mReadyConfirmed = true;
        UUID appUuid = activeAppUuidOf(pack);
        boolean showConfiguration;
        synchronized (mPendingShowConfiguration) {
            showConfiguration = (appUuid != null) && mPendingShowConfiguration.remove(appUuid);
        }
        if (showConfiguration) {
            deliverEventToClient(pack.mClientUuid, "showConfiguration", new JSONObject());
        }
    }

    public void privateFnHeartbeatPeriodic(String clientId) {
        WebviewClientPack pack = getWebappInfoByUuid(clientId);
        if (pack != null) {
            pack.mLastHeartbeatMillis = System.currentTimeMillis();
        }
    }

    public void jsTimerTriggered(String clientId, String timerContextData) {
        loggerForWebapps(parseUuid(clientId), "timer triggered: " + timerContextData);
    }

    //
    // activities
    //

    public void newPebbleMainActivityInstanceCreated(FragmentActivity mainActivity) {
        mMainActivityRef = new WeakReference<FragmentActivity>(mainActivity);
    }

    public FragmentActivity getMainActivityTempRef() {
        return mMainActivityRef.get();
    }

    public void newPebbleWebappBaseActivityInstanceCreated(PebbleWebappBaseActivity activity) {
        mWebappBaseActivityRef = new WeakReference<PebbleWebappBaseActivity>(activity);
    }

    /**
     * Runs the runnable on the UI thread of the main activity, or else of the last webapp
     * activity. False when neither is around (the runnable did not run).
     */
    public static boolean runOnAvailableActivityUiThread(Runnable runnable) {
        Activity activity = jsKitAccess().getMainActivityTempRef();
        if (activity == null) {
            activity = jsKitAccess().mWebappBaseActivityRef.get();
        }
        if (activity == null) {
            return false;
        }
        activity.runOnUiThread(runnable);
        return true;
    }

    /**
     * As above, trying the webapp's own activity first.
     */
    public static boolean runOnAvailableActivityUiThread(WebappRunHost host, Runnable runnable) {
        Context context = (host == null) ? null : host.getBackingContext();
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(runnable);
            return true;
        }
        return runOnAvailableActivityUiThread(runnable);
    }

    private static void runOnUiThreadOfHost(WebappRunHost host, Runnable runnable) {
        if (!runOnAvailableActivityUiThread(host, runnable)) {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    public static void loggerForWebapps(UUID clientUuid, String message) {
        String line = "[" + clientUuid + "] " + message;
        DebugUtils.dlog(TAG, line);
        HttpServerResponders.logRepeater(line, true);
    }

    //
    // events to the webapps' pages
    //

    /**
     * Delivers an event to a client's page: jskitSignalEvent(type, payload) of the bootstrap script.
     */
    boolean deliverEventToClient(UUID clientUuid, String eventType, JSONObject payload) {
        WebviewClientPack pack = getWebappInfoByUuid(clientUuid);
        final WebappRunHost host = (pack == null) ? null : pack.mWebviewClient.get();
        if (host == null) {
            return false;
        }
        // loadUrl decodes %xx in javascript: urls, so '%' goes as its JS escape
        final String js = ("javascript:jskitSignalEvent(" + JSONObject.quote(eventType) + ","
                + (payload == null ? "{}" : payload.toString()) + ")").replace("%", "\\u0025");
        runOnUiThreadOfHost(host, new Runnable() {
            @Override
            public void run() {
                WebView webView = host.getWebView();
                if (webView != null) {
                    webView.loadUrl(js);
                }
            }
        });
        return true;
    }

    /**
     * One piece of work for a webapp's page, prepared first (target, data) and run by a
     * JsPseudoIPCDeliveryTask once startExecuting() is called.
     */
    public static abstract class JsPIPCDeliveryAgentInstance {

        protected UUID mContextTarget = null;
        protected String mContextData = null;
        private final CountDownLatch mStartSignal = new CountDownLatch(1);

        public void setContextTarget(UUID targetClientUuid) {
            mContextTarget = targetClientUuid;
        }

        public void setContextData(String contextData) {
            mContextData = contextData;
        }

        public void startExecuting() {
            mStartSignal.countDown();
        }

        boolean awaitStart(long timeoutMillis) throws InterruptedException {
            return mStartSignal.await(timeoutMillis, TimeUnit.MILLISECONDS);
        }

        public abstract boolean deliver();
    }

    /**
     * Tells a webapp's page that it is ready (the "ready" event); the context data is the
     * connected watch's address.
     */
    public static class JsPIPCWebappReadyEventDeliveryAgent extends JsPIPCDeliveryAgentInstance {

        @Override
        public boolean deliver() {
            JSONObject payload = new JSONObject();
            try {
                payload.put("ready", true);
                payload.put("watchAddress", mContextData);
            } catch (Exception e) {
            }
            return jsKitAccess().deliverEventToClient(mContextTarget, "ready", payload);
        }
    }

    public static class JsPseudoIPCDeliveryTask implements Runnable {

        private static final long START_TIMEOUT_MILLIS = 10000;
        private final JsPIPCDeliveryAgentInstance mAgent;

        public JsPseudoIPCDeliveryTask(JsPIPCDeliveryAgentInstance agent) {
            mAgent = agent;
        }

        @Override
        public void run() {
            try {
                if (mAgent.awaitStart(START_TIMEOUT_MILLIS)) {
                    mAgent.deliver();
                } else {
                    DebugUtils.wlog(TAG, "delivery to " + mAgent.mContextTarget + " never started");
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    //
    // the watch
    //

    /**
     * Starts the JS side of a watchapp that started on the watch, unless it already runs or the
     * user turned it off.
     */
    public void onWatchAppStarted(UUID appUuid) {
        JsInstalledApplicationInfo info = installedWebappsInfoForUuid(appUuid);
        if (info == null || reverseCurrentActiveAppUuid(appUuid) != null) {
            return;
        }
        if (!JsAppPersistentSettings.queryAppEnabled(appUuid)) {
            DebugUtils.dlog(TAG, "js app " + appUuid + " is disabled, not starting it");
            return;
        }
        startJsApp(info);
    }

    private void startJsApp(JsInstalledApplicationInfo info) {
        DebugUtils.dlog(TAG, "starting js app " + info.getUuid() + " from " + info.scriptUrl());
        PebbleWebappBaseActivity.createNewNoUiWebapp(null, info.scriptUrl(), info.appInfoUrl(), null, true, true);
    }

    /**
     * The watchapp stopped: its webapp is closed.
     */
    public void onWatchAppStopped(UUID appUuid) {
        UUID clientUuid = reverseCurrentActiveAppUuid(appUuid);
        if (clientUuid != null) {
            closeClient(clientUuid);
        }
    }

    private void closeClient(UUID clientUuid) {
        WebviewClientPack pack = getWebappInfoByUuid(clientUuid);
        WebappRunHost host = (pack == null) ? null : pack.mWebviewClient.get();
        PebbleWebappBaseActivity.WebappTypeE type = (host instanceof NoUiWebappBase)
                ? PebbleWebappBaseActivity.WebappTypeE.NoUi : PebbleWebappBaseActivity.WebappTypeE.WebUi;
        if (host == null && mWebappBaseActivityRef.get() != null) {
            type = mWebappBaseActivityRef.get().determineWebappType(clientUuid);
        }
        PebbleWebappBaseActivity.closeWebapp(null, clientUuid, type);
    }

    /**
     * An app message came from the watch (DATA), or the watch answered one sent by a webapp
     * (ACK / NACK).
     */
    public void onAppMessageReceivedEvent(AppMessageReceivedEvent event) {
        if (event == null || !(event.pebbleAppDataParcel instanceof PebbleAppParcel)) {
            return;
        }
        PebbleAppParcel parcel = (PebbleAppParcel) event.pebbleAppDataParcel;
        if (parcel.command == 5 || parcel.command == 6) {
            UUID clientUuid;
            synchronized (mPendingTransactions) {
                clientUuid = mPendingTransactions.remove(parcel.transactionId & 0xFF);
            }
            if (clientUuid != null) {
                JSONObject payload = new JSONObject();
                try {
                    payload.put("transactionId", parcel.transactionId & 0xFF);
                } catch (Exception e) {
                }
                deliverEventToClient(clientUuid, (parcel.command == 5) ? "appmessage_ack" : "appmessage_nack", payload);
            }
        } else if (parcel.command == 4) {
            boolean delivered = false;
            for (WebviewClientPack pack : allClients()) {
                if (!event.targetAppUuid.equals(activeAppUuidOf(pack))) {
                    continue;
                }
                JSONObject json = null;
                try {
                    ByteBuffer bytes = new BinaryPebbleDictionary(JsonPebbleDictionary.fromJson(parcel.data)).toByteBuffer();
                    byte[] raw = new byte[bytes.remaining()];
                    bytes.get(raw);
                    json = pack.mTranslator.translateToJsonObject(null, raw);
                } catch (Exception e) {
                    DebugUtils.wlog(TAG, "could not read app message for " + event.targetAppUuid, e);
                }
                if (json != null) {
                    JSONObject payload = new JSONObject();
                    try {
                        payload.put("payload", json);
                    } catch (Exception e) {
                    }
                    delivered |= deliverEventToClient(pack.mClientUuid, "appmessage", payload);
                }
            }
            if (delivered) {
                sendToWatch(AppMessages.getAckMessage(Endpoint.APP_MESSAGE, (byte) (parcel.transactionId & 0xFF)));
            }
        }
    }

    private static boolean sendToWatch(PebbleMessage message) {
        PebbleService service = PebbleService.getInstance();
        if (message == null || service == null || !service.hasActiveConnection()) {
            return false;
        }
        service.sendMessage(message);
        return true;
    }

    /**
     * Translates the page's JSON dictionary with the client's app keys and sends it to the
     * watchapp. Returns the transaction id, or null when nothing was sent.
     */
    public String sendAppMessage(String clientId, String fromWatchAppUuid, String sendableMessage) {
        WebviewClientPack pack = getWebappInfoByUuid(clientId);
        if (pack == null || activeAppUuidOf(pack) == null) {
            return null;
        }
        PebbleMessage message = pack.mTranslator.translateToAppMessage(fromWatchAppUuid, sendableMessage);
        if (message == null || message.getCachedTransactionId() == null) {
            return null;
        }
        int transactionId = message.getCachedTransactionId() & 0xFF;
        synchronized (mPendingTransactions) {
            mPendingTransactions.put(transactionId, pack.mClientUuid);
        }
        if (!sendToWatch(message)) {
            synchronized (mPendingTransactions) {
                mPendingTransactions.remove(transactionId);
            }
            return null;
        }
        return String.valueOf(transactionId);
    }

    public void sendStartWatchAppMessage(String clientId) {
        sendStartWatchAppMessage(clientId, null);
    }

    public void sendStartWatchAppMessage(String clientId, String overriddenWatchAppUuidString) {
        UUID appUuid = (overriddenWatchAppUuidString != null) ? parseUuid(overriddenWatchAppUuidString)
                : currentActiveAppUuid(clientId);
        if (appUuid != null) {
            sendToWatch(AppMessages.getAppStartMessage(AppMessages.getNextTransactionId(), appUuid));
        }
    }

    public void showSimpleNotificationOnPebble(String title, String text) {
        PebbleService service = PebbleService.getInstance();
        if (service != null) {
            service.sendNotification(Constants.NotificationType.INTENT,
                    NotificationMessageFactory.getSmsNotificationMessage(title, text, null));
        }
    }

    /**
     * A push-message style notification: its "ui" block gives the title and body.
     */
    public void showNotificationOnPebble(String jsonStringData) {
        PebbleBabel.PushMessageBlocks blocks = PebbleBabel.appendNewDataToPushMessageBlocks(null, jsonStringData);
        if (blocks.uiBlock != null) {
            String body = blocks.uiBlock.optString("body", blocks.uiBlock.optString("short_body", ""));
            showSimpleNotificationOnPebble(blocks.uiBlock.optString("title", ""), body);
        }
    }

    //
    // configuration pages
    //

    public void onSettingsGearButtonActivation(JsInstalledApplicationInfo appInfo) {
        onSettingsGearButtonActivation(appInfo, -1);
    }

    /**
     * Asks the app's script for its configuration page (the "showConfiguration" event). When the
     * script does not run yet, the watchapp and its script are started and the event follows the
     * script's "ready".
     */
    public void onSettingsGearButtonActivation(JsInstalledApplicationInfo appInfo, int optOriginatingListItemNumber) {
        if (appInfo == null) {
            return;
        }
        UUID appUuid = appInfo.getUuid();
        UUID clientUuid = reverseCurrentActiveAppUuid(appUuid);
        WebviewClientPack pack = getWebappInfoByUuid(clientUuid);
        if (pack != null && pack.mReadyConfirmed) {
            deliverEventToClient(clientUuid, "showConfiguration", new JSONObject());
            return;
        }
        synchronized (mPendingShowConfiguration) {
            mPendingShowConfiguration.add(appUuid);
        }
        if (clientUuid == null) {
            sendToWatch(AppMessages.getAppStartMessage(AppMessages.getNextTransactionId(), appUuid));
            startJsApp(appInfo);
        }
    }

    /**
     * Opens a new on-screen webapp for the url, spawned by the calling client.
     */
    public String loadUrl(String clientId, String url, boolean useBootstrapScripts) {
        if (url == null) {
            return null;
        }
        PebbleWebappBaseActivity.createNewWebapp(null, url, clientId, useBootstrapScripts);
        return url;
    }

    public void clientClose(String clientId, String receivedRemoteData) {
        clientClose(clientId, receivedRemoteData, null);
    }

    /**
     * The client closes: its data goes to the client that opened it ("webviewclosed"), then it is
     * closed.
     */
    public void clientClose(String clientId, String receivedRemoteData, String overrideKeyDataTransmission) {
        UUID clientUuid = parseUuid(clientId);
        if (clientUuid == null) {
            return;
        }
        setLeaveBehindDataForClient(clientUuid, receivedRemoteData, overrideKeyDataTransmission);
        commitsendLeaveBehindDataForClient(creatorOf(clientUuid), clientUuid);
        closeClient(clientUuid);
    }

    private UUID creatorOf(UUID clientUuid) {
        WebviewClientPack pack = getWebappInfoByUuid(clientUuid);
        WebappRunHost host = (pack == null) ? null : pack.mWebviewClient.get();
        if (host instanceof WebappGenericBaseFragment) {
            UUID creator = ((WebappGenericBaseFragment) host).queryCreatedByLinkedClient();
            if (creator != null) {
                return creator;
            }
        }
        for (WebviewClientPack other : allClients()) {
            if (other.spawnedClients().contains(clientUuid)) {
                return other.mClientUuid;
            }
        }
        return null;
    }

    /**
     * Keeps the data a closing client hands back; once it was sent, later data is ignored.
     *
     * @param overrideKeyDataTransmission when not null, sent in place of the data
     */
    public void setLeaveBehindDataForClient(UUID clientUuid, String data, String overrideKeyDataTransmission) {
        WebviewClientPack pack = getWebappInfoByUuid(clientUuid);
        if (pack != null) {
            synchronized (pack) {
                if (!pack.mLeaveBehindCommitted) {
                    pack.mLeaveBehindData = data;
                    pack.mLeaveBehindOverride = overrideKeyDataTransmission;
                }
            }
        }
    }

    /**
     * Sends the source client's leave-behind data to the target client as its "webviewclosed"
     * event, once.
     */
    public void commitsendLeaveBehindDataForClient(UUID targetClientUuid, UUID sourceClientUuid) {
        WebviewClientPack source = getWebappInfoByUuid(sourceClientUuid);
        if (source == null) {
            return;
        }
        String response;
        synchronized (source) {
            if (source.mLeaveBehindCommitted) {
                return;
            }
            source.mLeaveBehindCommitted = true;
            response = (source.mLeaveBehindOverride != null) ? source.mLeaveBehindOverride : source.mLeaveBehindData;
        }
        if (targetClientUuid != null) {
            JSONObject payload = new JSONObject();
            try {
                payload.put("response", response == null ? "" : response);
            } catch (Exception e) {
            }
            deliverEventToClient(targetClientUuid, "webviewclosed", payload);
        }
    }

    /**
     * pebblejs://close#data from a page ends that webapp, handing the data back. Every
     * pebblejs:// url is kept from the WebView.
     */
    public boolean handleSpecialUrlForWebViewLoadOverride(WebappSupport.WebViewControlled view, URI url) {
        if ("close".equalsIgnoreCase(url.getHost())) {
            String data = url.getRawFragment();
            clientClose(view.getOwnerClientId().toString(), data == null ? "" : data);
        }
        return true;
    }

    /**
     * Plain pages (not the startup page) get the proxied localStorage values.
     */
    public void webViewOnPageFinished(WebappSupport.WebViewControlled view, String url) {
        if (url == null || url.startsWith(STARTUP_PAGE_URL) || url.startsWith("javascript:")) {
            return;
        }
        JSONObject values;
        synchronized (mProxyHtmlLocalStorage) {
            if (mProxyHtmlLocalStorage.isEmpty()) {
                return;
            }
            values = new JSONObject(mProxyHtmlLocalStorage);
        }
        view.loadUrl(("javascript:(function(d){for(var k in d){window.localStorage.setItem(k,d[k]);}})("
                + values.toString() + ")").replace("%", "\\u0025"));
    }

    /**
     * pebblejsresource://path is served from the folder of the client's app; file urls are left
     * to the WebView.
     */
    public WebResourceResponse handleLocalResourceLoadByWebapp(UUID ownerClientId, URI uri, String url) {
        if (!uri.getScheme().contains("pebblejsresource")) {
            return null;
        }
        JsInstalledApplicationInfo info = installedWebappsInfoForUuid(currentActiveAppUuid(ownerClientId.toString()));
        if (info == null) {
            return null;
        }
        String path = uri.getSchemeSpecificPart();
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        File file = new File(info.getInstalledAbsPathOnFilesystem(), path);
        try {
            String appDir = new File(info.getInstalledAbsPathOnFilesystem()).getCanonicalPath() + File.separator;
            if (!file.getCanonicalPath().startsWith(appDir)) {
                loggerForWebapps(ownerClientId, "no resource " + url);
                return null;
            }
            String mimeType = URLConnection.guessContentTypeFromName(file.getName());
            return new WebResourceResponse(mimeType == null ? "application/octet-stream" : mimeType,
                    "UTF-8", new FileInputStream(file));
        } catch (Exception e) {
            loggerForWebapps(ownerClientId, "no resource " + url);
            return null;
        }
    }

    //
    // storage
    //

    /**
     * The app uuid of a client, or, for an id that is no client, the id itself as an app uuid.
     */
    private UUID appUuidForId(String clientOrAppId) {
        WebviewClientPack pack = getWebappInfoByUuid(clientOrAppId);
        return (pack != null) ? activeAppUuidOf(pack) : parseUuid(clientOrAppId);
    }

    public void localStorageWrite(String clientId, String key, String value) {
        JsAppPersistentSettings.writeLocalStoragePreference(appUuidForId(clientId), key, value);
    }

    public String localStorageRead(String clientId, String key) {
        return JsAppPersistentSettings.readLocalStoragePreference(appUuidForId(clientId), key, null);
    }

    /**
     * All local storage items of the app, as JSON text.
     */
    public String localStorageRead(String clientOrAppId) {
        return JsAppPersistentSettings.readLocalStoragePreferences(appUuidForId(clientOrAppId));
    }

    public void localStorageRemove(String clientId, String key) {
        JsAppPersistentSettings.clearLocalStoragePreference(appUuidForId(clientId), key);
    }

    public void localStorageClear(String clientId) {
        JsAppPersistentSettings.clearLocalStoragePreferences(appUuidForId(clientId));
    }

    public void privateFnSetProxyHtmlLocalStorageValue(String key, String value) {
        if (key != null) {
            synchronized (mProxyHtmlLocalStorage) {
                mProxyHtmlLocalStorage.put(key, value == null ? "" : value);
            }
        }
    }

    public void privateFnResetProxyHtmlLocalStorage() {
        synchronized (mProxyHtmlLocalStorage) {
            mProxyHtmlLocalStorage.clear();
        }
    }

    /**
     * Options are JSON; {"version": n} selects the settings of that app version.
     */
    private static Integer versionFromOptions(String options) {
        try {
            JSONObject json = new JSONObject(options);
            if (json.has("version")) {
                return json.getInt("version");
            }
        } catch (Exception e) {
        }
        return null;
    }

    public String nativeSettingWrite(String clientId, String key, String value) {
        return nativeSettingWriteWithOptions(clientId, key, value, null);
    }

    public String nativeSettingWriteWithOptions(String clientId, String key, String value, String options) {
        Integer version = versionFromOptions(options);
        UUID appUuid = currentActiveAppUuid(clientId);
        return (version == null) ? JsAppPersistentSettings.writeAppAnyVersionSetting(appUuid, key, value)
                : JsAppPersistentSettings.writeAppVersionSpecificSetting(appUuid, version, key, value);
    }

    public String nativeSettingRemove(String clientId, String key) {
        return nativeSettingRemoveWithOptions(clientId, key, null);
    }

    public String nativeSettingRemoveWithOptions(String clientId, String key, String options) {
        Integer version = versionFromOptions(options);
        UUID appUuid = currentActiveAppUuid(clientId);
        return (version == null) ? JsAppPersistentSettings.removeAppAnyVersionSetting(appUuid, key)
                : JsAppPersistentSettings.removeAppVersionSpecificSetting(appUuid, version, key);
    }

    public String nativeSettingRead(String clientId, String key) {
        return nativeSettingReadWithOptions(clientId, key, null);
    }

    public String nativeSettingReadWithOptions(String clientId, String key, String options) {
        Integer version = versionFromOptions(options);
        UUID appUuid = currentActiveAppUuid(clientId);
        if (appUuid == null || key == null) {
            return null;
        }
        return (version == null) ? JsAppPersistentSettings.readAppAnyVersionSetting(appUuid, key)
                : JsAppPersistentSettings.readAppVersionSpecificSetting(appUuid, version, key, null);
    }

    //
    // services for the pages
    //

    public void showToast(final String toast) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(PebbleApplication.getAppContext(), toast, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The bridge methods the pages can use.
     */
    public String getExtensions() {
        Set<String> names = new TreeSet<String>();
        for (Method method : JsKitApi.JsKitApiExternal.class.getMethods()) {
            names.add(method.getName());
        }
        return new JSONArray(names).toString();
    }

    public int getVersionCode() {
        Context context = PebbleApplication.getAppContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * A token for the signed-in account, different for every app; empty when nobody is signed in.
     */
    public String getAccountToken(String clientId) {
        return tokenFor(PebblePreferences.pebblePreferences().getAccountUserId(), currentActiveAppUuid(clientId));
    }

    /**
     * A token for the watch last connected, different for every app.
     */
    public String getWatchToken(String clientId) {
        return tokenFor(new LastConnectedPebble(PebbleApplication.getAppContext()).getSerialNumber(),
                currentActiveAppUuid(clientId));
    }

    private static String tokenFor(String id, UUID appUuid) {
        if (id == null || id.isEmpty() || appUuid == null) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest((id + appUuid).getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * arguments: {"url", "method" (GET), "headers" {name: value}, "body"}; nothing is reported
     * back.
     */
    public void executeHttp(String arguments) {
        try {
            JSONObject args = new JSONObject(arguments);
            JSONObject headers = args.optJSONObject("headers");
            httpInitiate(null, args.optString("method", "GET"), args.getString("url"),
                    headers == null ? null : headers.toString(), args.optString("body", null), null, null);
        } catch (Exception e) {
            DebugUtils.wlog(TAG, "executeHttp: bad arguments " + arguments);
        }
    }

    public String httpGetInitiate(String clientId, String url, String customHeaders, String replyUUIDTag) {
        return httpInitiate(clientId, "GET", url, customHeaders, null, null, replyUUIDTag);
    }

    public String httpPostInitiateKeyValueData(String clientId, String url, String customHeaders,
            String dataKeyValuePairsJson, String replyUUIDTag) {
        StringBuilder body = new StringBuilder();
        try {
            JSONObject pairs = new JSONObject(dataKeyValuePairsJson);
            for (Iterator<String> keys = pairs.keys(); keys.hasNext(); ) {
                String key = keys.next();
                body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(key, "UTF-8"))
                        .append('=').append(URLEncoder.encode(pairs.optString(key), "UTF-8"));
            }
        } catch (Exception e) {
            DebugUtils.wlog(TAG, "httpPostInitiateKeyValueData: bad data " + dataKeyValuePairsJson);
        }
        return httpInitiate(clientId, "POST", url, customHeaders, body.toString(),
                "application/x-www-form-urlencoded", replyUUIDTag);
    }

    public String httpPostInitiateBodyAsData(String clientId, String url, String customHeaders,
            String dataAsBody, String replyUUIDTag) {
        return httpInitiate(clientId, "POST", url, customHeaders, dataAsBody, null, replyUUIDTag);
    }

    /**
     * Runs the request on a worker; the client (if any) gets an "httpresponse" event with the
     * tag, the status (-1 on failure) and the response text. Returns the tag.
     */
    private String httpInitiate(final String clientId, final String method, final String url,
            final String headersJson, final String body, final String contentType, String replyTag) {
        final String tag = (replyTag == null) ? UUID.randomUUID().toString() : replyTag;
        PebbleApplication.HttpRequestsExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                int status = -1;
                String text = "";
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod(method);
                    if (headersJson != null) {
                        JSONObject headers = new JSONObject(headersJson);
                        for (Iterator<String> names = headers.keys(); names.hasNext(); ) {
                            String name = names.next();
                            connection.setRequestProperty(name, headers.optString(name));
                        }
                    }
                    if (contentType != null) {
                        connection.setRequestProperty("Content-Type", contentType);
                    }
                    if (body != null) {
                        connection.setDoOutput(true);
                        OutputStream out = connection.getOutputStream();
                        out.write(body.getBytes("UTF-8"));
                        out.close();
                    }
                    status = connection.getResponseCode();
                    InputStream in = (status >= 400) ? connection.getErrorStream() : connection.getInputStream();
                    if (in != null) {
                        text = IOUtils.toString(in, "UTF-8");
                        in.close();
                    }
                } catch (Exception e) {
                    loggerForWebapps(parseUuid(clientId), method + " " + url + " failed: " + e.getMessage());
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                if (clientId != null) {
                    JSONObject payload = new JSONObject();
                    try {
                        payload.put("tag", tag);
                        payload.put("status", status);
                        payload.put("responseText", text);
                    } catch (Exception e) {
                    }
                    deliverEventToClient(parseUuid(clientId), "httpresponse", payload);
                }
            }
        });
        return tag;
    }

    //
    // ping / pong (debug server)
    //

    /**
     * Sends a "ping" event to the client running the app. Unless fire-and-forget, pongWait can
     * then wait for its pong.
     */
    public void ping(String appUuidString, String data, boolean fireAndForget) {
        UUID appUuid = parseUuid(appUuidString);
        UUID clientUuid = reverseCurrentActiveAppUuid(appUuid);
        if (clientUuid == null) {
            return;
        }
        if (!fireAndForget) {
            synchronized (mPongLatches) {
                mPongLatches.put(appUuid, new CountDownLatch(1));
            }
        }
        JSONObject payload = new JSONObject();
        try {
            payload.put("data", data);
        } catch (Exception e) {
        }
        deliverEventToClient(clientUuid, "ping", payload);
    }

    public void pong(String clientId, String overrideData) {
        UUID appUuid = currentActiveAppUuid(clientId);
        loggerForWebapps(parseUuid(clientId), "pong " + (overrideData == null ? "" : overrideData));
        CountDownLatch latch;
        synchronized (mPongLatches) {
            latch = (appUuid == null) ? null : mPongLatches.get(appUuid);
        }
        if (latch != null) {
            latch.countDown();
        }
    }

    public boolean pongWait(String appUuidString, int timeoutSeconds) {
        UUID appUuid = parseUuid(appUuidString);
        CountDownLatch latch;
        synchronized (mPongLatches) {
            latch = (appUuid == null) ? null : mPongLatches.get(appUuid);
        }
        if (latch == null) {
            return false;
        }
        try {
            return latch.await(timeoutSeconds, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        } finally {
            synchronized (mPongLatches) {
                mPongLatches.remove(appUuid);
            }
        }
    }

    private static UUID parseUuid(String uuidString) {
        try {
            return UUID.fromString(uuidString);
        } catch (Exception e) {
            return null;
        }
    }
}
