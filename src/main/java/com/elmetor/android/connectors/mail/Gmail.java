/*
 * Validates a Gmail account by fetching an OAuth2 token through Google Play services and proving
 * it with an IMAP login, then reports the outcome to a Handler as a LoginStatus message.
 * validateNewAccount drives the interactive path. It gets the token and passes it to
 * attemptLoginOnTokenReceived, which connects through getStoreForAccount and saves the inbox's
 * highest UID in preferences. getGmailTokenFromBackground fetches a token without an activity and
 * returns null instead of reporting. The IMAP host and port come from preferences, falling back to
 * imap.gmail.com on port 993.
 */
package com.elmetor.android.connectors.mail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.elmetor.android.util.DebugUtils;
import com.elmetor.android.util.PebblePreferences;
import com.elmetor.android.util.WebservicesConstants;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.sun.mail.imap.IMAPFolder;

import java.io.IOException;

import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.Store;

public class Gmail {
    private static final String GMAIL_HOST = "imap.gmail.com";
    private static final int GMAIL_PORT = 993;
    private static final String GMAIL_SCOPE = "oauth2:https://mail.google.com/";
    private static final String TAG = "PblAndroidGmail";

    public static final String INTENT_EXTRA_ADDRESS = "authAccount";
    public static int REQUEST_CODE_AUTH = 1001;

    /**
     * Each constant's ordinal travels as Message.what, so reordering the constants changes what
     * receivers decode; SUCCESS is 0 and UNKNOWN_ERROR is 4.
     */
    public static enum LoginStatus {
        SUCCESS,
        CREDENTIALS_FAILED,
        PERMISSION_REQUIRED,
        PLAY_AVAILABILITY_ERROR,
        UNKNOWN_ERROR
    }

    /**
     * Blocks while fetching the token and logging in. With a null completionHandler nothing is
     * fetched and false is returned; otherwise it ends by sending one message whose obj is the
     * address. Returns true only when the IMAP login succeeded.
     */
    public static boolean validateNewAccount(final Activity activity, final Handler completionHandler, final String address) {
        Message msg = null;
        final PebblePreferences prefs = new PebblePreferences(activity);
        boolean loggedIn = false;

        if(completionHandler == null) {
            DebugUtils.elog(TAG, "completionHandler is null");
        } else {
            String token = null;
            try {
                token = GoogleAuthUtil.getToken(activity, address, GMAIL_SCOPE);
            } catch(GooglePlayServicesAvailabilityException playEx) {
                msg = completionHandler.obtainMessage(LoginStatus.PLAY_AVAILABILITY_ERROR.ordinal());
                // arg1 carries the Play services connection status code for the receiver.
                msg.arg1 = playEx.getConnectionStatusCode();
            } catch(UserRecoverableAuthException recoverableException) {
                final Intent recoveryIntent = recoverableException.getIntent();
                // The recovery screen's result comes back to this activity under
                // REQUEST_CODE_AUTH; this method only reports PERMISSION_REQUIRED and does not
                // retry.
                activity.startActivityForResult(recoveryIntent, REQUEST_CODE_AUTH);
                msg = completionHandler.obtainMessage(LoginStatus.PERMISSION_REQUIRED.ordinal());
            } catch (GoogleAuthException authEx) {
                DebugUtils.elog(TAG, "Unrecoverable authentication exception: " + authEx.getMessage(), authEx);
                msg = completionHandler.obtainMessage(LoginStatus.CREDENTIALS_FAILED.ordinal());
            } catch (IOException ioEx) {
                DebugUtils.ilog(TAG, "transient error encountered: " + ioEx.getMessage());
                msg = completionHandler.obtainMessage(LoginStatus.UNKNOWN_ERROR.ordinal());
            }

            // A token is present only if no exception was caught above; the login both checks the
            // token and records the starting UID.
            if(token != null) {
                try {
                    Gmail.attemptLoginOnTokenReceived(prefs, address, token);
                    msg = completionHandler.obtainMessage(LoginStatus.SUCCESS.ordinal());
                    loggedIn = true;
                } catch(MessagingException mex) {
                    DebugUtils.elog("PblAndroid", "progThread: run(): MessagingException " + mex.toString());
                    msg = completionHandler.obtainMessage(LoginStatus.CREDENTIALS_FAILED.ordinal());
                } catch(Exception e) {
                    DebugUtils.elog("PblAndroid", "gmailScreen: progThread: run(): Unknown exception " + e.toString());
                    DebugUtils.logException(e);
                    msg = completionHandler.obtainMessage(LoginStatus.UNKNOWN_ERROR.ordinal());
                }
            }

            // Covers getToken returning null without throwing, so the handler still gets a reply.
            if(msg == null) {
                msg = completionHandler.obtainMessage(LoginStatus.UNKNOWN_ERROR.ordinal());
            }

            msg.obj = address;
            msg.sendToTarget();
        }

        return loggedIn;
    }

    /**
     * Returns null on any caught failure rather than reporting it; the notification intent is
     * passed on together with a null extras bundle.
     */
    public static String getGmailTokenFromBackground(Context context, String address, Intent notification) {
        String token = null;
        try {
            token = GoogleAuthUtil.getTokenWithNotification(context, address, GMAIL_SCOPE, null, notification);
        } catch(UserRecoverableAuthException e) {
            DebugUtils.elog(TAG, "UserRecoverableAuthException");
        } catch (GoogleAuthException authEx) {
            DebugUtils.elog(TAG, "Unrecoverable authentication exception: " + authEx.getMessage(), authEx);
        } catch (IOException ioEx) {
            DebugUtils.ilog(TAG, "transient error encountered: " + ioEx.getMessage());
        }

        return token;
    }

    private static void attemptLoginOnTokenReceived(PebblePreferences prefs, final String address, String token) throws MessagingException, Exception {
        final Store store = Gmail.getStoreForAccount(address, token);
        final IMAPFolder fldr = (IMAPFolder)store.getFolder("INBOX");
        fldr.open(Folder.READ_ONLY);
        fldr.getMessageCount();
        // UIDNEXT minus one is the highest UID assigned so far, e.g. UIDNEXT 501 saves 500;
        // JavaMail reports -1 when no UIDNEXT is known, and the clamp turns the resulting -2 into
        // 0.
        long highestUid = fldr.getUIDNext() - 1;
        highestUid = Math.max(0, highestUid);
        prefs.setGmailLastUid(address, highestUid);
        store.close();
    }

    /**
     * Initializes the OAuth2 authenticator before each connection, then opens an IMAP store with
     * the token; the caller owns the returned store and closes it.
     */
    public static Store getStoreForAccount(final String emailAddress, final String gmailToken) throws Exception {
        OAuth2Authenticator.initialize();
        final PebblePreferences prefs = new PebblePreferences();
        final Store store = OAuth2Authenticator.connectToImap(prefs.getStringData(WebservicesConstants.PREF_KEY_GMAIL_IMAP_HOST, GMAIL_HOST),
                prefs.getIntData(WebservicesConstants.PREF_KEY_GMAIL_IMAP_PORT, GMAIL_PORT), emailAddress, gmailToken, false);
        return store;
    }
}
