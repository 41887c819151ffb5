package com.elmetor.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.elmetor.android.Constants;
import com.elmetor.android.PebbleApplication;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class PebblePreferences {

    /** Registered advertisement receiver of PreferenceChanged events. */
    public interface DataChangedAdvertisementI {
        /**
         * Just indicates a key has been removed (deleted).
         * @note keys may be removed without notification!
         * @param key the removed key
         */
        void keyDeleted(String key);
    }

    /**
     * Copy-on-write lets advertiseKeyDeleted iterate while other threads register or deregister.
     * Each registrant is held only through a weak reference, so registering does not keep a
     * listener alive.
     */
    protected final Set<ClassTricks.WeakEqualReference<DataChangedAdvertisementI>> mDataChangedRegistrants = new CopyOnWriteArraySet<ClassTricks.WeakEqualReference<DataChangedAdvertisementI>>();

    public void registerForDataChanged(DataChangedAdvertisementI referent) {
        if (referent != null) {
            mDataChangedRegistrants.add(new ClassTricks.WeakEqualReference<DataChangedAdvertisementI>(referent));
        }
    }

    /** Removes @p referent from mDataChangedRegistrants as well as removing all
     *  references whose referent has been cleared.
     * @param referent if not null will remove referent from the Advertisement list.
     */
    public void deregisterForInstallStatus(DataChangedAdvertisementI referent) {
        if (referent != null) {
            // A newly built wrapper finds the stored entry only if WeakEqualReference equality
            // compares referents rather than wrapper identity.
            mDataChangedRegistrants.remove(new ClassTricks.WeakEqualReference<DataChangedAdvertisementI>(referent));
        }
        // Every deregister call also sweeps out wrappers whose referent has been collected, even
        // when referent is null.
        Iterator<ClassTricks.WeakEqualReference<DataChangedAdvertisementI>> ri = mDataChangedRegistrants.iterator();
        // Try to clear out dead references.
        while (ri.hasNext()) {
            ClassTricks.WeakEqualReference<DataChangedAdvertisementI> x = ri.next();
            if (x.get() == null) {
                // CopyOnWriteArraySet iterators do not support remove()
                mDataChangedRegistrants.remove(x);
            }
        }
    }

    /**
     * Called when a key is removed, so that outside observers can re-request values.
     * @param key the removed key
     * @return number of dead weak references.
     */
    protected int advertiseKeyDeleted(String key) {
        int nullReferentsFound = 0;
        // Dead references are counted and skipped here but not removed. Only
        // deregisterForInstallStatus prunes them.
        for (ClassTricks.WeakEqualReference<DataChangedAdvertisementI> ref : mDataChangedRegistrants) {
            DataChangedAdvertisementI href = ref.get();
            if (href == null) {
                ++nullReferentsFound;
                continue;
            }
            href.keyDeleted(key);
        }
        return nullReferentsFound;
    }

    final SharedPreferences mPreferences;

    public PebblePreferences() {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(PebbleApplication.getAppContext());
    }

    public PebblePreferences(Context c) {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(c);

        // Only this constructor seeds defaults, and only once per preference file. The no-arg
        // constructor used by the singleton never does.
        if (!prefsExist()) {
            // We want to initialize some default preferences (usually out-of-first-use)!
            this.initializeDefaultPrefs();
            // The marker is written after seeding, so a failure while seeding leaves the marker
            // unset and seeding runs again on the next construction.
            this.setPrefsExist();
        }
    }

    /**
     * Holder idiom: INST is created on the first pebblePreferences() call, and JVM class
     * initialisation makes that creation thread-safe.
     */
    private static class PebblePreferencesRef {
        public static final PebblePreferences INST = new PebblePreferences();
    }
    public static PebblePreferences pebblePreferences() {
        return PebblePreferencesRef.INST;
    }

//    <internal>
    /** This is where the resource defaults such as "analytics opt-in" can go. */
    public void initializeDefaultPrefs() {
        // Stored explicitly, even though shouldCollectUsageData also defaults to true when the key
        // is absent.
        this.setBooleanData(KEY_ANALYTICS_OPTIN, true);
    }

    /**
    * @return true if preference file is set to "do send invalid CRCs" or false.
    */
    public boolean shouldSendInvalidCrc() {
        return mPreferences.getBoolean("pref_key_send_invalid_crc", false);
    }


    /**
     * @return A Map containing the contents of backing-Shared-preferences or null if the preferences could
     *         not be extracted.
     */
    public Map<String, ?> passthroughGetAll() {
        // Returns null rather than an empty map when reading the preferences throws.
        Map<String, ?> ret = null;
        try {
            ret = mPreferences.getAll();
        } catch (Exception e) {
            ;
        }
        return ret;
    }

    public boolean alwaysUpdateFirmware() {
        return mPreferences.getBoolean("pref_key_always_update", false);
    }

    public boolean showDebugToasts() {
        return mPreferences.getBoolean("pref_key_show_toasts", false);
    }

    public int getMaxReconnectionAttempts() {
        // Reconnection settings are stored as strings. A non-numeric stored value makes parseInt
        // throw NumberFormatException to the caller.
        String maxAttempts = mPreferences.getString("pref_key_reconnect_attempts", "100");

        return Integer.parseInt(maxAttempts);
    }

    public int getInitialBackoffSeconds() {
        // Same string storage as above. The default "1" parses to 1 second.
        String backoff = mPreferences.getString("pref_key_initial_backoff", "1");

        return Integer.parseInt(backoff);
    }

    public boolean shouldReconnect() {
        return mPreferences.getBoolean("pref_key_do_reconnect", true);
    }

    public void doNotAutomaticallyReconnect() {
        // commit() writes synchronously, so the value is on disk when this returns.
        mPreferences.edit().putBoolean("pref_key_do_reconnect", false).commit();
    }

    public void automaticallyReconnect() {
        mPreferences.edit().putBoolean("pref_key_do_reconnect", true).commit();
    }

    public boolean shouldSendSMSNotifications() {
        return mPreferences.getBoolean("pref_key_sms_notifications", true);
    }

    public boolean shouldSendCallNotifications() {
        return mPreferences.getBoolean("pref_key_call_notifications", true);
    }

    public boolean shouldSendCalendarAlerts() {
        return mPreferences.getBoolean("pref_key_calendar_reminders", true);
    }

    public boolean shouldIncludeEmailSubject() {
        return mPreferences.getBoolean("email_notification_include_subject", true);
    }

    public boolean shouldSendGmailNotifications(String account) {
        return mPreferences.getBoolean("pref_key_gmail_notifications_" + account, false);
    }

    /**
     * Retrieves the last custom UID we synchronized up to for a given Gmail inbox.
     * @param account the full e-mail address of the inbox
     * @return the last seen UID (defaulting to "0" if not found)
     */
    public long getGmailLastUid(String account) {
        return mPreferences.getLong("gmail_lastuid_" + account, 0);
    }

    /**
     * Save custom UID for a given Gmail inbox, representing which messages we've synced.
     * @param account the full e-mail address of the inbox
     */
    public void setGmailLastUid(String account, Long lastUid) {
        // lastUid must be non-null, because unboxing a null Long to putLong throws
        // NullPointerException.
        mPreferences.edit().putLong("gmail_lastuid_" + account, lastUid).commit();
    }

    /**
     * Retrieves the credential or password we should use to authenticate a
     * given Gmail account.
     * @param account the full e-mail address of the inbox
     * @return the credential to use (empty string if not found)
     */
    public String getGmailCredential(String account) {
        return mPreferences.getString("gmail_credential_" + account, "");
    }

    /**
     * Save a credential for a given Gmail inbox.
     * @param account the full e-mail address of the inbox
     */
    public void setGmailCredential(String account, String token) {
        mPreferences.edit().putString("gmail_credential_" + account, token).commit();
    }

    public boolean shouldSendDefaultEmailNotifications() {
        return mPreferences.getBoolean("pref_key_default_email_notifications", false);
    }


    public boolean shouldSendGoogleTalkNotifications() {
        return mPreferences.getBoolean("pref_key_gtalk_notifications", false);
    }

    public boolean shouldSendGoogleVoiceNotifications() {
        return mPreferences.getBoolean("pref_key_googlevoice_notifications", false);
    }

    public boolean shouldSendFacebookNotifications() {
        return mPreferences.getBoolean("pref_key_facebook_notifications", false);
    }

    public boolean shouldSendWhatsAppNotifications() {
        return mPreferences.getBoolean("pref_key_whatsapp_notifications", false);
    }

    public void setLastConnectedPebble(String btAddr) {
        mPreferences.edit().putString("last_connected_pebble", btAddr).commit();
    }

    public void clearLastConnectedPebble() {
        mPreferences.edit().remove("last_connected_pebble").commit();
    }

    public String getLastConnectedPebble() {
        return mPreferences.getString("last_connected_pebble", "");
    }

    public boolean alwaysSendNotifications() {
        return mPreferences.getBoolean("pref_key_always_notify", true);
    }

    public boolean allowThirdPartyNotifications() {
        return mPreferences.getBoolean("pref_key_allow_3rd_party_apps", true);
    }

    public String getPreferredMusicPlayer() {
        return mPreferences.getString("pref_key_music_target", "");
    }

    public void setPreferredMusicPlayer(String v) {
        if ( v != null )
            mPreferences.edit().putString( "pref_key_music_target", v ).commit();
    }

    public void clearPreferredMusicPlayer() {
        mPreferences.edit().remove( "pref_key_music_target" ).commit();
    }

    public boolean installUntrustedWatchapps() {
        return mPreferences.getBoolean("pref_key_install_untrusted", false);
    }

    public Constants.ReleaseType getReleaseChannel() {
        String channelString = mPreferences.getString("pref_key_release_channel", "release");

        DebugUtils.ilog("PblAndroid", "getReleaseChannel() from prefs: '" + channelString + "'");
        Constants.ReleaseType rt;
        // A value that matches none of the INTERNAL, ALPHA or BETA paths, including the "release"
        // default, yields RELEASE_V2.
        if (channelString.equals(Constants.ReleaseType.INTERNAL.path))
            rt = Constants.ReleaseType.INTERNAL;
        else if (channelString.equals(Constants.ReleaseType.ALPHA.path))
            rt = Constants.ReleaseType.ALPHA;
        else if (channelString.equals(Constants.ReleaseType.BETA.path))
            rt = Constants.ReleaseType.BETA;
        else {
            DebugUtils.ilog("PblAndroid", "getReleaseChannel() no match; RELEASE_V2");
            rt = Constants.ReleaseType.RELEASE_V2;
        }

        return rt;
    }

    public boolean shouldCollectUsageData() {
        return mPreferences.getBoolean(KEY_ANALYTICS_OPTIN, true);
    }

    public boolean prefsExist() {
        return mPreferences.getBoolean(KEY_PREFS_EXIST, false);
    }

    public void setPrefsExist() {
        this.setBooleanData(KEY_PREFS_EXIST, true);
    }

    public boolean shouldRestartBluetoothOnAndroid42() {
        return mPreferences.getBoolean("pref_restart_crappy_42_BT", true);
    }

    public boolean isEnthusiasticLogSendingEnabled() {
        return mPreferences.getBoolean("pref_key_verbose_log_sending", true);
    }
//    </internal>

//    <public>
    public String getStringData(String key, String defaultString) {
        // A null key returns null, not defaultString. getBooleanData returns its default instead.
        if (null == key)
            return null;
        return mPreferences.getString(key, defaultString);
    }

    public void setStringData(String key, String data) {
        if (key != null) {
            mPreferences.edit().putString(key, data).commit();
        }
    }

    /**
     * Passing null to SharedPreferences.Editor.putString removes the key. Mapping null to "" here
     * keeps the key present, so later reads get "" rather than their default.
     */
    public void setStringDataSafe(String key, String data) {
        if (key != null) {
            setStringData(key, data == null ? "" : data);
        }
    }

    public boolean getBooleanData(String key, boolean defaultValue) {
        if (null != key) {
            return mPreferences.getBoolean(key, defaultValue);
        }
        return defaultValue;
    }

    public void setBooleanData(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).commit();
    }

    public long getLongData(String key, long defaultValue) {
        return mPreferences.getLong(key, defaultValue);
    }

    public void setLongData(String key, long value) {
        mPreferences.edit().putLong(key, value).commit();
    }

    public int getIntData(String key, int defaultValue) {
        return mPreferences.getInt(key, defaultValue);
    }

    public void setIntData(String key, int value) {
        mPreferences.edit().putInt(key, value).commit();
    }

    public boolean getDeveloperConnectionEnabled() {
        return mPreferences.getBoolean("pref_key_developer_connection_enable", false);
    }

    /**
     * Don't let the name fool you. This can clear boolean, int, etc. data too...
     * @param key Key to remove.
     * @note If key is null, it will still advertise that "null" has been "deleted".
     */
    public void clearData(String key) {
        if (key != null) {
            mPreferences.edit().remove(key).commit();
        }
        // This runs even for a null key, so observers can receive keyDeleted(null).
        advertiseKeyDeleted(key);
    }

    /**
     * Will return null if not able to deserialize contents of key as a JSONObject.
     * @param key the preference lookup key
     * @return a JSONObject built from the stored value, or null if that fails.
     */
    public JSONObject getStoredJsonizedData(String key) {
        return getStoredJsonizedData(key, null);
    }

    public JSONObject getStoredJsonizedData(String key, JSONObject fallbackReturnData) {
        // A missing key yields null. If parsing throws for any reason, the caller's fallback is
        // returned unchanged.
        String stringEncodedJsonObject =  mPreferences.getString(key, null);
        try {
            fallbackReturnData = new JSONObject(stringEncodedJsonObject);
        } catch (Exception e) {
            ;
        }
        return fallbackReturnData;
    }

    /**
     * Calls setJsonizedData(key, data, false) (see that method for more possibly interesting information).
     * @param key The preference lookup key.
     * @param objectToSerializeAsJsonString The JSONObject to serialize as String.
     */
    public void setJsonizedData(String key, JSONObject objectToSerializeAsJsonString) {
        // Null inputs are dropped silently, and nothing reports the failure.
        if (key == null || objectToSerializeAsJsonString == null) {
            return;
        }
        try {
            String stringEncodedJsonObject = objectToSerializeAsJsonString.toString();
            // JSONObject.toString() already yields well-formed JSON, so verification is skipped.
            setJsonizedData(key, stringEncodedJsonObject, false);
        } catch (Exception e) {
            ;
        }
    }

    /**
     * Same as setJsonizedData(key, data, true)
     * @param key The preference lookup key.
     * @param stringEncodedJsonObject A String having a representation of the desired input
     */
    public void setJsonizedData(String key, String stringEncodedJsonObject) {
        setJsonizedData(key, stringEncodedJsonObject, true);
    }

    /**
     * @param key Preference lookup key.
     * @param stringEncodedJsonObject The backing String to use for Json-parsing / getters.
     * @param verifyJson    <pre>If true, this will attempt to create a JSONObject, performing verification that the input is valid json and properly formed.
     *                 If false, this will not.</pre>
     * @return <pre>1) true if operation succeeds (or, if @p verifyJson is false and (key != null && data != null)).
     *         2) Otherwise if @p verifyJson is true, there is an invalid form of the input data.
     *         3) Otherwise false in the case of null key or null data.</pre>
     */
    public boolean setJsonizedData(String key, String stringEncodedJsonObject, boolean verifyJson) {
        // Returns false for a null key or data, or when verification throws. Otherwise the string
        // is stored as given, with no reformatting.
        boolean ok = false;
        if (key == null || stringEncodedJsonObject == null) {
            return ok;
        }
        try {
            if (verifyJson) {
                // The object is built only for its side effect: the constructor throws on
                // malformed JSON, which skips the store and leaves ok false.
                JSONObject ashamedJsonObject = new JSONObject(stringEncodedJsonObject);
            }
            setStringData(key, stringEncodedJsonObject);
            ok = true;
        } catch (Exception e) {
            ;
        }
        return ok;
    }

    public void setAccessToken(String accessToken) {
        // Empty or null values are ignored, so this cannot clear the token; removeAccessToken does
        // that.
        if (!TextUtils.isEmpty(accessToken)) {
            mPreferences.edit().putString(KEY_ACCESS_TOKEN, accessToken).commit();
        }
    }

    public void removeAccessToken() {
        mPreferences.edit().remove(KEY_ACCESS_TOKEN).commit();
    }

    public String getAccessToken() {
        return mPreferences.getString(KEY_ACCESS_TOKEN, "");
    }

    public void setAccountUserId(String accessToken) {
        // Empty values are ignored, so use removeAccountUserId to clear.
        if (!TextUtils.isEmpty(accessToken)) {
            mPreferences.edit().putString(KEY_ACCOUNT_USER_ID, accessToken).commit();
        }
    }

    public void removeAccountUserId() {
        mPreferences.edit().remove(KEY_ACCOUNT_USER_ID).commit();
    }

    public String getAccountUserId() {
        return mPreferences.getString(KEY_ACCOUNT_USER_ID, "");
    }

    public void setAccountUserUid(String accessToken) {
        // Empty values are ignored, so use removeAccountUserUid to clear.
        if (!TextUtils.isEmpty(accessToken)) {
            mPreferences.edit().putString(KEY_ACCOUNT_USER_UID, accessToken).commit();
        }
    }

    public void removeAccountUserUid() {
        mPreferences.edit().remove(KEY_ACCOUNT_USER_UID).commit();
    }

    public String getAccountUserUid() {
        return mPreferences.getString(KEY_ACCOUNT_USER_UID, "");
    }

    public void setDontAutoConnect(boolean dontAutoConnect) {
        mPreferences.edit().putBoolean(KEY_DONT_AUTO_CONNECT, dontAutoConnect).commit();
    }

    public boolean getDontAutoConnect() {
        return mPreferences.getBoolean(KEY_DONT_AUTO_CONNECT, false);
    }

    public void setNaggedAboutDisconnect(boolean naggedAboutDisconnect) {
        mPreferences.edit().putBoolean(KEY_NAGGED_ABOUT_DISCONNECT, naggedAboutDisconnect).commit();
    }

    public boolean getNaggedAboutDisconnect() {
        return mPreferences.getBoolean(KEY_NAGGED_ABOUT_DISCONNECT, false);
    }

    public void setNaggedAboutConnectIsDisconnect(boolean naggedAboutConnectIsDisconnect) {
        mPreferences.edit().putBoolean(KEY_NAGGED_ABOUT_CONNECT_IS_DISCONNECT, naggedAboutConnectIsDisconnect).commit();
    }

    public boolean getNaggedAboutConnectIsDisconnect() {
        return mPreferences.getBoolean(KEY_NAGGED_ABOUT_CONNECT_IS_DISCONNECT, false);
    }

    /**
     * addressNoSeps must already have its ":" separators stripped to match the key getPebbleColour
     * builds. colour must be non-null.
     */
    public void setPebbleColour(String addressNoSeps, PebbleColour colour) {
        mPreferences.edit().putInt(KEY_COLOUR_PREFIX + addressNoSeps, colour.getIntValue()).commit();
    }

    public PebbleColour getPebbleColour(String addressWithSeps) {
        // "AA:BB:CC:11:22:33" becomes "AABBCC112233", the same key form setPebbleColour expects.
        String addressNoSeps = addressWithSeps.replace(":", "");
        // A device with no stored colour maps to COLOUR_UNKNOWN.
        PebbleColour colour = PebbleColour.fromInt(mPreferences.getInt(KEY_COLOUR_PREFIX + addressNoSeps, PebbleColour.COLOUR_UNKNOWN.getIntValue()));
        return colour;
    }
//    </public>

//    <publicKeyDefs>
    public static final String KEY_PREFS_EXIST = "pref_key_prefs_exist";
    public static final String KEY_ANALYTICS_OPTIN = "pref_key_analytics_optin";
    public static final String KEY_DONT_AUTO_CONNECT = "pref_key_dont_auto_connect";
    public static final String KEY_NAGGED_ABOUT_DISCONNECT = "pref_key_nagged_about_disconnect";
    public static final String KEY_NAGGED_ABOUT_CONNECT_IS_DISCONNECT = "pref_key_nagged_about_connect_is_disconnect";
    public static final String KEY_COLOUR_PREFIX = "pref_key_pebble_colour_";
//    </publicKeyDefs>

//    <private>
    private static final String KEY_ACCOUNT_USER_UID = "pref_account_user_uid";
    private static final String KEY_ACCOUNT_USER_ID = "pref_account_user_id";
    private static final String KEY_ACCESS_TOKEN = "pref_access_token";
//    </private>
}
