/*
 * Runs the app's account, boot-configuration and locker requests against the server, and turns
 * their responses into stored preferences or listener callbacks. Every authenticated request reads
 * its token from one shared PebblePreferences instance, so the token that onLogin saves is the one
 * later calls send. Asynchronous results come back through DataReceived or
 * HttpHelper.CompletionListener. getLockerData and getUserInfo check connectivity first and throw
 * NoConnectivityException rather than calling back. getUserInfoWait instead blocks the calling
 * thread until a response arrives or the timeout passes.
 */
package com.elmetor.android.util;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.elmetor.android.PebbleApplication;
import com.elmetor.android.redesign.exception.NoConnectivityException;
import com.elmetor.android.redesign.model.BootConfig;
import com.elmetor.android.redesign.model.LockerData;
import com.elmetor.android.redesign.model.UserInfo;

public class PebbleServer {

    private static final String TAG =  PebbleServer.class.getSimpleName();
    /**
     * Shared by every static method. It is built with the no-argument constructor, which uses the
     * application context and never runs initializeDefaultPrefs.
     */
    private static PebblePreferences msPref = new PebblePreferences();

    /** When set, overrides the stored access token returned by currentAccessToken(). */
     public static String TEST_TOKEN = null;

    /**
     * The token is saved before the user-info request so that the request sends it. A null or
     * empty token leaves any stored token in place. The sign-in broadcast below goes out even when
     * there is no connection, because NoConnectivityException is only logged.
     */
    public static void onLogin(Context context,String accessToken) {
        DebugUtils.dlog(TAG, "onLogin: accessToken present:" + !TextUtils.isEmpty(accessToken));

        if (!TextUtils.isEmpty(accessToken)) {
            msPref.setAccessToken(accessToken);
        }

        try {
            PebbleServer.getUserInfo(context, new PebbleServer.DataReceived() {
                @Override
                public void onDataReceived(Object data) {
                    // The id and uid are stored only for a non-null UserInfo. An empty response or
                    // an empty "users" array leaves the previous values untouched.
                    if (data != null) {
                        msPref.setAccountUserId(((UserInfo)data).id);
                        msPref.setAccountUserUid(((UserInfo)data).uid);
                    }
                }
                @Override
                public void onError() {
                    DebugUtils.dlog(TAG, "unable to retrieve user info");
                }
            });
        } catch(NoConnectivityException e) {
            DebugUtils.logException(e);
        }

        // Fire off a broadcast Intent for the rest of the Pebble ecosystem, indicating that the user has signed in.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.elmetor.action.ACTION_SIGNIN"));
    }

    /**
     * @return TEST_TOKEN if set, otherwise the stored access token.
     */
    public static String currentAccessToken() {
        // For example, with TEST_TOKEN "abc" this returns "abc" whatever is stored. With
        // TEST_TOKEN null it returns the stored token, or "" when none is stored.
        return (TEST_TOKEN == null) ?  msPref.getAccessToken() : TEST_TOKEN;
    }

    public static void loadBootConfigurationFromServer(final Context context,
                                                       final HttpHelper.CompletionListener listener) {

        // The URL is read before it is cleared and is captured by the callbacks. That way the same
        // URL can be recorded as the last launched one, but only after its response persists
        // successfully.
        final String url = WebservicesConstants.getPebbleBootConfigUrl();
        WebservicesConstants.clearBootConfigUrl();

        DebugUtils.dlog(TAG, "loadBootConfigurationFromServer: url:" + url);

        HttpHelper.executeGetOnServer(context, url, new HttpHelper.ExecutionStatusListener() {
            @Override
            public void onError(Exception excep) {
                DebugUtils.elog(TAG, "Exception in loadBootConfigurationFromServer", excep);
                // On any request error, the default response from Utils is persisted with
                // isDefault true, so the listener is still notified.
                persistDefaultBootConfigData();
            }

            @Override
            public void onCompleted(String response) {
                persistBootConfigData(response, false);
            }

            private void persistDefaultBootConfigData() {
                String response = Utils.getDefaultBootConfigResponse(context);
                persistBootConfigData(response, true);
            }

            /**
             * Handles persisting the Boot Config data.
             * @param response the response from the server
             */
            private void persistBootConfigData(String response, boolean isDefault) {
                DebugUtils.dlog(TAG, "loadBootConfigurationFromServer: response:" + response);
                // A null or empty response skips parsing but still reaches notifyListener. The
                // listener therefore hears about completion on every path, failed ones included.
                if (!TextUtils.isEmpty(response)) {
                    BootConfig bootConfig = JsonUtils.objectFromJson(response, BootConfig.class);
                    try {
                        // If objectFromJson returns null, the persist call throws
                        // NullPointerException, which the first catch below logs as invalid JSON.
                        BootConfig savedConfig = JsonUtils.objectFromJson(response, BootConfig.class);
                        // The URL is saved as last launched only when persist reports true. A
                        // false result is not logged and does not stop the listener from being
                        // notified.
                        if (savedConfig.persist(context, response, isDefault)) {
                            WebservicesConstants.saveLastLaunchedWithBootConfigUrl(url);
                        }
                    } catch (NullPointerException npe) {
                        DebugUtils.elog(TAG, "Failed to persist BootConfig object (object null; response String from server was not valid json).");
                    } catch (Exception e) {
                        DebugUtils.elog(TAG, "Failed to persist BootConfig object (unknown reason; exc.message = " + e.getMessage());
                    }
                } else {
                    DebugUtils.elog(TAG, "Failed to persist BootConfig object (Response String from server was null)");
                }

                // Even if the BootConfig failed, we complete.
                notifyListener();
            }

            /**
             * Calls onComplete on the listener.
             */
            private void notifyListener() {
                // The listener is optional. A null listener means the load simply finishes without
                // a callback.
                if (listener != null) {
                    listener.onComplete();
                }
            }

        });

    }

    /**
     * Throws before sending anything when Utils reports no connection. If BootConfig has no locker
     * URL, nothing is sent and the listener is never called.
     */
    public static void getLockerData(Context context, final DataReceived listener) throws NoConnectivityException {
        if(!Utils.isConnectionAvailable(context)) {
            throw new NoConnectivityException();
        }

        String url = BootConfig.getLockerUrl(context);
        if (!TextUtils.isEmpty(url)) {

            String token = msPref.getAccessToken();

            HttpHelper.executeGetOnServer(context, url, token, null, new HttpHelper.ExecutionStatusListener() {
                @Override
                public void onError(Exception excep) {
                    DebugUtils.elog(TAG, "Exception in getLockerData", excep);
                    listener.onError();
                }

                @Override
                public void onCompleted(String response) {
                    LockerData data = null;
                    // An empty body produces onDataReceived(null) rather than onError, so
                    // listeners must treat null as "no data".
                    if (!TextUtils.isEmpty(response)) {
                        data = JsonUtils.objectFromJson(response, LockerData.class);
                    }
                    listener.onDataReceived(data);
                }
            });
        } else {
            DebugUtils.elog(TAG, "getLockerData URL is null.");
        }
    }

    /**
     * Posts to the given link with the stored token and passes the raw response string, not a
     * parsed object, to onDataReceived. An empty link sends nothing and calls no listener method.
     */
    public static void addToLocker(final Context context, final String addLink, final DataReceived listener) {
        if (!TextUtils.isEmpty(addLink)) {
            HttpHelper.executePostOnServer(context, addLink, msPref.getAccessToken(), null, new HttpHelper.ExecutionStatusListener() {
                @Override
                public void onError(Exception excep) {
                    DebugUtils.elog(TAG, "Exception in addToLocker", excep);
                    listener.onError();
                }

                @Override
                public void onCompleted(String response) {
                    DebugUtils.elog(TAG, "addToLocker - response:" + response);
                    listener.onDataReceived(response);
                }
            });
        }
    }

    /**
     * Works like addToLocker with the remove link: same token, the raw response string on success,
     * and no call at all for an empty link.
     */
    public static void removeFromLocker(final Context context, final String removeLink, final DataReceived listener) {
        if (!TextUtils.isEmpty(removeLink)) {
            HttpHelper.executePostOnServer(context, removeLink, msPref.getAccessToken(), null, new HttpHelper.ExecutionStatusListener() {
                @Override
                public void onError(Exception excep) {
                    DebugUtils.elog(TAG, "Exception in removeFromLocker", excep);
                    listener.onError();
                }

                @Override
                public void onCompleted(String response) {
                    DebugUtils.elog(TAG, "removeFromLocker - response:" + response);
                    listener.onDataReceived(response);
                }
            });
        }
    }

    public static UserInfo getUserInfoWait(final Context context) {
        // Integer.MAX_VALUE is passed as the timeout, so the wait is effectively unbounded.
        return getUserInfoWait(context, Integer.MAX_VALUE);
    }
    public static UserInfo getUserInfoWait(final Context context, int timeMillis) {
        // A null context falls back to the application context. A non-positive timeMillis becomes
        // Integer.MAX_VALUE, so 0 waits as long as the one-argument overload does.
        final Context rsvcContext = (context == null) ? PebbleApplication.getAppContext() : context;
        final int timeout = (timeMillis > 0) ? timeMillis : Integer.MAX_VALUE;
        final String url = BootConfig.getUserInfoUrl(rsvcContext);
        if (android.text.TextUtils.isEmpty(url)) {
            // An empty URL gives InvalidUserInfo without contacting the server.
            return UserInfo.InvalidUserInfo();
        }

        String atoken = msPref.getAccessToken();
        String token = "0";
        try {
            // A blank stored token is sent as "0". The catch covers a null token, whose trim()
            // would throw.
            token = atoken.trim().isEmpty() ? "0" : atoken;
        } catch (Exception exc) {
            token = "0";
        }

        final String response = HttpHelper.executeWaitGetOnServerAsString(rsvcContext,
                                                          url, token, null, timeout);
        // null is returned only when the helper returns null. Every other failure below yields
        // InvalidUserInfo instead.
        if (response == null) {
            return null;
        }

        try {
            UserInfo data = null;
            if (android.text.TextUtils.isEmpty(response.trim()) == false) {
                final String what = "users";
                // Only the first entry of the "users" array is used. A body listing two users
                // returns the first, while a missing or empty array falls through to
                // InvalidUserInfo.
                UserInfo[] arrayData = JsonUtils.propertyAsObjectFromJson(response, what, UserInfo[].class);
                if (arrayData != null && arrayData.length > 0) {
                    data = arrayData[0];
                }
            }

            if (data != null) {
                return data;
            }
        } catch (Exception exc_ignored) { ; }

        return UserInfo.InvalidUserInfo();
    }

    /**
     * Uses the same "0" token rule as getUserInfoWait. An empty URL sends nothing and calls
     * neither listener method.
     */
    public static void getUserInfo(final Context context, final DataReceived listener) throws NoConnectivityException {
        if(!Utils.isConnectionAvailable(context)) {
            throw new NoConnectivityException();
        }

        String url = BootConfig.getUserInfoUrl(context);
        if (!android.text.TextUtils.isEmpty(url)) {
            String atoken = msPref.getAccessToken();
            String ztoken = "0";
            try {
                ztoken = atoken.trim().isEmpty() ? "0" : atoken;
            } catch (Exception exc) {
                ztoken = "0";
            }
            final String token = ztoken;

            HttpHelper.executeGetOnServer(context, url, token, null, new HttpHelper.ExecutionStatusListener() {
                @Override
                public void onError(Exception excep) {
                    DebugUtils.elog(TAG, "Exception in getLockerData", excep);
                    // Listener calls are wrapped so that an exception thrown by the listener does
                    // not propagate into HttpHelper's callback.
                    try { listener.onError(); } catch (Exception exc_ignored) { ; }
                }

                @Override
                public void onCompleted(String response) {
                    UserInfo data = null;
                    if (!TextUtils.isEmpty(response)) {
                        final String what = "users";
                        UserInfo[] arrayData = JsonUtils.propertyAsObjectFromJson(response, what, UserInfo[].class);
                        if (arrayData != null && arrayData.length > 0) {
                            data = arrayData[0];
                        }
                    }

                    // data stays null for an empty body or an empty "users" array. onLogin relies
                    // on this null to skip storing ids.
                    try { listener.onDataReceived(data); } catch (Exception exc_ignored) { ; }
                }
            });
        } else {
            DebugUtils.elog(TAG, "getUserInfo URL is null.");
        }
    }

    /** Interface for receiving asynchronously requested data from PebbleServer. */
    public interface DataReceived {
        /**
         * The argument may be null. Depending on the call, it is a LockerData, a UserInfo or the
         * raw response String, so receivers cast it accordingly.
         */
        void onDataReceived(Object data);
        /**
         * Called only on request errors, never on an empty response.
         */
        void onError();
    }
}
