/*
 * Models a boot configuration of URL strings and service settings, and keeps one parsed copy in
 * the static field msBootConfig. persist stores a JSON string in PebblePreferences under
 * BOOT_CONFIG_PREF_KEY, forces a reparse into that cache and passes any Keen IO section on to
 * PebbleAnalytics. Each static getter first calls ensureBootConfigData, which parses the stored
 * JSON only while the cache is empty, and then reads one field of the webviews, links, keen_io or
 * support_request section. Most URL getters return "" when nothing can be loaded or the section is
 * absent, and return null when the section exists but lacks the key. Gson's SerializedName maps
 * the slash-separated JSON keys onto Java field names.
 */
package com.elmetor.android.redesign.model;

import android.content.Context;
import android.text.TextUtils;

import com.elmetor.android.analytics.PebbleAnalytics;
import com.elmetor.android.util.JsonUtils;
import com.elmetor.android.util.PebblePreferences;
import com.elmetor.android.util.Utils;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public class BootConfig {

    /**
     * Process-wide cache of the parsed config, shared by every static getter. It stays null until
     * a load succeeds and is replaced on each forced reload from persist. It is read and written
     * without any locking.
     */
    private static BootConfig msBootConfig = null;
    /**
     * Single preferences key that holds the raw JSON. persist writes it and ensureBootConfigData
     * reads it.
     */
    private static final String BOOT_CONFIG_PREF_KEY = "pref_key_boot_config";

    /**
     * Root of the parsed document; every section sits under this one config object, so a null
     * config makes every has...ConfigData check return false.
     */
    public Config config;

    public static class Config {
        public String id;
        public String href;
        public Links links;
        public Authentication authentication;
        public WebViews webviews;
        public SupportRequest support_request;
        public KeenIo keen_io;

        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("{ ").append("id:").append(id).append(", ");
            builder.append("href:").append(href).append(", ");
            builder.append("links:").append(links).append(", ");
            builder.append("authentication:").append(authentication).append(", ");
            builder.append("webviews:").append(webviews).append(", ");
            builder.append("support_request:").append(support_request).append(", ");
            builder.append("keen_io").append(keen_io).append(" }");
            return builder.toString();
        }
    }

    public static class Authentication {
        public String method;
        public String client_id;

        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("{ ").append("method:").append(method).append(", ");
            builder.append("client_id").append(client_id).append(" }");
            return builder.toString();
        }
    }

    public static class Links {
        public String resources;
        /**
         * JSON keys such as apps/categories contain a slash, which is not legal in a Java
         * identifier, so SerializedName binds each such key to an underscore field.
         */
        @SerializedName("apps/categories") public String apps_categories;
        @SerializedName("apps/app_index") public String apps_app_index;
        @SerializedName("apps/face_index") public String apps_face_index;
        @SerializedName("apps/uuid_upgrades") public String apps_uuid_upgrades;
        @SerializedName("apps/failed_upgrades") public String apps_failed_upgrades;
        @SerializedName("remote_device_analytics") public String remote_device_analytics;
        @SerializedName("users/me") public String users_me;
        @SerializedName("users/app_locker") public String users_app_locker;

        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("{ ").append("resources:").append(resources).append(", ");
            builder.append("apps_categories:").append(apps_categories).append(", ");
            builder.append("apps_app_index:").append(apps_app_index).append(", ");
            builder.append("apps_face_index:").append(apps_face_index).append(", ");
            builder.append("apps_uuid_upgrades").append(apps_uuid_upgrades).append(", ");
            builder.append("apps_failed_upgrades").append(apps_failed_upgrades).append(", ");
            builder.append("remote_device_analytics:").append(remote_device_analytics).append(", ");
            builder.append("users_me").append(users_me).append(", ");
            builder.append("users_app_locker").append(users_app_locker).append(" }");
            return builder.toString();
        }
    }

    public static class WebViews {
        public String authentication; // used to check for redirect uri
        /**
         * Same mapping as in Links: for example, the JSON key authentication/sign_in fills
         * authentication_sign_in.
         */
        @SerializedName("authentication/sign_in") public String authentication_sign_in;
        @SerializedName("authentication/sign_up") public String authentication_sign_up;
        @SerializedName("authentication/terms_and_conditions") public String authentication_terms_and_conditions;

        @SerializedName("onboarding/get_some_apps") public String onboarding_get_some_apps;
        @SerializedName("onboarding/migrate") public String onboarding_migrate;
        @SerializedName("onboarding/get_more_info") public String onboarding_get_more_info;

        @SerializedName("appstore/watchapps") public String appstore_watchapps;
        @SerializedName("appstore/watchfaces") public String appstore_watchfaces;
        @SerializedName("appstore/developer_apps") public String appstore_developer_apps;
        @SerializedName("appstore/application") public String appstore_application;
        @SerializedName("appstore/search") public String appstore_search;
        @SerializedName("appstore/search/query") public String appstore_search_query;
        @SerializedName("appstore/something_went_wrong") public String appstore_something_went_wrong;
        @SerializedName("appstore/error") public String appstore_error;

        @SerializedName("support/bt_findcode_help") public String support_bt_findcode_help;
        @SerializedName("support/bt_pairing_help") public String support_bt_pairing_help;
        @SerializedName("support/fw_update_failed_help") public String support_fw_update_failed_help;
        @SerializedName("support/getting_started") public String support_getting_started;
        @SerializedName("support/faq") public String support_faq;
        @SerializedName("support/community") public String support_community;
        @SerializedName("support/suggest_something") public String support_suggest_something;

        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("{ ").append("authentication:").append(authentication).append(", ");
            builder.append("authentication_sign_in:").append(authentication_sign_in).append(", ");
            builder.append("authentication_sign_up:").append(authentication_sign_up).append(", ");
            builder.append("authentication_terms_and_conditions:").append(authentication_terms_and_conditions).append(", ");
            builder.append("onboarding_get_some_apps:").append(onboarding_get_some_apps).append(", ");
            builder.append("onboarding_migrate:").append(onboarding_migrate).append(", ");
            builder.append("onboarding_get_more_info:").append(onboarding_get_more_info).append(", ");
            builder.append("appstore_watchapps:").append(appstore_watchapps).append(", ");
            builder.append("appstore_watchfaces:").append(appstore_watchfaces).append(", ");
            builder.append("appstore_developer_apps:").append(appstore_developer_apps).append(", ");
            builder.append("appstore_application:").append(appstore_application).append(", ");
            builder.append("appstore_search:").append(appstore_search).append(", ");
            builder.append("appstore_search_query:").append(appstore_search_query).append(", ");
            builder.append("appstore_something_went_wrong:").append(appstore_something_went_wrong).append(", ");
            builder.append("appstore_error:").append(appstore_error).append(", ");
            builder.append("support_bt_findcode_help:").append(support_bt_findcode_help).append(", ");
            builder.append("support_bt_pairing_help:").append(support_bt_pairing_help).append(", ");
            builder.append("support_fw_update_failed_help:").append(support_fw_update_failed_help).append(", ");
            builder.append("support_getting_started:").append(support_getting_started).append(", ");
            builder.append("support_faq:").append(support_faq).append(", ");
            builder.append("support_community:").append(support_community).append(", ");
            builder.append("support_suggest_something").append(support_suggest_something).append(" }");
            return builder.toString();
        }
    }

    public static class KeenIo {
        public String project_id;
        public String write_key;

        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("{ ").append("project_id:").append(project_id).append(", ");
            builder.append("write_key").append(write_key).append(" }");
            return builder.toString();
        }
    }

    public static class SupportRequest {
        public String email;
        public String subject;

        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("{ ").append("email:").append(email).append(", ");
            builder.append("subject:").append(subject).append(" }");
            return builder.toString();
        }
    }

    // ------------------------------------------------------------------
    // helper methods for consumers of this information
    // ------------------------------------------------------------------
    public static String getLoginUrl(Context context) {
        // Three outcomes: "" if no config is cached or loadable, or if the webviews section is
        // missing; null if webviews exists without this key; otherwise the stored string. The
        // other webviews getters below follow the same pattern.
        if (ensureBootConfigData(context)) {
            if (hasWebviewsConfigData()) {
                return getWebviewsConfigData().authentication;
            }
        }
        return "";
    }

    public static String getSigninUrl(Context context) {
        if (ensureBootConfigData(context)) {
            if (hasWebviewsConfigData()) {
                return getWebviewsConfigData().authentication_sign_in;
            }
        }
        return "";
    }

    public static String getSignupUrl(Context context) {
        if (ensureBootConfigData(context)) {
            if (hasWebviewsConfigData()) {
                return getWebviewsConfigData().authentication_sign_up;
            }
        }
        return "";
    }

    public static String getTermsAndConditionsUrl(Context context) {
        if (ensureBootConfigData(context)) {
            if (hasWebviewsConfigData()) {
                return getWebviewsConfigData().authentication_terms_and_conditions;
            }
        }
        return "";
    }

    /**
     * Returns "" unless the authentication URL is non-empty and contains the text redirect_uri
     * somewhere. The match is a plain substring test, so it also matches inside a path or another
     * parameter.
     */
    public static String getRedirectUri(Context context) {
        if (ensureBootConfigData(context)) {
            if (hasWebviewsConfigData()) {
                String authUrl = getWebviewsConfigData().authentication;
                if (!TextUtils.isEmpty(authUrl)) {
                    if (authUrl.contains("redirect_uri")) {
                        return parseUrlForRedirectUri(authUrl);
                    }
                }
            }
        }
        return "";
    }

    private static String parseUrlForRedirectUri(String authUrl) {
        int indexOfQ = authUrl.indexOf("?");
        Map queryMap = Utils.getMapFromUrlQuery(authUrl.substring(indexOfQ), -1);
        return (String) queryMap.get("redirect_uri");
    }


    /**
     * Links-section getters such as this one mirror the webviews getters but check
     * hasLinksConfigData instead.
     */
    public static String getLockerUrl(Context context) {
        if (ensureBootConfigData(context)) {
            if (hasLinksConfigData()) {
                return getLinksConfigData().users_app_locker;
            }
        }
        return "";
    }

    public static String getAppUpgradesUrl(Context context) {
        if (ensureBootConfigData(context)) {
            if (hasLinksConfigData()) {
                return getLinksConfigData().apps_uuid_upgrades;
            }
        }
        return "";
    }

    public static String getUserInfoUrl(Context context) {
        if (ensureBootConfigData(context)) {
            if (hasLinksConfigData()) {
                return getLinksConfigData().users_me;
            }
        }
        return "";
    }


    public static String getOnboardingGetSomeAppsUrl(Context context) {
        if (ensureBootConfigData(context)) {
            if (hasWebviewsConfigData()) {
                return getWebviewsConfigData().onboarding_get_some_apps;
            }
        }
        return "";
    }

    public static String getOnboardingMigrateUrl(Context context) {
        if (ensureBootConfigData(context)) {
            if (hasWebviewsConfigData()) {
                return getWebviewsConfigData().onboarding_migrate;
            }
        }
        return "";
    }

    public static String getOnboardingGetMoreInfoUrl(Context context) {
        if (ensureBootConfigData(context)) {
            if (hasWebviewsConfigData()) {
                return getWebviewsConfigData().onboarding_get_more_info;
            }
        }
        return "";
    }

    public static String getAppStoreWatchAppsUrl(Context context) {
        if (ensureBootConfigData(context)) {
            if (hasWebviewsConfigData()) {
                return getWebviewsConfigData().appstore_watchapps;
            }
        }
        return "";
    }

    public static String getAppStoreWatchFacesUrl(Context context) {
        if (ensureBootConfigData(context)) {
            if (hasWebviewsConfigData()) {
                return getWebviewsConfigData().appstore_watchfaces;
            }
        }
        return "";
    }

    public static String getAppStoreSearchUrl(Context context) {
        if (ensureBootConfigData(context)) {
            if (hasWebviewsConfigData()) {
                return getWebviewsConfigData().appstore_search;
            }
        }
        return "";
    }

    public static String getAppStoreApplicationUrl(Context context) {
        if (ensureBootConfigData(context)) {
            if (hasWebviewsConfigData()) {
                return getWebviewsConfigData().appstore_application;
            }
        }
        return "";
    }

    public static String getAppStoreDeveloperAppsUrl(Context context) {
        if (ensureBootConfigData(context)) {
            if (hasWebviewsConfigData()) {
                return getWebviewsConfigData().appstore_developer_apps;
            }
        }
        return "";
    }

    public static String getSupportFAQUrl(Context context) {
        if (ensureBootConfigData(context)) {
            if (hasWebviewsConfigData()) {
                return getWebviewsConfigData().support_faq;
            }
        }
        return "";
    }

    public static String getSupportSuggestSomethingUrl(Context context) {
        if (ensureBootConfigData(context)) {
            if (hasWebviewsConfigData()) {
                return getWebviewsConfigData().support_suggest_something;
            }
        }
        return "";
    }

    public static String getSupportCommunityUrl(Context context) {
        if (ensureBootConfigData(context)) {
            if (hasWebviewsConfigData()) {
                return getWebviewsConfigData().support_community;
            }
        }
        return "";
    }

    public static String getSupportGettingStartedUrl(Context context) {
        if (ensureBootConfigData(context)) {
            if (hasWebviewsConfigData()) {
                return getWebviewsConfigData().support_getting_started;
            }
        }
        return "";
    }

    public static String getSupportPairingHelp(Context context) {
        if (ensureBootConfigData(context)) {
            if (hasWebviewsConfigData()) {
                return getWebviewsConfigData().support_bt_pairing_help;
            }
        }
        return "";
    }

    /**
     * Returns the remote device analytics link from the links section, or "" when no config or
     * links section is available.
     */
    public static String getRemoteDeviceAnalytics(Context context) {
        if (ensureBootConfigData(context)) {
            if (hasLinksConfigData()) {
                return getLinksConfigData().remote_device_analytics;
            }
        }
        return "";
    }

    /**
     * Normal read path: no forced reload and no fallback, so once the cache is filled, preferences
     * are not reread until persist forces a reload.
     */
    private static boolean ensureBootConfigData(Context context) {
        return ensureBootConfigData(context, false, false);
    }

    /**
     * Loads the cache from preferences when it is empty, or when force clears it first.
     * keepMsBootConfigIfNoCtxBootConfig makes the previous instance the fallback if the reload
     * produces nothing. Returns true exactly when a config ends up cached. For example,
     * persist(true, true) with unparseable stored JSON keeps the old instance and returns true;
     * the default (false, false) with an empty cache and nothing stored returns false.
     */
    private static boolean ensureBootConfigData(Context context, boolean force,
            boolean keepMsBootConfigIfNoCtxBootConfig) {
        // The old instance must be captured before force nulls the field, or the fallback would
        // always be null.
        BootConfig msBootConfigTemp = keepMsBootConfigIfNoCtxBootConfig ? msBootConfig : null;

        if (force) {
            msBootConfig = null;
        }

        if (msBootConfig == null) {
            // With a null context nothing can be read, so an empty cache stays empty and the
            // method returns false, unless a captured fallback exists.
            if (context != null) {
                PebblePreferences pref = new PebblePreferences(context);
                String bootConfigData = pref.getStringData(BOOT_CONFIG_PREF_KEY, null);
                msBootConfig = JsonUtils.objectFromJson(bootConfigData, BootConfig.class);
            }
        }
        // msBootConfigTemp is null unless the keep flag was set, so without that flag a failed
        // reload leaves the cache null.
        msBootConfig = msBootConfig != null ? msBootConfig : msBootConfigTemp;
        return msBootConfig != null ? true : false;
    }

    /**
     * Precondition for this and the other has... helpers: msBootConfig is non-null, which callers
     * ensure by checking ensureBootConfigData first; otherwise this dereference throws
     * NullPointerException.
     */
    private static boolean hasWebviewsConfigData() {
        return msBootConfig.config != null && msBootConfig.config.webviews != null;
    }

    /**
     * Assumes hasWebviewsConfigData returned true; otherwise config may be null here.
     */
    private static WebViews getWebviewsConfigData() {
        return msBootConfig.config.webviews;
    }

    private static boolean hasLinksConfigData() {
        return msBootConfig.config != null && msBootConfig.config.links != null;
    }

    private static Links getLinksConfigData() {
        return msBootConfig.config.links;
    }

    private static boolean hasKeenIoConfigData() {
        return msBootConfig.config != null && msBootConfig.config.keen_io != null;
    }

    /**
     * The short-circuit && runs ensureBootConfigData before hasKeenIoConfigData touches
     * msBootConfig. Unlike the URL getters, this returns null, not "", when no config is
     * available.
     */
    public static KeenIo getKeenIoConfigData(Context context) {
        return ensureBootConfigData(context) && hasKeenIoConfigData()
                ? msBootConfig.config.keen_io : null;
    }

    private static boolean hasSupportRequestConfigData() {
        return msBootConfig.config != null && msBootConfig.config.support_request != null;
    }

    /**
     * Returns null when no config or support_request section is available; the email field itself
     * may also be null.
     */
    public static String getSupportRequestEmail(Context context) {
        return ensureBootConfigData(context) && hasSupportRequestConfigData()
                ? msBootConfig.config.support_request.email : null;
    }

    public static String getSupportRequestSubject(Context context) {
        return ensureBootConfigData(context) && hasSupportRequestConfigData()
                ? msBootConfig.config.support_request.subject : null;
    }

    /**
     * The context argument is unused; the table is rebuilt on every call and returned as a raw
     * Map. Firmware 2.1 and 2.2 both map to SDK 5.2. Lookups with other SimpleFirmwareVersion
     * instances depend on how Version implements equals and hashCode.
     */
    public static Map getFirmwareToSdkVersionMap(Context context) {
        Map<SimpleFirmwareVersion, SdkVersion> versionMap = new HashMap<SimpleFirmwareVersion, SdkVersion>();
        // hardcoded, not read from the boot config JSON
        versionMap.put(new SimpleFirmwareVersion(2, 0), new SdkVersion(5, 0));
        versionMap.put(new SimpleFirmwareVersion(2, 1), new SdkVersion(5, 2));
        versionMap.put(new SimpleFirmwareVersion(2, 2), new SdkVersion(5, 2));
        return versionMap;
    }

    /**
     * The context argument is unused. 2.2 matches the highest firmware key in
     * getFirmwareToSdkVersionMap, and both values are hardcoded separately.
     */
    public static SimpleFirmwareVersion getLatestKnownFWVersion(Context context) {
        // hardcoded, not read from the boot config JSON
        return new SimpleFirmwareVersion(2, 2);
    }

    // ------------------------------------------------------------------
    // end helper methods
    // ------------------------------------------------------------------

    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("{ ").append("config:").append(config).append(" }");
        return builder.toString();
    }

    /**
     * Describes the static cache, not an instance, and never triggers loading. When nothing is
     * cached, the NullPointerException is swallowed and "" is returned.
     */
    public static String instanceToString() {
        String rv = "";
        try {
           rv = msBootConfig.toString();
        } catch (Exception ex) {

        }
        return rv;
    }

    /**
     * Works only on the stored JSON and the static cache; the receiving instance's own fields are
     * never read. With fromResources true, bootConfigJson is written only if nothing non-empty is
     * stored yet, so an already stored config is kept and this argument is ignored. A reload still
     * runs in both cases.
     */
    public boolean persist(Context context, String bootConfigJson, boolean fromResources) {

        PebblePreferences pref = new PebblePreferences(context);

        if (fromResources) {
            // only store this boot config if none has been stored yet
            String bootConfigData = pref.getStringData(BOOT_CONFIG_PREF_KEY, null);
            if (TextUtils.isEmpty(bootConfigData)) {
                pref.setStringDataSafe(BOOT_CONFIG_PREF_KEY, bootConfigJson);
            }
        } else {
            pref.setStringDataSafe(BOOT_CONFIG_PREF_KEY, bootConfigJson);
        }
        // force is needed because a filled cache would otherwise hide the new JSON. The keep flag
        // keeps the previous instance if the stored JSON parses to null.
        boolean rv = ensureBootConfigData(context, true, true);

        if (rv && hasKeenIoConfigData()) {
            // getKeenIoConfigData reruns ensureBootConfigData, which finds the cache already
            // filled and does not reread preferences.
            PebbleAnalytics.persistKeenIoConfigData(context, getKeenIoConfigData(context));
        }

        return rv;
    }

}
