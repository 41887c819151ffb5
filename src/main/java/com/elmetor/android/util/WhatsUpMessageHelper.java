/*
 * Shows a remote "what's up" message at most once per newer timestamp, with a rate limit.
 * checkForWhatsUpMessage reads the stored last-sync time and skips the fetch if less than a minute
 * has passed. execute fetches the JSON in the background through a TTL cache and parses it with
 * Gson. Back on the UI thread, it hands the message to the listener only when the server timestamp
 * is newer than the stored one. The sync time is written only when a message is delivered, so a
 * fetch that finds nothing new does not delay the next check.
 */
package com.elmetor.android.util;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.concurrent.TimeUnit;

public class WhatsUpMessageHelper
{

    private static final String TAG = WhatsUpMessageHelper.class.getSimpleName();
    /**
     * One minute in milliseconds, which is 60000.
     */
    private static final long CHECK_WHATSUP_MESSAGE_DURATION = TimeUnit.MILLISECONDS.convert(1, TimeUnit.MINUTES);
    private static final String WHATSUP_MESSAGE_JSON_URL = "https://whats-up.vendor.example/whats_up.json";
    private static final String PREF_CURRENT_VERSION_TIMESTAMP = "pref_current_version_timestamp";
    private static final String PREF_SYNCED_WITH_SERVER_TIME = "pref_synced_with_server_time";
    /**
     * The cache TTL equals the check interval, so a response is reused for up to a minute.
     */
    private static HttpResponseCache mHttpResCache = HttpResponseCache.getResponseCacheWithTTL(CHECK_WHATSUP_MESSAGE_DURATION);


    /**
     * checks for the new update message in the latest whats-up json. If true, then notifies the user about the new update.
     */
    public static void checkForWhatsUpMessage(final WhatsUpMessageListener listener)
    {
        final PebblePreferences pref = PebblePreferences.pebblePreferences();
        // A value of -1 means no message has ever been delivered.
        final long lastSyncedTime = pref.getLongData(PREF_SYNCED_WITH_SERVER_TIME, -1);

        // this is initial condition, proceed to check whats_up message
        if (lastSyncedTime == -1)
        {
            execute(pref, listener);
            return;
        }

        // if already checked, then return and do not sync immediately
        long currentTime = System.currentTimeMillis();
        // For example, if the last sync was at 1,000,000 ms and it is now 1,030,000 ms, the gap of
        // 30,000 is below 60,000, so the check is skipped.
        if ((currentTime - lastSyncedTime) < CHECK_WHATSUP_MESSAGE_DURATION)
        {
            DebugUtils.dlog(TAG, "checkForUpdates - Timeout not reached. Will not sync from the server.");
            return;
        }

        execute(pref, listener);
    }

    private static void execute(final PebblePreferences pref, final WhatsUpMessageListener listener)
    {

        new AsyncTask<Void, Void, WhatsUpMessage>()
        {
            @Override
            protected WhatsUpMessage doInBackground(Void... params)
            {
                WhatsUpMessage whatsUpRes = null;

                // A stored preference URL overrides the built-in one.
                final String response = mHttpResCache.getResponse(new PebblePreferences().getStringData(WebservicesConstants.PREF_KEY_WHATS_UP_URL, WHATSUP_MESSAGE_JSON_URL), true);
                DebugUtils.dlog(TAG, "checkForUpdates - response:" + response);

                if (!TextUtils.isEmpty(response))
                {
                    final Gson gson = new Gson();
                    try
                    {
                        // Gson fills timestamp and message by field name; malformed JSON leaves
                        // the result null.
                        whatsUpRes = gson.fromJson(response, WhatsUpMessage.class);
                    }
                    catch (JsonSyntaxException e)
                    {
                        DebugUtils.dlog(TAG, "checkForUpdates - unable to parse response");
                    }
                }
                return whatsUpRes;
            }

            @Override
            protected void onPostExecute(WhatsUpMessage whatsUpRes)
            {
                super.onPostExecute(whatsUpRes);
                // whatsUpRes is null when the response was empty or failed to parse.
                if (whatsUpRes == null || listener == null)
                {
                    DebugUtils.dlog(TAG, "whatsUpRes or listener is null");
                    return;
                }

                final long localTimestamp = pref.getLongData(PREF_CURRENT_VERSION_TIMESTAMP, -1);
                final long serverTimeStamp = whatsUpRes.timestamp;
                // if there is no local timestamp, or if new server timestamp is later that the local timestamp
                if (localTimestamp == -1 || serverTimeStamp > localTimestamp)
                {
                    // With a stored value of 100 and a server value of 150, the message is
                    // delivered and 150 is stored, so a later 150 is not delivered again.
                    listener.onWhatsUpMessageAvailable(whatsUpRes.message);
                    pref.setLongData(PREF_CURRENT_VERSION_TIMESTAMP, whatsUpRes.timestamp);
                    pref.setLongData(PREF_SYNCED_WITH_SERVER_TIME, System.currentTimeMillis());
                }
                else
                {
                    DebugUtils.dlog(TAG, "checkForUpdates - No update available.");
                }

            }
        }.execute();
    }


    /**
     * This is the Gson target. A response without a timestamp leaves 0, which is delivered only
     * while no timestamp is stored.
     */
    private static final class WhatsUpMessage
    {
        public long timestamp;
        public String message;
    }

    public interface WhatsUpMessageListener
    {
        /**
         * This is called from onPostExecute, so it runs on the main thread.
         */
        public void onWhatsUpMessageAvailable(final String message);
    }
}
