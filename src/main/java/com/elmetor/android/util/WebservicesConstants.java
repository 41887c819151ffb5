package com.elmetor.android.util;

import android.content.Context;
import android.text.TextUtils;

import com.elmetor.android.Constants;
import com.elmetor.android.PebbleApplication;
import com.elmetor.android.model.LastConnectedPebble;
import com.elmetor.android.redesign.model.BootConfig;

/**
 * Builds service URLs from the stored or built-in boot config URL and fills $$name$$ placeholders
 * with stored account and device values.
 */
public class WebservicesConstants
{
    public static final String PLACEHOLDER_USER_ID = "user_id";
    public static final String PLACEHOLDER_PEBBLE_ID = "pebble_id";
    public static final String PLACEHOLDER_ACCESS_TOKEN = "access_token";
    public static final String PLACEHOLDER_PHONE_ID = "phone_id";
    public static final String REDIRECT_URI = "redirect_uri";
    private static final String PREF_KEY_BOOT_URL = "pref_key_boot_url";
    private static final String PREF_KEY_LAST_LAUNCHED_WITH_BOOT_URL = "pref_key_last_launched_with_boot_url";
    /** Settings for the URLs the code hard-codes, like the boot URL: the server each one names (unset: the built-in one). */
    public static final String PREF_KEY_FIRMWARE_URL = "pref_key_firmware_url";
    public static final String PREF_KEY_DEBUG_STATS_URL = "pref_key_debug_stats_url";
    public static final String PREF_KEY_WHATS_UP_URL = "pref_key_whats_up_url";
    /** Settings for the Gmail IMAP server's host and port (int) the code hard-codes (unset: the built-in ones). */
    public static final String PREF_KEY_GMAIL_IMAP_HOST = "pref_key_gmail_imap_host";
    public static final String PREF_KEY_GMAIL_IMAP_PORT = "pref_key_gmail_imap_port";
    public static final String PLACEHOLDER_ID = "id";
    private static final String BOOT_URL = "https://boot.vendor.example/api/config/android/v1/3";

    /**
     * Stores a unique ID for this phone
     */
    private static String sAndroidDeviceUuid;

    /**
     * Gets the url to the pebble api.
     *
     * @return The url to the pebble api.
     */
    public static String getPebbleBootConfigUrl()
    {
        return getPebbleBootConfigUrl(BOOT_URL);
    }

    /**
     * An empty stored string counts as unset, just like a missing one.
     */
    public static String getPebbleBootConfigUrl(final String defaultFallback)
    {
        String str;
        final PebblePreferences pebblePreferences = new PebblePreferences();
        // order goes: saved BootConfig_url (if any), then the one passed in manually (into this function)
        str = pebblePreferences.getStringData(PREF_KEY_BOOT_URL, null);
        if (TextUtils.isEmpty(str))
        {
            str = defaultFallback;
        }
        return str;
    }

    public static String getPebbleLastLaunchedWithBootConfigUrl()
    {
        // With no fallback, this returns null when nothing usable is stored.
        return getPebbleLastLaunchedWithBootConfigUrl(null);
    }

    public static String getPebbleLastLaunchedWithBootConfigUrl(final String defaultFallback)
    {
        String str;
        final PebblePreferences pebblePreferences = new PebblePreferences();
        // order goes: saved last launched url (if any), then the one passed in manually (into this function)
        str = pebblePreferences.getStringData(PREF_KEY_LAST_LAUNCHED_WITH_BOOT_URL, null);
        if (TextUtils.isEmpty(str))
        {
            str = defaultFallback;
        }
        return str;
    }

    public static void clearBootConfigUrl()
    {
        final PebblePreferences pebblePreferences = new PebblePreferences();
        pebblePreferences.clearData(PREF_KEY_BOOT_URL);
    }

    public static void saveBootConfigUrl(final String bootConfigUrl)
    {
        final PebblePreferences pebblePreferences = new PebblePreferences();
        // Passing null stores the built-in boot URL instead of removing the key. Use
        // clearBootConfigUrl() to remove it.
        pebblePreferences.setStringDataSafe(PREF_KEY_BOOT_URL, bootConfigUrl != null ? bootConfigUrl : BOOT_URL);
    }



    public static void saveLastLaunchedWithBootConfigUrl(final String bootConfigUrl)
    {
        final PebblePreferences pebblePreferences = new PebblePreferences();
        pebblePreferences.setStringDataSafe(PREF_KEY_LAST_LAUNCHED_WITH_BOOT_URL, bootConfigUrl);
    }


    /**
     * Replaces a placeholder with token in the url
     *
     * @param url         The original url.
     * @param placeholder Placeholder to replace
     * @param token       Token with which placeholder will be replaced.
     * @return Returns url with token in it.
     */
    private static String substitutePlaceholderInUrl(final String url, final String placeholder, String token)
    {
        // Placeholders appear in the url wrapped as $$name$$; a null token replaces them with an empty string.
        final String placeholderWrapped = String.format("$$%s$$", placeholder);
        if (token == null)
        {
            token = "";
        }

        // Null or empty URLs come back unchanged. String.replace swaps every occurrence, so
        // "a/$$id$$/b$$id$$" with "42" becomes "a/42/b42".
        if (!TextUtils.isEmpty(url) && url.contains(placeholderWrapped))
        {
            return url.replace(placeholderWrapped, token);
        }

        return url;
    }

    /**
     * Replaces all the placeholders of the url with the token.
     *
     * @param url The url containing the placeholder.
     * @return Modified url.
     */
    private static String urlWithConfiguredPlaceholders(final String url)
    {

        final PebblePreferences pebblePreferences = new PebblePreferences();

        String str;
        str = url;
        // Each placeholder is replaced with an empty string when its value is null. The wrapped
        // forms don't overlap, so the order of these calls does not change the result.
        str = substitutePlaceholderInUrl(str, PLACEHOLDER_ACCESS_TOKEN, pebblePreferences.getAccessToken());
        str = substitutePlaceholderInUrl(str, PLACEHOLDER_USER_ID, pebblePreferences.getAccountUserUid());
        str = substitutePlaceholderInUrl(str, PLACEHOLDER_PEBBLE_ID, new LastConnectedPebble(PebbleApplication.getAppContext()).getSerialNumber());
        str = substitutePlaceholderInUrl(str, PLACEHOLDER_PHONE_ID, getAndroidDeviceId());

        return str;
    }

    /**
     * Gets a unique ID for this android device
     */
    private static String getAndroidDeviceId()
    {
        // The device ID is looked up once and then kept for the life of the process.
        if (sAndroidDeviceUuid == null)
        {
            sAndroidDeviceUuid = new AndroidDeviceInfo().getDeviceUUID(PebbleApplication.getAppContext());
        }
        return sAndroidDeviceUuid;
    }

    public static String getStoreUrl(Context context, Constants.StoreType storeType, String id)
    {
        String str = null;
        // Switching on a null storeType throws NullPointerException. Types not listed leave str
        // null, and null is returned.
        switch (storeType)
        {
            case WATCH_APPS:
                str = BootConfig.getAppStoreWatchAppsUrl(context);
                break;
            case WATCH_FACES:
                str = BootConfig.getAppStoreWatchFacesUrl(context);
                break;
            case APPLICATION:
                str = BootConfig.getAppStoreApplicationUrl(context);
                break;
            case DEVELOPER_APPS:
                str = BootConfig.getAppStoreDeveloperAppsUrl(context);

                break;
            case ONBOARDING_MIGRATE:
                str = BootConfig.getOnboardingMigrateUrl(context);

                break;
            case GET_SOME_APPS:
                str = BootConfig.getOnboardingGetSomeAppsUrl(context);

                break;
            default:
                // Do not do anything if the store type is none of the above.
                break;
        }

        // A null or empty boot-config URL is returned as is, without substitution.
        if (!TextUtils.isEmpty(str))
        {
            str = urlWithConfiguredPlaceholders(str);
            // A null or empty id leaves $$id$$ in the URL as literal text. It is replaced only
            // after the configured placeholders.
            if (!TextUtils.isEmpty(id))
            {
                str = substitutePlaceholderInUrl(str, PLACEHOLDER_ID, id);
            }
        }

        return str;
    }

}
