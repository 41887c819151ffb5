/*
 * Base class for the receivers in this package. onReceive builds a fresh PebblePreferences from
 * the incoming context and then hands the intent to the subclass's handleReceive. Subclasses share
 * two helpers. One tests whether the PebbleService singleton has a live connection and asks for it
 * to start when it does not. The other turns a phone number into a contact display name, falling
 * back to a shortened number.
 */
package com.elmetor.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.elmetor.android.core.PebbleService;
import com.elmetor.android.util.DebugUtils;
import com.elmetor.android.util.PebblePreferences;
import com.elmetor.android.util.PebbleUtils;

public abstract class AbstractPebbleReceiver extends BroadcastReceiver {

    /**
     * Rebuilt on every broadcast in onReceive, so subclasses can rely on it only from
     * handleReceive onward, never before the first broadcast arrives.
     */
    protected PebblePreferences mPreferences;

    public abstract void handleReceive(Context context, Intent intent);

    @Override
    public void onReceive(Context context, Intent intent) {
        // Must come before handleReceive so subclass code reads preferences tied to this
        // broadcast's context.
        mPreferences = new PebblePreferences(context);
        handleReceive(context, intent);
    }

    /**
     * Checks whether PebbleService has an active connection, starting the service otherwise
     */
    protected boolean checkPebbleServiceAlive(Context context) {
        boolean returnVal = false;
        PebbleService pebbleService = PebbleService.getInstance();

        // True only when the singleton exists and reports an active connection; otherwise a start
        // is requested and the call still returns false, since the start does not finish within
        // this call.
        if ((pebbleService != null) && pebbleService.hasActiveConnection()) returnVal = true;
        else if (null != context) startPebbleService(context);
        return returnVal;
    }

    /**
     * Starts the PebbleService
     */
    protected void startPebbleService(Context context) {
        // start pebble service
        if (null != context) {
            // Addressed by action alone with no component set, unlike the explicit intents built
            // in AppProtocolReceiver.
            Intent connectIntent = new Intent("com.elmetor.action.CONNECT");
            context.startService(connectIntent);
        }
    }

    /**
     * Retrieves the contact corresponding to a phone number. Note that you have to
     * use READ_CONTACTS permission.
     *
     * @param pebblePhone Phone number to look up
     * @return A string with the contact name OR the shortened phone number
     */
    protected String getContactName(Context context, String pebblePhone) {
        // Default value is the raw phone number.
        boolean hasContactName = false;
        String callerName = pebblePhone;

        if (null == context) {
            callerName = PebbleUtils.shortenPhoneNumber(pebblePhone);
        } else {
            Cursor cursor = null;
            try {
                // The number is URI-encoded so characters such as '+' or spaces stay inside one
                // path segment of the lookup URI.
                Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(pebblePhone));
                cursor = context.getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
                // Only the first returned row is read; if several contacts share the number,
                // whichever the provider returns first wins.
                if ((cursor != null) && (cursor.getCount() > 0)) {
                    if (cursor.moveToNext()) {
                        callerName = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME));
                        hasContactName = true;
                    }
                }
            } catch (IllegalArgumentException iae) {
                DebugUtils.wlog("PblAndroid", "Failed to retrieve contact info", iae);
            } catch (RuntimeException rte) {
                DebugUtils.wlog("PblAndroid", "Failed to retrieve contact info", rte);
            } catch (Exception e) {
                DebugUtils.wlog("PblAndroid", "Failed to retrieve contact info", e);
            } finally {
                // Closing in finally releases the cursor even when the query or the column lookup
                // throws.
                if (cursor != null) cursor.close();
            }

            // Reached when context was non-null but the query returned null, found no row, or
            // threw.
            if (!hasContactName) {
                // Fall back to the shortened phone number
                callerName = PebbleUtils.shortenPhoneNumber(pebblePhone);
            }
        }
        return callerName;
    }
}
