// Stand-in for Google Play services' com.google.android.gms.auth.GoogleAuthUtil (not served here).
// Tokens come from Android's AccountManager, for a Google-type account it holds; the scope is the
// token type asked for.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;

public final class GoogleAuthUtil {

    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private GoogleAuthUtil() {}

    /** When the user must first agree, throws UserRecoverableAuthException with the intent to ask. */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        return getToken(context, accountName, scope, false);
    }

    /**
     * As getToken, for background use: when the user must first agree, AccountManager also posts a
     * notification that asks. extras and callback are not used.
     */
    public static String getTokenWithNotification(Context context, String accountName, String scope, Bundle extras,
            Intent callback) throws IOException, UserRecoverableAuthException, GoogleAuthException {
        return getToken(context, accountName, scope, true);
    }

    private static String getToken(Context context, String accountName, String scope, boolean notifyAuthFailure)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        AccountManager accountManager = AccountManager.get(context);
        Account account = null;
        for (Account a : accountManager.getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            if (a.name.equals(accountName)) {
                account = a;
            }
        }
        if (account == null) {
            throw new GoogleAuthException("BadUsername");
        }

        Bundle result;
        try {
            result = accountManager.getAuthToken(account, scope, null, notifyAuthFailure, null, null).getResult();
        } catch (OperationCanceledException e) {
            throw new GoogleAuthException("Canceled");
        } catch (AuthenticatorException e) {
            throw new GoogleAuthException(String.valueOf(e.getMessage()));
        }

        Intent intent = result.getParcelable(AccountManager.KEY_INTENT);
        if (intent != null) {
            throw new UserRecoverableAuthException("NeedPermission", intent);
        }
        return result.getString(AccountManager.KEY_AUTHTOKEN);
    }
}
