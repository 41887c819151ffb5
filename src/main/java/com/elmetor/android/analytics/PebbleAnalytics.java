package com.elmetor.android.analytics;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.elmetor.android.PebbleApplication;
import com.elmetor.android.model.LastConnectedPebble;
import com.elmetor.android.model.OnboardingRecords;
import com.elmetor.android.redesign.model.BootConfig;
import com.elmetor.android.util.AndroidDeviceInfo;
import com.elmetor.android.util.DebugUtils;
import com.elmetor.android.util.PebblePreferences;

import io.keen.client.android.GlobalPropertiesEvaluator;
import io.keen.client.android.KeenClient;
import io.keen.client.android.UploadFinishedCallback;
import io.keen.client.android.exceptions.KeenException;
import io.keen.client.android.exceptions.KeenInitializationException;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * API for logging Analytics events into Keen.io<br>
 * Should be initialized in application onCreate or any other java class before it is used.<br>
 * Have to provide unique project id, write key which is specific to each project in Keen.io
 */
public class PebbleAnalytics {

    private static final String TAG = PebbleAnalytics.class.getSimpleName();
    /**
     * This holds the context from the most recent initialize call, even one that did not
     * reinitialize, and the evaluator reads it each time an event is sent.
     */
    private static Context callingContext;

    /**
     * This is set only after a fully successful setup, so logEvent and uploadAnalytics do nothing
     * until then.
     */
    private static boolean msIsInitialized = false;

    /**
     * Initializes Keen.IO SDK and is required for any of the API calls from the SDK. Without initializing API calls
     * will have no effect. <p>
     * This method takes the Context of the application from which this API was called and a boolean whether the
     * 'initialize' should be forced again.
     * 
     * @param context
     *            context of the application from which Keen Analytics intialize is called
     * @param forceInit
     *            if forceInit is true then initialization is forced again
     */
    public static void initialize(Context context, boolean forceInit) {
        // This is stored before any setup because getGlobalProperties and the per-event evaluator
        // read callingContext, not their own argument.
        callingContext = context;

        // Initialization runs on the first call and again whenever forceInit is true; otherwise
        // only callingContext is updated.
        if (!msIsInitialized || forceInit) {
            if (isEnabled()) {
                BootConfig.KeenIo keenData = BootConfig.getKeenIoConfigData(context);
                if (keenData != null) {
                    String projectId = keenData.project_id;
                    String writeKey = keenData.write_key;
                    // If either value is empty, setup is skipped and the flag stays false, so a
                    // later initialize call will try again.
                    if (!TextUtils.isEmpty(projectId) && !TextUtils.isEmpty(writeKey)) {
                        try {
                            KeenClient.initialize(context, projectId, writeKey, null);
                        } catch (KeenInitializationException ex) {
                            ex.printStackTrace();
                            DebugUtils.elog(TAG, "Keen initialization error");
                            // Returning here leaves msIsInitialized false, so the next initialize
                            // call retries without needing forceInit.
                            return;
                        }
                        Map<String, Object> globalPropertiesToInitialize = getGlobalProperties(context);

                        KeenClient.client().setGlobalProperties(globalPropertiesToInitialize);
                        // The evaluator builds its map again for each event, so the watch, account
                        // and onboarding values reflect their state when the event is sent rather
                        // than at startup.
                        KeenClient.client().setGlobalPropertiesEvaluator(new GlobalPropertiesEvaluator() {
                            @Override
                            public Map<String, Object> getGlobalProperties(String evaluatorEventName) {
                                return globalPropertiesEvaluator();
                            }
                        });
                        PebblePreferences prefs = new PebblePreferences(context);
                        // This runs before msIsInitialized is set, so the uploadAnalytics call
                        // inside enableOrDisableAnalytics has no effect during the first
                        // initialization.
                        enableOrDisableAnalytics(prefs.shouldCollectUsageData());

                        // This is the only place the flag becomes true; the early return and the
                        // empty-key path both leave it false.
                        msIsInitialized = true;
                    }
                }
            }
        }
    }

    /**
     * Activate or deactivate the Keen SDK based on the user selection. By default, Keen SDK will be active unless its
     * deactivated by API call.
     * 
     * @param enable
     *            Enable logging if true, disable if false
     */
    public static void enableOrDisableAnalytics(boolean enable) {
        KeenClient keenClient = KeenClient.client();
        if (enable) {
            keenClient.setActive(true);
            PebbleAnalyticsLoggers.logLoggingEnabledEvent();
        } else {
            // The disable event is recorded while the client is still active, so the opt-out
            // itself can be sent.
            PebbleAnalyticsLoggers.logLoggingDisabledEvent();

            uploadAnalytics();// NB: Has to be posted before deactivate API
            keenClient.setActive(false);
        }
    }

    /**
     * Whether SDK is initialized and active.
     * 
     * @return true if initialized and active, false otherwise
     */
    public static boolean isActive() {
        KeenClient keen = KeenClient.client();
        return ((keen != null) && (keen.isActive()));
    }

    /**
     * Log any type of event. Event must consist of a collection tag and an event map. By default the global properties
     * will be supplied with the event <p>
     * 
     * Logs an event identified by its eventCollection and a map of associated properties. Will add the provided SDK
     * properties to the provided properties event before logging. Any global properties configured for this client will
     * be added to the event as well.
     * 
     * @param eventCollection
     *            eventCollection name associated with a particular event
     * @param eventParams
     *            HashMap Event parameters
     */
    public static void logEvent(String eventCollection, Map<String, Object> eventParams) {

        if (!isInitializedAndEnabled()) {
            return;
        }
        // An event with no properties of its own is dropped, even though global properties would
        // have been added to it.
        if ((eventParams == null) || (eventParams.isEmpty())) {
            DebugUtils.elog(TAG, "Event Parameters cannot be null or empty. Will not log event");
            return ;
        }
        try {
            KeenClient.client().addEvent(eventCollection, eventParams);
            DebugUtils.dlog(TAG, "Logged Analytics Events : " + eventCollection);
        } catch (KeenException ex) {
            DebugUtils.elog(TAG, "logEvent throwed an exception", ex);
        }

    }

    /**
     * Retrieve global properties
     * 
     * @return {@link Map} with the global properties
     */
    static Map<String, Object> getGlobalProperties(Context context) {

        Map<String, Object> globalProperties = new HashMap<String, Object>();
        AndroidDeviceInfo androidDeviceInfo = new AndroidDeviceInfo();
        globalProperties.put("platform", "android");

        Map<String, Object> device = new HashMap<String, Object>();
        device.put("name", androidDeviceInfo.getDeviceName(context));
        device.put("system_name", "Android OS");
        device.put("system_version", Build.VERSION.RELEASE);
        device.put("model", androidDeviceInfo.getDeviceModel());
        device.put("locale", Locale.getDefault().toString());
        globalProperties.put("device_phone", device);

        // This uses callingContext rather than the context argument; within initialize the two are
        // the same object because callingContext is assigned first.
        globalProperties.put("session", androidDeviceInfo.getDeviceUUID(callingContext).toUpperCase());

        return globalProperties;

    }

    /**
     * Retrieve global properties which are evaluated everytime API call is made. To ensure our reports have the latest
     * global properties even if they changed in the current session <p>
     * 
     * Determines any client-related global properties which are evaluated upon datapoint submission. Will take
     * precedence, key-for-key, over any properties that have been provided via
     * {@link PebbleAnalytics#initialize(Context, boolean)}.
     * 
     * @return {@link Map} The map of global properties to add to the current event being sent
     * 
     */
    public static Map<String, Object> globalPropertiesEvaluator() {

        Map<String, Object> globalProperties = new HashMap<String, Object>();
        AndroidDeviceInfo androidDeviceInfo = new AndroidDeviceInfo();
        LastConnectedPebble lastConnectedPebble = new LastConnectedPebble(callingContext);
        PebblePreferences pref = new PebblePreferences(callingContext);

        Map<String, Object> identity = new HashMap<String, Object>();
        identity.put("device", androidDeviceInfo.getDeviceUUID(callingContext).toUpperCase());
        identity.put("serial_number", lastConnectedPebble.getSerialNumber());
        identity.put("user", pref.getAccountUserUid());
        globalProperties.put("identity", identity);

        Map<String, Object> app = new HashMap<String, Object>();
        Context context = PebbleApplication.getAppContext();
        // This value is kept if the package lookup below fails.
        String appVersion = "UNKNOWN";
        try {
            // A flags value of 0 asks only for basic package info, which is enough to read
            // versionName.
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        app.put("version", appVersion);
        app.put("locale", context.getResources().getConfiguration().locale.toString());
        globalProperties.put("app", app);

        Map<String, Object> appState = new HashMap<String, Object>();
        // The boolean is sent as the string "yes" or "no", not as a JSON boolean.
        appState.put("onboarding_complete", OnboardingRecords.onboardingRecords()
                .didAnyPebbleCompleteOnboarding() ? "yes" : "no");
        globalProperties.put("app_state", appState);

        Map<String, Object> device = new HashMap<String, Object>();
        Map<String, Object> remote_device = new HashMap<String, Object>();
        Map<String, Object> firmware_description = new HashMap<String, Object>();
        Map<String, Object> firmware = new HashMap<String, Object>();
        Map<String, Object> firmwareProps = new HashMap<String, Object>();

        remote_device.put("bt_address", lastConnectedPebble.getBTAddress());
        remote_device.put("type", "watch");
        remote_device.put("hw_version", lastConnectedPebble.getHardwareVersion());
        remote_device.put("serial_number", lastConnectedPebble.getSerialNumber());
        firmware.put("fw_version", lastConnectedPebble.getFirmwareVersion());
        firmware.put("recovery_fw_version", lastConnectedPebble.getRecoveryVersion());
        firmwareProps.put("firmware", firmware);
        // With this nesting, the watch firmware version appears at
        // device.remote_device.firmware_description.version.firmware.fw_version.
        firmware_description.put("version", firmwareProps);
        remote_device.put("firmware_description", firmware_description);
        device.put("remote_device", remote_device);
        globalProperties.put("device", device);

        return globalProperties;
    }

    /**
     * Uploads the events when this API is called. <p>
     * 
     * Uploads the cached events to Keen IO anytime manually. <p>
     * Events are buffered and uploaded in batches. If app crashes abruptly in between, events stored in buffer will be
     * lost. To avoid losing them, manually upload at an interval. It will not have any effect if no events exists or
     * sdk is inactive
     */
    public static void uploadAnalytics() {

        if (isInitializedAndEnabled()) {
            KeenClient.client().upload(new UploadFinishedCallback() {

                @Override
                public void callback() {
                    DebugUtils.dlog(TAG, "All events are uploaded successfully");
                }
            });
        }
    }

    /**
     * Whether SDK is initialized already and active
     * 
     * @return true if initialized & active, false otherwise
     */
    private static boolean isInitializedAndEnabled() {
        // Because isEnabled always returns true, this result depends only on msIsInitialized.
        return msIsInitialized && isEnabled();
    }

    /**
     * Whether Keen Analytics is enabled. Currently always enabled.
     * 
     * @return enabled state of Keen Analytics
     */
    private static boolean isEnabled() {
        return true;
    }

    /**
     * This returns null when context is null or the key has never been written; the value is
     * written by persistKeenIoConfigData.
     */
    private static String getKeenIoProjectId(Context context) {
        if (context != null) {
            PebblePreferences pref = new PebblePreferences(context);
            return pref.getStringData("pref_key_analytics_project_id", null);
        }
        return null;
    }

    /**
     * This returns null when context is null or the key has never been written.
     */
    private static String getKeenIoWriteKey(Context context) {
        if (context != null) {
            PebblePreferences pref = new PebblePreferences(context);
            return pref.getStringData("pref_key_analytics_write_key", null);
        }
        return null;
    }

    /**
     * This does nothing if either argument is null, and it writes both keys together so the
     * project id and write key stay paired.
     */
    public static void persistKeenIoConfigData(Context context, BootConfig.KeenIo keen) {
        if ((context != null) && (keen != null)) {
            PebblePreferences pref = new PebblePreferences(context);
            pref.setStringDataSafe("pref_key_analytics_project_id", keen.project_id);
            pref.setStringDataSafe("pref_key_analytics_write_key", keen.write_key);
        }
    }
}
