/*
 * Builds analytics event payloads and hands them to PebbleAnalytics.logEvent, each under a named
 * collection. Each public log method fills a fresh HashMap of parameters and passes it to one of
 * the collection helpers. The helper wraps it via makeEventParams into a map with keys "event" and
 * "data" and sends it to its own collection. It then sends the same parameters again to the
 * "events" collection, so most events are recorded twice. The private builders at the end flatten
 * model objects (bundle files, app bank entries, store items, firmware data) into nested maps
 * stored under "app" or "firmware". The class holds no state; every member is static.
 */
package com.elmetor.android.analytics;

import android.util.Log;

import com.elmetor.android.comm.message.AppBankUuidInfo;
import com.elmetor.android.comm.message.VersionsResponse;
import com.elmetor.android.model.AppInfoJson;
import com.elmetor.android.model.FirmwareUpdateManifest;
import com.elmetor.android.model.PebbleBundleFile;
import com.elmetor.android.redesign.model.BaseItem;
import com.elmetor.android.util.UnicodeStats;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

/**
 * Static-only utility with no fields, so nothing carries over from one call to the next.
 */
public class PebbleAnalyticsLoggers {

    /* Helpers */

    public static void logEventToEventsCollection(final String eventType, final Map<String, Object> eventData) {
        // Sends to "events" only; each collection helper below calls this after its own send, so
        // every event routed through a helper also lands here.
        PebbleAnalytics.logEvent("events", makeEventParams(eventType, eventData));
    }

    public static void logEventToMobileAppBehaviorCollection(final String eventType, final Map<String, Object> eventData) {
        // Builds a separate wrapper for each send, but both wrappers refer to the same eventData
        // map instance.
        PebbleAnalytics.logEvent("mobile-app-behavior", makeEventParams(eventType, eventData));
        // This second send is what puts each behaviour event into the shared "events" collection
        // as well.
        logEventToEventsCollection(eventType, eventData);
    }

    public static void logEventToMobileAppOnboardingCollection(final String eventType, final Map<String, Object> eventData) {
        // Same pattern as above, with "mobile-app-onboarding" as the first collection.
        PebbleAnalytics.logEvent("mobile-app-onboarding", makeEventParams(eventType, eventData));
        logEventToEventsCollection(eventType, eventData);
    }

    public static void logEventToMobileAppSupportCollection(final String eventType, final Map<String, Object> eventData) {
        // The collection string here is "support", without the "mobile-app-" prefix used by
        // several other helpers.
        PebbleAnalytics.logEvent("support", makeEventParams(eventType, eventData));
        logEventToEventsCollection(eventType, eventData);
    }

    public static void logEventToMobileAppMyPebbleCollection(final String eventType, final Map<String, Object> eventData) {
        // Same two-step send, first to "my-pebble", then to "events".
        PebbleAnalytics.logEvent("my-pebble", makeEventParams(eventType, eventData));
        logEventToEventsCollection(eventType, eventData);
    }

    public static void logEventToMobileAppStoreCollection(final String eventType, final Map<String, Object> eventData) {
        // Same two-step send, first to "mobile-app-store", then to "events".
        PebbleAnalytics.logEvent("mobile-app-store", makeEventParams(eventType, eventData));
        logEventToEventsCollection(eventType, eventData);
    }

    public static void logEventToRemoteAppBehaviorCollection(final String eventType, final Map<String, Object> eventData) {
        // Same two-step send, first to "remote-app-behavior", then to "events".
        PebbleAnalytics.logEvent("remote-app-behavior", makeEventParams(eventType, eventData));
        logEventToEventsCollection(eventType, eventData);
    }

    public static void logEventToRemoteDeviceInterfaceCollection(final String eventType, final Map<String, Object> eventData) {
        // Same two-step send, first to "remote-device-interface", then to "events".
        PebbleAnalytics.logEvent("remote-device-interface", makeEventParams(eventType, eventData));
        logEventToEventsCollection(eventType, eventData);
    }


    /* Log Events */

    /* mobile-app-behavior table */

    public static void logScreenOpenedEvent(final String screenName) {
        // A null screenName is stored as a null value, which HashMap accepts.
        Map<String, Object> eventParams = new HashMap<String, Object>();
        eventParams.put("screen", screenName);
        logEventToMobileAppBehaviorCollection("screen_appeared", eventParams);

    }

    public static void logButtonTappedEvent(final String buttonId, final String screenName) {
        Map<String, Object> eventParams = new HashMap<String, Object>();
        // The button id and the screen it sits on travel together, so taps can be grouped per
        // screen.
        eventParams.put("button_id", buttonId);
        eventParams.put("screen", screenName);
        logEventToMobileAppBehaviorCollection("button_tapped", eventParams);
    }

    public static void logMobileAppForegroundedEvent() {
        Map<String, Object> eventParams = new HashMap<String, Object>();
        // An empty map is passed rather than null, so the payload's "data" is always a map.
        logEventToMobileAppBehaviorCollection("mobile_app_foregrounded", eventParams);
    }

    public static void logMobileAppBackgroundedEvent() {
        Map<String, Object> eventParams = new HashMap<String, Object>();
        logEventToMobileAppBehaviorCollection("mobile_app_backgrounded", eventParams);
    }


    public static void logMobileAppLaunchedEvent() {
        Map<String, Object> eventParams = new HashMap<String, Object>();
        logEventToMobileAppBehaviorCollection("mobile_app_launched", eventParams);
    }

    public static void logMobileAppDebugEvent(Exception e) {
        // Every debug overload ends up in the Map version below. This one records neither a source
        // nor extra items.
        logMobileAppDebugEvent(e, null);
    }

    public static void logMobileAppDebugEvent(Exception e, String loggingSource) {
        // The cast makes the Map overload the explicit target instead of the (String, Object)
        // overload, which would also accept a null third argument.
        logMobileAppDebugEvent(e, loggingSource, (Map<String, Object>) null);
    }

    public static void logMobileAppDebugEvent(Exception e, String objectName, Object objectInstance) {
        // Passes no logging source. The object is still wrapped into a one-entry map under
        // objectName.
        logMobileAppDebugEvent(e, null, objectName, objectInstance);
    }

    public static void logMobileAppDebugEvent(Exception e, String loggingSource, String objectName, Object objectInstance) {
        Map<String, Object> itemsOfInterest = new HashMap<String, Object>();
        // Builds a single-entry map. A null objectName becomes a null key and a null
        // objectInstance a null value; HashMap accepts both.
        itemsOfInterest.put(objectName, objectInstance);

        logMobileAppDebugEvent(e, loggingSource, itemsOfInterest);
    }

    public static void logMobileAppDebugEvent(Exception e, String loggingSource, Map<String, Object> itemsOfInterest) {
        Map<String, Object> eventParams = new HashMap<String, Object>();
        // e must not be null, because getClass throws NullPointerException on null.
        // getCanonicalName returns null for anonymous and local classes, so this value may be
        // null.
        eventParams.put("exception_type", e.getClass().getCanonicalName());
        // getMessage may also be null, in which case a null value is stored.
        eventParams.put("exception_details", e.getMessage());
        eventParams.put("stack_trace", Log.getStackTraceString(e));

        // Optional fields are left out entirely rather than stored as null, so the payload lacks
        // the key when no source is given.
        if (loggingSource != null) {
            eventParams.put("exception_logging_source", loggingSource);
        }

        // The map is nested as a single value. The four-argument overload always supplies a
        // non-null map, so this key is always present on that path.
        if (itemsOfInterest != null) {
            eventParams.put("logging_extended_info", itemsOfInterest);
        }

        logEventToMobileAppBehaviorCollection("mobile_app_debug", eventParams);
    }


    public static void logMobileAppBecameActiveEvent() {
        Map<String, Object> eventParams = new HashMap<String, Object>();
        logEventToMobileAppBehaviorCollection("mobile_app_active", eventParams);
    }

    public static void logMobileAppBecameInactiveEvent() {
        Map<String, Object> eventParams = new HashMap<String, Object>();
        logEventToMobileAppBehaviorCollection("mobile_app_inactive", eventParams);
    }

    public static void logSdkConnectedEvent() {
        Map<String, Object> eventParams = new HashMap<String, Object>();
        // The SDK events below carry no details, only the event type.
        logEventToMobileAppBehaviorCollection("sdk_connected", eventParams);
    }

    public static void logSdkInstallAppEvent() {
        Map<String, Object> eventParams = new HashMap<String, Object>();
        logEventToMobileAppBehaviorCollection("sdk_app_installed", eventParams);
    }

    public static void logSdkInstallAppFailedEvent() {
        Map<String, Object> eventParams = new HashMap<String, Object>();
        logEventToMobileAppBehaviorCollection("sdk_install_app_failed", eventParams);
    }

    public static void logSdkRemoveAppEvent() {
        Map<String, Object> eventParams = new HashMap<String, Object>();
        logEventToMobileAppBehaviorCollection("sdk_app_deleted", eventParams);
    }

    public static void logDeveloperModeEnabledEvent() {
        Map<String, Object> eventParams = new HashMap<String, Object>();
        // Developer-mode on and off are two separate event types rather than one event with a
        // flag.
        logEventToMobileAppBehaviorCollection("developer_mode_on", eventParams);
    }

    public static void logDeveloperModeDisabledEvent() {
        Map<String, Object> eventParams = new HashMap<String, Object>();
        logEventToMobileAppBehaviorCollection("developer_mode_off", eventParams);
    }

    public static void logDeveloperDrawerItemTappedEvent() {
        Map<String, Object> eventParams = new HashMap<String, Object>();
        logEventToMobileAppBehaviorCollection("developer_drawer_item_tapped", eventParams);
    }

    /* end mobile-app-behavior table */


    /* remote-app-behavior table */

    public static void logInstallAppEvent(PebbleBundleFile bundle) {
        Map<String, Object> eventParams = new HashMap<String, Object>();
        // appFromBundleFile returns an empty map when the bundle has no app info, so "app" may be
        // {} but is never absent.
        eventParams.put("app", appFromBundleFile(bundle));
        logEventToRemoteAppBehaviorCollection("app_installed", eventParams);
    }

    public static void logDeleteAppEvent(final String appUuid) {

        Map<String, Object> eventParams = new HashMap<String, Object>();

        Map<String, Object> appParams = new HashMap<String, Object>();
        // The uuid is stored exactly as passed, with no upper-casing, unlike the builders further
        // down.
        appParams.put("uuid", appUuid);


        eventParams.put("app", appParams);

        // This event goes through the support helper, so it lands in "support" and "events", not
        // in "remote-app-behavior".
        logEventToMobileAppSupportCollection("app_deleted", eventParams);
    }

    public static void logInstallAppFailedHitRemoteSpaceLimitEvent() {
        Map<String, Object> eventParams = new HashMap<String, Object>();
        logEventToRemoteAppBehaviorCollection("app_install_failed_hit_remote_space_limit", eventParams);
    }

    public static void logDetectedAppEvent(AppBankUuidInfo appBankUuidInfo) {
        Map<String, Object> eventParams = new HashMap<String, Object>();
        // The app map comes from the watch's app bank entry. A missing uuid there becomes
        // "UNKNOWN".
        eventParams.put("app", appFromAppbankUuidInfo(appBankUuidInfo));
        logEventToRemoteAppBehaviorCollection("app_install_detected", eventParams);
    }

    public static void logJSAppStartedEvent(final String appUuid) {
        Map<String, Object> eventParams = new HashMap<String, Object>();

        Map<String, Object> appParams = new HashMap<String, Object>();
        // The uuid string is used as given; callers decide its case and format.
        appParams.put("uuid", appUuid);

        eventParams.put("app", appParams);

        // Started and stopped events share the nested {"app": {"uuid"}} shape, so they can be
        // matched by uuid.
        logEventToRemoteAppBehaviorCollection("js_app_started", eventParams);
    }

    public static void logJSAppStoppedEvent(final String appUuid) {
        Map<String, Object> eventParams = new HashMap<String, Object>();

        Map<String, Object> appParams = new HashMap<String, Object>();
        appParams.put("uuid", appUuid);

        eventParams.put("app", appParams);

        logEventToRemoteAppBehaviorCollection("js_app_stopped", eventParams);
    }

    /* end remote-app-behavior table */


    public static void logOnboardingSkipCommandFromURLEvent() {
        Map<String, Object> eventParams = new HashMap<String, Object>();
        // This is the only onboarding event sent to the "mobile-app-onboarding" collection; the
        // others below use the behaviour collection.
        logEventToMobileAppOnboardingCollection("url_received_skip_onboarding", eventParams);
    }

    public static void logOnboardingMigrationLoadNowEvent() {
        Map<String, Object> eventParams = new HashMap<String, Object>();
        // Load-now and load-later are logged as distinct event types with no extra data.
        logEventToMobileAppBehaviorCollection("onboarding_migration_load_now_pressed", eventParams);
    }

    public static void logOnboardingMigrationLoadLaterEvent() {
        Map<String, Object> eventParams = new HashMap<String, Object>();
        logEventToMobileAppBehaviorCollection("onboarding_migration_load_later_pressed", eventParams);
    }

    public static void logOnboardingLoginSucceededEvent(final String token) {
        Map<String, Object> eventParams = new HashMap<String, Object>();
        logEventToMobileAppBehaviorCollection("onboarding_login_succeeded", eventParams);
    }

    public static void logOnboardingLoginFailedEvent() {
        Map<String, Object> eventParams = new HashMap<String, Object>();
        // Login failure carries no details, only the event type.
        logEventToMobileAppBehaviorCollection("onboarding_login_failed", eventParams);
    }

    public static void logOnboardingGrabSomeAppsNextPressedEvent() {
        Map<String, Object> eventParams = new HashMap<String, Object>();
        // Logged to the behaviour collection with an empty data map.
        logEventToMobileAppBehaviorCollection("onboarding_grab_some_apps_next_pressed", eventParams);
    }


    public static void logRemoteDeviceDiscoveredEvent(final String btAddr) {
        Map<String, Object> eventParams = new HashMap<String, Object>();
        // Removes every character that is not an ASCII letter or digit, so "AA:BB:CC:11:22:33"
        // becomes "AABBCC112233". A null btAddr throws NullPointerException.
        final String cleanBTAddr = btAddr.replaceAll("[^a-zA-Z0-9]", "");
        eventParams.put("bt_address", cleanBTAddr);
        logEventToRemoteDeviceInterfaceCollection("remote_device_discovered", eventParams);
    }

    public static void logRemoteDeviceDisconnectedEvent() {
        Map<String, Object> eventParams = new HashMap<String, Object>();
        // Carries no details about the device or the cause of the disconnect.
        logEventToRemoteDeviceInterfaceCollection("remote_device_disconnected", eventParams);
    }

    public static void logRemoteDeviceTimeSyncEvent() {
        Map<String, Object> eventParams = new HashMap<String, Object>();
        logEventToRemoteDeviceInterfaceCollection("remote_device_timesync", eventParams);
    }

    public static void logPRFDetectedEvent(VersionsResponse versionsResponse) {
        // The builder's map is used directly as the event data, so the payload is {"event":
        // "prf_detected", "data": {"firmware": {...}}}.
        logEventToRemoteDeviceInterfaceCollection("prf_detected", firmwareFromVersionsResponse(versionsResponse));
    }

    public static void logPRFDetectedInOnboardingEvent(VersionsResponse versionsResponse) {
        // Same firmware payload as above, only under a different event type.
        logEventToRemoteDeviceInterfaceCollection("prf_detected_in_onboarding", firmwareFromVersionsResponse(versionsResponse));
    }

    public static void logFWUpdateAvailableEvent(FirmwareUpdateManifest manifest) {
        // Reads the manifest's normal firmware entry. A manifest without one throws
        // NullPointerException in the builder.
        logEventToMobileAppBehaviorCollection("fw_update_available", firmwareFromFirmwareUpdateManifest(manifest));
    }

    public static void logNoFWUpdateAvailableEvent(FirmwareUpdateManifest manifest) {
        // Uses the same firmware map as the update-available event, so the two can be compared
        // directly.
        logEventToMobileAppBehaviorCollection("no_fw_update_found", firmwareFromFirmwareUpdateManifest(manifest));
    }

    public static void logFWUpdateCompleteEvent() {
        Map<String, Object> eventParams = new HashMap<String, Object>();
        // Completion, failure and setup failure below carry no firmware details, only their event
        // types.
        logEventToMobileAppBehaviorCollection("fw_update_complete", eventParams);
    }

    public static void logFWUpdateFailedEvent() {
        Map<String, Object> eventParams = new HashMap<String, Object>();
        logEventToMobileAppBehaviorCollection("fw_update_failed", eventParams);
    }

    public static void logFWUpdateFailedDuringSetupEvent() {
        Map<String, Object> eventParams = new HashMap<String, Object>();
        logEventToMobileAppBehaviorCollection("setup_firmware_update_failed", eventParams);
    }

    public static void logFWInstalledEvent(VersionsResponse.FirmwareVersionInfo.FirmwareVersion version) {
        // Unlike the other firmware events, this one includes the separate major, minor, point and
        // tag fields.
        logEventToRemoteDeviceInterfaceCollection("fw_installed", firmwareFromFirmwareVersion(version));
    }

    public static void logDataloggingNackEvent(Exception e) {
        Map<String, Object> eventParams = new HashMap<String, Object>();

        // printStackTrace writes the full trace, including any "Caused by" chains, into the
        // StringWriter, and toString turns that into one string. e must not be null.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        String exceptionAsString = sw.toString();

        eventParams.put("stack_trace", exceptionAsString);

        // Only the trace is sent; the exception type and message are not stored as separate fields
        // here.
        logEventToRemoteDeviceInterfaceCollection("data_logging_nack", eventParams);
    }


    /* my-pebble table */

    public static void logMyPebbleDetailsDeleteAppConfirmedEvent(BaseItem baseitem) {
        Map<String, Object> eventParams = new HashMap<String, Object>();
        Map<String, Object> detailsParams = new HashMap<String, Object>();

        // Uses the store item builder, which upper-cases the uuid and needs it to be non-null.
        eventParams.put("app", appFromBaseItem(baseitem));
        logEventToMobileAppMyPebbleCollection("my_pebble_details_delete_app_confirmed", eventParams);
    }

    public static void logMyPebbleDetailsDeleteAppCancelledEvent() {
        Map<String, Object> eventParams = new HashMap<String, Object>();
        // A cancelled delete carries no app details, only the event type.
        logEventToMobileAppMyPebbleCollection("my_pebble_details_delete_app_cancelled", eventParams);
    }

    public static void logMyPebbleConfigSettingsTappedEvent(AppBankUuidInfo item) {
        Map<String, Object> eventParams = new HashMap<String, Object>();
        Map<String, Object> detailsParams = new HashMap<String, Object>();

        // Uses the app bank builder, so the payload has no id, type or version fields, only name,
        // company, SDK version and uuid.
        eventParams.put("app", appFromAppbankUuidInfo(item));
        logEventToMobileAppMyPebbleCollection("my_pebble_config_settings_tapped", eventParams);
    }

    public static void logMyPebblePopupConfigSettingsTappedEvent(AppBankUuidInfo item) {
        Map<String, Object> eventParams = new HashMap<String, Object>();
        Map<String, Object> detailsParams = new HashMap<String, Object>();

        eventParams.put("app", appFromAppbankUuidInfo(item));
        // Same app map as the tapped event above, under the details-popup event type.
        logEventToMobileAppMyPebbleCollection("my_pebble_details_config_settings_tapped", eventParams);
    }

    public static void logMyPebblePopupUnloadTappedEvent(AppBankUuidInfo item) {
        Map<String, Object> eventParams = new HashMap<String, Object>();
        Map<String, Object> detailsParams = new HashMap<String, Object>();


        eventParams.put("app", appFromAppbankUuidInfo(item));
        // Same app bank map, under the unload event type.
        logEventToMobileAppMyPebbleCollection("my_pebble_details_unload_app_tapped", eventParams);
    }

    public static void logMyPebblePopupLoadTappedEvent(BaseItem item) {
        Map<String, Object> eventParams = new HashMap<String, Object>();
        Map<String, Object> detailsParams = new HashMap<String, Object>();
        // Load is logged from a store item, while unload is logged from an app bank entry, so
        // their app maps have different keys.
        eventParams.put("app", appFromBaseItem(item));
        logEventToMobileAppMyPebbleCollection("my_pebble_details_load_app_tapped", eventParams);
    }

    public static void logMyPebbleAppLoadFailed(String uuid, int errorCode) {
        Map<String, Object> eventParams = new HashMap<String, Object>();
        // uuid and error_code sit directly in data rather than under "app". error_code is
        // autoboxed to Integer.
        eventParams.put("uuid", uuid);
        eventParams.put("error_code", errorCode);
        logEventToMobileAppMyPebbleCollection("my_pebble_app_load_failed", eventParams);
    }

    public static void logMyPebbleAppUnloadFailed(String uuid, int errorCode) {
        Map<String, Object> eventParams = new HashMap<String, Object>();
        // Same flat layout as the load failure above.
        eventParams.put("uuid", uuid);
        eventParams.put("error_code", errorCode);
        logEventToMobileAppMyPebbleCollection("my_pebble_app_unload_failed", eventParams);
    }

    /* end my-pebble table */


    /* mobile-app-store table */

    public static void logRequestFailedAppStoreEvent(String userID, String accessToken) {
        Map<String, Object> eventParams = new HashMap<String, Object>();
        // Only the user id is recorded, under "user".
        eventParams.put("user", userID);
        logEventToMobileAppStoreCollection("app_store_request_failed", eventParams);
    }

    /* end mobile-app-store table */



    /* remote-app-behavior table */

    public static void logDeepLinkToAppPageOnAppStoreEvent(String app_id) {
        Map<String, Object> eventParams = new HashMap<String, Object>();

        final Map<String, Object> appParams = new HashMap<String, Object>();
        // The store id is keyed "id", not "uuid", because a deep link identifies the store page
        // rather than the installed app.
        appParams.put("id", app_id);
        eventParams.put("app", appParams);

        // Logged under "remote-app-behavior" even though the trigger is a received URL.
        logEventToRemoteAppBehaviorCollection("url_received_app_store_page", eventParams);
    }

    /* end remote-app-behavior table */


    public static void logSearchTappedEvent() {
        Map<String, Object> eventParams = new HashMap<String, Object>();
        // Logged through the my-pebble helper, so the event lands in "my-pebble" and "events".
        logEventToMobileAppMyPebbleCollection("search_tapped", eventParams);
    }

    public static void logDisconnectedDrawerItemTappedEvent() {
        Map<String, Object> eventParams = new HashMap<String, Object>();
        // The drawer item and the footer are logged as separate event types for the same
        // disconnected state.
        logEventToMobileAppMyPebbleCollection("disconnected_drawer_item_tapped", eventParams);
    }

    public static void logDisconnectedFooterTappedEvent() {
        Map<String, Object> eventParams = new HashMap<String, Object>();
        logEventToMobileAppMyPebbleCollection("disconnected_footer_tapped", eventParams);
    }

    public static void logAccessabilityDrawerBannerPostedEvent() {
        Map<String, Object> eventParams = new HashMap<String, Object>();
        // The event string is spelled "accessability", as in the method name; queries must match
        // it exactly.
        logEventToMobileAppMyPebbleCollection("accessability_drawer_banner_posted", eventParams);
    }

    public static void logSettingsDrawerItemTappedEvent() {
        Map<String, Object> eventParams = new HashMap<String, Object>();
        logEventToMobileAppMyPebbleCollection("settings_drawer_item_tapped", eventParams);
    }

    public static void logLoggingEnabledEvent() {
        Map<String, Object> eventParams = new HashMap<String, Object>();
        // Enabling and disabling logging are two separate event types with empty data.
        logEventToMobileAppMyPebbleCollection("logging_enabled", eventParams);
    }

    public static void logLoggingDisabledEvent() {
        Map<String, Object> eventParams = new HashMap<String, Object>();
        logEventToMobileAppMyPebbleCollection("logging_disabled", eventParams);
    }

    public static void logSupportDrawerItemTappedEvent() {
        Map<String, Object> eventParams = new HashMap<String, Object>();
        // All support-menu taps below go through the support helper, so they land in "support" and
        // "events".
        logEventToMobileAppSupportCollection("support_drawer_item_tapped", eventParams);
    }

    public static void logSupportGettingsStartedTappedEvent() {
        Map<String, Object> eventParams = new HashMap<String, Object>();
        logEventToMobileAppSupportCollection("support_getting_started_tapped", eventParams);
    }

    public static void logSupportFAQTappedEvent() {
        Map<String, Object> eventParams = new HashMap<String, Object>();
        // Each support tap carries an empty data map; the event type alone identifies the menu
        // item.
        logEventToMobileAppSupportCollection("support_faq_tapped", eventParams);
    }

    public static void logSupportCommunityTappedEvent() {
        Map<String, Object> eventParams = new HashMap<String, Object>();
        logEventToMobileAppSupportCollection("support_community_tapped", eventParams);
    }

    public static void logSupportSuggestSomethingTappedEvent() {
        Map<String, Object> eventParams = new HashMap<String, Object>();
        logEventToMobileAppSupportCollection("support_suggest_something_tapped", eventParams);
    }

    public static void logSupportTestNotificationsTappedEvent() {
        Map<String, Object> eventParams = new HashMap<String, Object>();
        logEventToMobileAppSupportCollection("support_test_notifications_tapped", eventParams);
    }

    public static void logSupportContactSupportTappedEvent() {
        Map<String, Object> eventParams = new HashMap<String, Object>();
        // Same empty-data shape as the other support taps.
        logEventToMobileAppSupportCollection("support_contact_support_tapped", eventParams);
    }

    public static void logSupportEmailFromDeepLinkURLEvent() {
        Map<String, Object> eventParams = new HashMap<String, Object>();
        // Unlike the support taps above, the deep-link support email events go to the behaviour
        // collection.
        logEventToMobileAppBehaviorCollection("url_received_support_email", eventParams);
    }

    public static void logSupportEmailNoLogsFromDeepLinkURLEvent() {
        Map<String, Object> eventParams = new HashMap<String, Object>();
        // Separate event type for the variant of the link that asks for an email without logs.
        logEventToMobileAppBehaviorCollection("url_received_support_email_no_logs", eventParams);

    }


    /* events table */

    public static void logUnexpectedErrorEvent(final Map<String, Object> eventData) {
        // The same string serves as the collection name for the first send and as the event type
        // for the "events" send. The first wrapper carries the underscore form "unexpected_error"
        // as its event type.
        final String eventType = "unexpected-error";
        PebbleAnalytics.logEvent(eventType, makeEventParams("unexpected_error", eventData));
        // The caller's map is sent as data on both sends without being changed.
        logEventToEventsCollection(eventType, eventData);
    }

    /* end events table */


    public static void logAddToLockerAndInstallRequestedEvent(BaseItem baseItem) {
        Map<String,Object> eventParams = new HashMap<>();
        // The four locker events below route through the support helper and use the store item
        // builder, so baseItem and its uuid must not be null.
        eventParams.put("app", appFromBaseItem(baseItem));
        logEventToMobileAppSupportCollection("add_to_locker_and_install_from_webview_requested", eventParams);
    }

    public static void logAddToLockerAndInstallFailedEvent(BaseItem baseItem) {
        Map<String,Object> eventParams = new HashMap<>();
        eventParams.put("app", appFromBaseItem(baseItem));
        logEventToMobileAppSupportCollection("add_to_locker_and_install_from_webview_failed", eventParams);
    }

    public static void logAddToLockerRequestedEvent(BaseItem baseItem) {
        Map<String,Object> eventParams = new HashMap<>();
        eventParams.put("app", appFromBaseItem(baseItem));
        // Same payload shape as the add-and-install events, without the install step.
        logEventToMobileAppSupportCollection("add_to_locker_from_webview_requested", eventParams);
    }

    public static void logRemoveFromLockerRequestedEvent(BaseItem baseItem) {
        Map<String,Object> eventParams = new HashMap<>();
        eventParams.put("app", appFromBaseItem(baseItem));
        // Removal uses the same app map, so adds and removals can be matched by id or uuid.
        logEventToMobileAppSupportCollection("remove_from_locker_from_webview_requested", eventParams);
    }


/* Unicode Stats */

    public static void logUnicodeStatsForNotification(UnicodeStats stats) {
        // Fixed source label for notification text statistics.
        logUnicodeStats("notification", stats);
    }

    public static void logUnicodeStats(String eventType, UnicodeStats stats) {
        Map<String, Object> eventParams = new HashMap<String, Object>();
        // The caller's label goes inside data under "event". The outer event type is always
        // "unicode_stats".
        eventParams.put("event", eventType);
        eventParams.put("chars", stats.getStringMap());

        // Sent only to "character-counting", with no copy to "events", unlike the helper-routed
        // events.
        PebbleAnalytics.logEvent("character-counting", makeEventParams("unicode_stats", eventParams));
    }



    /* Stub Data Fragments (Repeatedly Nested Objects) */

    private static Map<String, Object> makeEventParams(final String eventType, final Map<String, Object> eventData) {
        // Example: ("button_tapped", {button_id: "b", screen: "s"}) becomes {event:
        // "button_tapped", data: {button_id: "b", screen: "s"}}. The data map is stored by
        // reference, not copied.
        final Map<String, Object> eventParams = new HashMap<String, Object>();
        eventParams.put("event", eventType);
        eventParams.put("data", eventData);
        return eventParams;
    }

    private static Map<String, Object> firmwareFromFirmwareUpdateManifest(FirmwareUpdateManifest manifest) {
        // Only the manifest's normal entry is read. A null manifest or a null normal entry throws
        // NullPointerException.
        final FirmwareUpdateManifest.FirmwareManifest normal = manifest.normal;

        final Map<String, Object> eventParams = new HashMap<String, Object>();
        final Map<String, Object> fwParams = new HashMap<String, Object>();

        // friendlyVersion is stored as it is in the manifest.
        fwParams.put("fw_version", normal.friendlyVersion);
        // FIXME - what should this string be?
        fwParams.put("fw_version_shortname", "FIXME Firmware Name");
        // The timestamp is stored as is, with no conversion.
        fwParams.put("fw_version_timestamp", normal.timestamp);
        // Wrapping under "firmware" gives the payload the same shape as the other two firmware
        // builders.
        eventParams.put("firmware", fwParams);
        return eventParams;
    }

    private static Map<String, Object> firmwareFromVersionsResponse(VersionsResponse versionsResponse) {
        // Only the normal firmware info from the response is used.
        VersionsResponse.FirmwareVersionInfo firmwareVersionInfo = versionsResponse.getNormalFirmwareVersionInfo();

        final Map<String, Object> eventParams = new HashMap<String, Object>();
        final Map<String, Object> fwParams = new HashMap<String, Object>();

        // The version object's toString is stored. A null version or info throws
        // NullPointerException.
        fwParams.put("fw_version", firmwareVersionInfo.getFirmwareVersion().toString());
        // The timestamp comes from the same normal firmware info as the version.
        fwParams.put("fw_version_timestamp", firmwareVersionInfo.getTimestamp());
        eventParams.put("firmware", fwParams);
        return eventParams;
    }

    private static Map<String, Object> firmwareFromFirmwareVersion(VersionsResponse.FirmwareVersionInfo.FirmwareVersion fwVersion) {
        final Map<String, Object> eventParams = new HashMap<String, Object>();
        final Map<String, Object> fwParams = new HashMap<String, Object>();

        // The full version text is kept next to the split fields below.
        fwParams.put("fw_version", fwVersion.toString());
        // Version numbers are stored as strings. For example, a major version of 3 becomes "3",
        // not the number 3.
        fwParams.put("fw_version_major", Integer.toString(fwVersion.getMajorVersion()));
        fwParams.put("fw_version_minor", Integer.toString(fwVersion.getMinorVersion()));
        fwParams.put("fw_version_point", Integer.toString(fwVersion.getPointVersion()));
        // The tag is stored as returned and may be null.
        fwParams.put("fw_version_tag", fwVersion.getVersionTag());
        eventParams.put("firmware", fwParams);

        return eventParams;
    }

    private static Map<String, Object> appFromBaseItem(BaseItem baseItem) {
        Map<String, Object> appParams = new HashMap<String, Object>();
        // The author becomes "company_name", keeping the key shared with the other two app
        // builders.
        appParams.put("company_name", baseItem.author);
        // has_companion is computed by the item's method rather than read from a field.
        appParams.put("has_companion", baseItem.hasCompanionApp());
        appParams.put("id", baseItem.id);
        appParams.put("name", baseItem.title);
        appParams.put("sdk_version_major", baseItem.versionMajor);
        appParams.put("sdk_version_minor", baseItem.versionMinor);
        appParams.put("type", baseItem.type);
        // The uuid is upper-cased so it compares equal to app bank and bundle uuids. A null uuid
        // throws NullPointerException, because this builder has no "UNKNOWN" fallback.
        appParams.put("uuid", baseItem.uuid.toUpperCase());
        appParams.put("version", baseItem.version);
        return appParams;
    }

    private static Map<String, Object> appFromAppbankUuidInfo(AppBankUuidInfo appBankUuidInfo) {
        Map<String, Object> appParams = new HashMap<String, Object>();
        // A null uuid becomes "UNKNOWN". Otherwise the UUID's string form is upper-cased, for
        // example "0a1b..." becomes "0A1B...".
        final String appUuidStr = appBankUuidInfo.uuid != null ? appBankUuidInfo.uuid.toString().toUpperCase() : "UNKNOWN";

        appParams.put("company_name", appBankUuidInfo.companyName);
        appParams.put("name", appBankUuidInfo.appName);
        // The SDK version parts are stored in whatever type the fields hold; they are not
        // converted to strings.
        appParams.put("sdk_version_major", appBankUuidInfo.versionMajor);
        appParams.put("sdk_version_minor", appBankUuidInfo.versionMinor);
        appParams.put("uuid", appUuidStr);
        return appParams;
    }


    private static Map<String, Object> appFromBundleFile(PebbleBundleFile bundleFile) {
        // bundleFile must not be null. Only its app info is read.
        final AppInfoJson appInfoJson = bundleFile.getAppInfoJson();

        // When there is no app info, an empty map is returned, so the caller still stores an "app"
        // key.
        if (appInfoJson == null) {
            return new HashMap<String, Object>();
        }

        // Same "UNKNOWN" fallback and upper-casing as the app bank builder, so uuids from the two
        // sources line up.
        final String appUUIDString = appInfoJson.getUuidString() != null ? appInfoJson.getUuidString().toUpperCase() : "UNKNOWN";

        final Map<String, Object> appParams = new HashMap<String, Object>();
        appParams.put("company_name", appInfoJson.CompanyName);
        // The name comes from getAppNameId, not from a display title.
        appParams.put("name", appInfoJson.getAppNameId());
        appParams.put("version", appInfoJson.getUiVersionString());
        appParams.put("uuid", appUUIDString);
        return appParams;
    }

}
