/*
 * Serves as the JavaScript bridge for one hosted webapp: each @JavascriptInterface method forwards
 * to the shared JsKit.jsKitAccess() object, and most calls are tagged with the host's UUID string
 * so JsKit can tell clients apart. The host is held weakly, and once it is collected the tag
 * becomes null and is passed on as null. registerJavascriptAppinfo merges app info into
 * per-instance blocks and, when the app keys change, updates this client's message translator.
 * Loading runs startupScriptHasLoaded and then signalAppScriptLoadedByBootstrap, which registers
 * or looks up the app UUID and queues a ready event when a watch is connected.
 */
package com.elmetor.android.ui.webapps;

import com.elmetor.android.PebbleApplication;
import com.elmetor.android.core.PebbleConnection;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * JsKitAccessor.java
 * POJO generic implementation
 */
public class JsKitAccessor implements JsKitApi.JsKitApiExternal {

    /**
     * Held weakly so the accessor does not keep the host alive; every caller-id lookup reads it
     * afresh and yields null once it has been cleared.
     */
    protected final WeakReference<WebappRunHost> mHostedAndroidWebappRef;

    /**
     * Accumulates every app info JSON registered through this accessor; its keysUpdateSerial is
     * compared before and after each merge to detect changed app keys.
     */
    protected PebbleBabel.AppInfoBlocks mRegisteredJavascriptAppinfo =
            new PebbleBabel.AppInfoBlocks();

    public JsKitAccessor() {
        // With no host, both caller-id methods always return null, and nothing is registered with
        // JsKit.
        mHostedAndroidWebappRef = new WeakReference<WebappRunHost>(null);
    }

    /**
     *
     * @param hostedAndroidWebapp the WebappRunHost instance this is hosting
     */
    public JsKitAccessor(WebappRunHost hostedAndroidWebapp) {
        mHostedAndroidWebappRef = new WeakReference<WebappRunHost>(hostedAndroidWebapp);

        // Registers the host with JsKit; later calls identify this client by the host's UUID
        // string.
        JsKit.jsKitAccess().registerWebclient(hostedAndroidWebapp);
    }

    /**
     *
     * @return generated UUID of hosted webapp
     */
    public UUID hostedWebappCallerId() {
        // Used where a UUID object is needed, such as the ready-event delivery target; null once
        // the host is collected.
        UUID callerUuidOrNull = null;

        WebappRunHost webappHost = mHostedAndroidWebappRef.get();
        if (webappHost != null) {
            callerUuidOrNull = webappHost.clientUuid();
        }

        return callerUuidOrNull;
    }

    /**
     *
     * @return generated UUID of hosted webapp
     */
    public String hostedWebappCallerIdString() {
        // This string is the tag passed as the first argument of most JsKit calls below; it is
        // null once the host is collected.
        String callerUuidOrNull = null;

        WebappRunHost webappHost = mHostedAndroidWebappRef.get();
        if (webappHost != null) {
            callerUuidOrNull = webappHost.clientUuidAsString();
        }

        return callerUuidOrNull;
    }

    @Override
    @android.webkit.JavascriptInterface
    public String registerJavascriptAppinfo(String appInfoJsonString) {

        PebbleWebappBaseActivity.LogSimpleDebug("[%s::%s] : appInfoJsonString: %s",
                JsKit.class.getSimpleName(), mRegisteredJavascriptAppinfo,
                appInfoJsonString == null ? "null" : appInfoJsonString);

        // Serial taken before the merge; a different value afterwards means
        // appendNewDataToAppInfoBlocks changed the key mappings.
        long detectAppKeyChange = mRegisteredJavascriptAppinfo.keysUpdateSerial;

        //append, or override if needed
        mRegisteredJavascriptAppinfo = PebbleBabel.appendNewDataToAppInfoBlocks(
                mRegisteredJavascriptAppinfo, appInfoJsonString);

        // Stays null unless the keys changed and a translator exists for this client, so a repeat
        // registration with unchanged keys returns null.
        String newRegisteredJsAppUuidString = null;
        //detect if the app keys changed and update this client's translator if they did
        if (detectAppKeyChange != mRegisteredJavascriptAppinfo.keysUpdateSerial) {
            PebbleBabel translatorSpecificToMyClient = JsKit.jsKitAccess().
                    getMessageTranslatorForClient(hostedWebappCallerIdString());
            if (translatorSpecificToMyClient != null) {
                // The translator gets the new key mappings first, then switches its active app
                // UUID to the one inside the merged blocks.
                translatorSpecificToMyClient.addAppMappingsFromInnerKeysSubblock(
                        mRegisteredJavascriptAppinfo.keysMapBlock);
                translatorSpecificToMyClient.updateActiveAppUuidToAppUuidInsideTheBlock(
                        mRegisteredJavascriptAppinfo);

                try {
                    // A missing uuid yields null through optString's default; any exception is
                    // swallowed and also leaves null.
                    newRegisteredJsAppUuidString = mRegisteredJavascriptAppinfo.infoBlock.optString(
                            "uuid", null);
                } catch (Exception e) {
                }
            }
        }

        // Always forwards the raw JSON, whether or not a UUID was found.
        JsKit.jsKitAccess().registerJavascriptAppinfo(hostedWebappCallerIdString(),
                appInfoJsonString, newRegisteredJsAppUuidString);

        return newRegisteredJsAppUuidString;
    }

    public void signalWebappRunHostOnCreate() {
        // Marks this client Created in JsKit; resume and pause below switch it to Running and
        // Paused.
        JsKit.jsKitAccess().changeSelfWebappProcessState(
                hostedWebappCallerIdString(),
                JsKit.WebviewClientPack.WebappProcessState.Created);
    }

    /**
     *
     * @param fullTeardown force full teardown
     */
    public void signalWebappRunHostOnDestroy(boolean fullTeardown) {
        // Destruction goes through its own JsKit method, which also receives the fullTeardown
        // flag, rather than through a state change.
        JsKit.jsKitAccess().signalWebappRunHostOnDestroy(
                hostedWebappCallerIdString(), fullTeardown);
    }

    public void signalWebappRunHostOnResume() {
        JsKit.jsKitAccess().changeSelfWebappProcessState(hostedWebappCallerIdString(),
                JsKit.WebviewClientPack.WebappProcessState.Running);
    }

    public void signalWebappRunHostOnPause() {
        JsKit.jsKitAccess().changeSelfWebappProcessState(hostedWebappCallerIdString(),
                JsKit.WebviewClientPack.WebappProcessState.Paused);
    }

    /**
     * Start and stop send nothing to JsKit.
     */
    public void signalWebappRunHostOnStart() {
    }

    public void signalWebappRunHostOnStop() {
    }

    @Override
    @android.webkit.JavascriptInterface
    public void showToast(String toast) {
        // Unlike most calls here, toasts and HTTP execution are not tagged with a caller id.
        JsKit.jsKitAccess().showToast(toast);
    }

    @Override
    @android.webkit.JavascriptInterface
    public void executeHttp(String arguments) {
        JsKit.jsKitAccess().executeHttp(arguments);
    }

    @Override
    @android.webkit.JavascriptInterface
    public void jsTimerTriggered(String timerContextData) {
        JsKit.jsKitAccess().jsTimerTriggered(hostedWebappCallerIdString(), timerContextData);
    }

    @Override
    @android.webkit.JavascriptInterface
    public String httpGetInitiate(String url, String customHeaders, String replyUUIDTag) {
         // HTTP requests are tagged with this client's id, and the caller's replyUUIDTag is
         // forwarded unchanged; the returned string comes from JsKit.
         return JsKit.jsKitAccess().httpGetInitiate(hostedWebappCallerIdString(),
             url, customHeaders, replyUUIDTag);
    }

    @Override
    @android.webkit.JavascriptInterface
    public String httpPostInitiateKeyValueData(String url, String customHeaders,
            String dataKeyValuePairsJson, String replyUUIDTag) {
         return JsKit.jsKitAccess().httpPostInitiateKeyValueData(hostedWebappCallerIdString(),
            url, customHeaders, dataKeyValuePairsJson, replyUUIDTag);
    }

    @Override
    @android.webkit.JavascriptInterface
    public String httpPostInitiateBodyAsData(String url, String customHeaders,
            String dataAsBody, String replyUUIDTag) {
        return JsKit.jsKitAccess().httpPostInitiateBodyAsData(hostedWebappCallerIdString(),
                url, customHeaders, dataAsBody, replyUUIDTag);
    }

    @Override
    @android.webkit.JavascriptInterface
    public void showSimpleNotificationOnPebble(String title, String text) {
        // Watch notifications carry no caller id.
        JsKit.jsKitAccess().showSimpleNotificationOnPebble(title, text);
    }

    @Override
    @android.webkit.JavascriptInterface
    public void showNotificationOnPebble(String jsonStringData) {
        JsKit.jsKitAccess().showNotificationOnPebble(jsonStringData);
    }

    @Override
    @android.webkit.JavascriptInterface
    public void sendStartWatchAppMessage() {
        // Without an explicit UUID, JsKit receives only the caller id; the overload below adds an
        // override UUID.
        JsKit.jsKitAccess().sendStartWatchAppMessage(hostedWebappCallerIdString());
    }

    @Override
    @android.webkit.JavascriptInterface
    public void sendStartWatchAppMessage(String deliberatelyOverriddenWatchAppUuidString) {
        JsKit.jsKitAccess().sendStartWatchAppMessage(hostedWebappCallerIdString(),
                deliberatelyOverriddenWatchAppUuidString);
    }

    @Override
    @android.webkit.JavascriptInterface
    public String sendAppMessageString(String fromWatchAppUUID, String sendableMessage) {
        return JsKit.jsKitAccess().sendAppMessage(hostedWebappCallerIdString(),
                fromWatchAppUUID, sendableMessage);
    }

    @Override
    @android.webkit.JavascriptInterface
    public String sendAppMessageString(String sendableMessage) {
        // Delegates with a null source UUID, leaving the choice of watch app to JsKit.
        return sendAppMessageString(null, sendableMessage);
    }

    @Override
    @android.webkit.JavascriptInterface
    public String getExtensions() {
        // Extensions and version code are global and take no caller id; the tokens below are
        // requested per client.
        return JsKit.jsKitAccess().getExtensions();
    }

    @Override
    @android.webkit.JavascriptInterface
    public int getVersionCode() {
        return JsKit.jsKitAccess().getVersionCode();
    }

    @Override
    @android.webkit.JavascriptInterface
    public String getAccountToken() {
        return JsKit.jsKitAccess().getAccountToken(hostedWebappCallerIdString());
    }

    @Override
    @android.webkit.JavascriptInterface
    public String getWatchToken() {
        return JsKit.jsKitAccess().getWatchToken(hostedWebappCallerIdString());
    }

    /**
     *
     * @param url a well-formatted url, containing URLEncoded requestParams data
     * @return a map with key values for each param from the url; the values stay URL-encoded
     *      (WebappRunHost.onBootstrapScriptLoadedAndReady decodes them)
     * @throws UnsupportedEncodingException
     */
    protected static Map<String,List<String>> getUrlParameters(String url)
            throws UnsupportedEncodingException {
        Map<String,List<String>> params = new HashMap<String,List<String>>();
        String [] urlParts = url.split("\\?");
        if (urlParts.length > 1) {
            String query = urlParts[1];
            for (String param : query.split("&")) {
                // The limit of 2 keeps any '=' inside the value, so "k=a=b" maps k to "a=b".
                String[] pair = param.split("=", 2);
                String key = URLDecoder.decode(pair[0], "UTF-8");
                String value = "";
                if (pair.length > 1) {
                    value = pair[1];
                }

                List<String> values = params.get(key);
                if (values == null) {
                    values = new ArrayList<String>();
                    params.put(key, values);
                }
                values.add(value);
            }
        }

        return params;
    }

    /**
     *
     * @param pproxyUrl - the url of the loaded startup script
     */
    @Override
    @android.webkit.JavascriptInterface
    public void startupScriptHasLoaded(String pproxyUrl) {
        // Stays null if the URL is malformed or has no params value; loading still continues.
        String extraDataForLoading = null;
        try {
            URL srcUrlObj = new URL(pproxyUrl);
            Map<String,List<String>> paramsMap = getUrlParameters(srcUrlObj.toString());
            List<String> dataParamValue = paramsMap.get("params");
            // Only the first params value is used.
            if (dataParamValue != null && dataParamValue.size() > 0) {
                //the webapp sets extra param -> the app code to decide what to do
                extraDataForLoading = dataParamValue.get(0);
            }
        } catch (Exception epe) {
            //do nothing
        }

        final WebappRunHost webappHost = mHostedAndroidWebappRef.get();
        if (webappHost != null) {

            // Final copy for capture by the Runnable; the host callback runs on a worker thread,
            // so it may run before or after the JsKit notification below.
            final String extraDataForLoadingParam = extraDataForLoading;
            PebbleApplication.MainWorkerThreadsExecutorService().execute(new Runnable() {
                @Override
                public void run() {
                    webappHost.onBootstrapScriptLoadedAndReady(extraDataForLoadingParam);
                }
            });
        }

        // Sent even when the host is gone, with a null caller id and the original URL.
        JsKit.jsKitAccess().startupScriptHasLoaded(
                hostedWebappCallerIdString(), pproxyUrl, true);
    }

    /**
     *
     * @param internallyRegisterWebapp - true to register the hosted webapp's app info from
     *      native code, using the app info json loaded by the host
     */
    @Override
    @android.webkit.JavascriptInterface
    public void signalAppScriptLoadedByBootstrap(boolean internallyRegisterWebapp) {
        String newRegisteredJsAppUuidString = null;

        if (internallyRegisterWebapp) {
            try {
                // A host that is not a NoUiWebappBase throws ClassCastException here, which is
                // caught, so the code falls back to the active app UUID below.
                NoUiWebappBase appRef = (NoUiWebappBase)mHostedAndroidWebappRef.get();
                if (appRef != null) {
                    newRegisteredJsAppUuidString = registerJavascriptAppinfo(
                            appRef.loadAppInfoJsonAsString());
                }
            } catch (Exception e) {
            }
        }

        //no uuid from registration: fall back to the currently active app uuid
        if (newRegisteredJsAppUuidString == null) {
            // Also reached when registration returned null because the keys did not change.
            UUID newRegisteredJsAppUuid = JsKit.jsKitAccess().currentActiveAppUuid(hostedWebappCallerIdString());
            if ( newRegisteredJsAppUuid != null) {
                newRegisteredJsAppUuidString = newRegisteredJsAppUuid.toString();
            }
        }

        // A ready event is queued only while a watch is connected; it targets this client's UUID
        // and carries the connected device's address when that can be read.
        if (PebbleConnection.isConnected()) {
            JsKit.JsPIPCDeliveryAgentInstance mailman =
                    new JsKit.JsPIPCWebappReadyEventDeliveryAgent();
            mailman.setContextTarget(hostedWebappCallerId());

            try {
                // A failure here leaves the agent without context data; the task is still queued.
                mailman.setContextData(PebbleConnection.getConnectedDevice().getAddress());
            } catch (Exception e) {
            }

            JsKit.JsPseudoIPCDeliveryTask mailmanTask = new JsKit.JsPseudoIPCDeliveryTask(mailman);
            // The task is handed to the worker executor before startExecuting is called on the
            // agent.
            PebbleApplication.MainWorkerThreadsExecutorService().execute(mailmanTask);

            mailman.startExecuting();
        }

        // Always sent, with whatever UUID string was found, which may be null.
        JsKit.jsKitAccess().signalAppScriptLoadedByBootstrap( hostedWebappCallerIdString(),
                internallyRegisterWebapp, newRegisteredJsAppUuidString);
    }

    @Override
    @android.webkit.JavascriptInterface
    public String loadURL(String url) {
        if (url != null && (url.toLowerCase().startsWith("http") || url.toLowerCase().endsWith("html"))) {
            return loadUrlNoBootstrap(url);
        } else {
            return JsKit.jsKitAccess().loadUrl(hostedWebappCallerIdString(), url, true);
        }
    }

    @Override
    @android.webkit.JavascriptInterface
    public String openURL(String url) {
        //equivalent to loadURL
        return loadURL(url);
    }

    @Override
    @android.webkit.JavascriptInterface
    public String loadUrlNoBootstrap(String url) {
        // Passes false as the bootstrap flag, where loadURL passes true for non-web URLs.
        return JsKit.jsKitAccess().loadUrl(hostedWebappCallerIdString(), url, false);
    }

    @Override
    @android.webkit.JavascriptInterface
    public void clientClose(String receivedRemoteData) {
        // The two-argument close also forwards overrideKeyDataTransmission to JsKit.
        JsKit.jsKitAccess().clientClose(hostedWebappCallerIdString(), receivedRemoteData);
    }

    @Override
    @android.webkit.JavascriptInterface
    public void clientClose(String receivedRemoteData, String overrideKeyDataTransmission) {
        JsKit.jsKitAccess().clientClose(
                hostedWebappCallerIdString(), receivedRemoteData, overrideKeyDataTransmission);
    }

    @Override
    @android.webkit.JavascriptInterface
    public String nativeSettingWrite(String storableKey, String storeableValue) {
        // Native settings calls are all scoped by the caller id and return JsKit's result
        // unchanged.
        return  JsKit.jsKitAccess().
                nativeSettingWrite(hostedWebappCallerIdString(), storableKey, storeableValue);
    }

    @Override
    @android.webkit.JavascriptInterface
    public String nativeSettingWriteWithOptions(
            String storableKey, String storeableValue, String storeOptions) {
        return  JsKit.jsKitAccess().nativeSettingWriteWithOptions(
                hostedWebappCallerIdString(), storableKey, storeableValue, storeOptions);
    }

    @Override
    @android.webkit.JavascriptInterface
    public String nativeSettingRemove(String keyToRemove) {
        return JsKit.jsKitAccess().
                nativeSettingRemove(hostedWebappCallerIdString(), keyToRemove);
    }

    @Override
    @android.webkit.JavascriptInterface
    public String nativeSettingRemoveWithOptions(String keyToRemove, String removeOptions) {
        return JsKit.jsKitAccess().nativeSettingRemoveWithOptions(
                hostedWebappCallerIdString(), keyToRemove, removeOptions);
    }

    @Override
    @android.webkit.JavascriptInterface
    public String nativeSettingRead(String keyToSearch) {
        return JsKit.jsKitAccess().
                nativeSettingRead(hostedWebappCallerIdString(), keyToSearch);
    }

    @Override
    @android.webkit.JavascriptInterface
    public String nativeSettingReadWithOptions(String keyToSearch, String privilegedOptions) {
        return JsKit.jsKitAccess().nativeSettingReadWithOptions(
                hostedWebappCallerIdString(), keyToSearch, privilegedOptions);
    }

    @Override
    @android.webkit.JavascriptInterface
    public void privateFnConfirmReadySignal() {
        // Ready confirmation, heartbeats and pong are tagged with this client's id.
        JsKit.jsKitAccess().privateFnConfirmReadySignal(hostedWebappCallerIdString());
    }

    @Override
    @android.webkit.JavascriptInterface
    public void privateFnHeartbeatPeriodic() {
        JsKit.jsKitAccess().privateFnHeartbeatPeriodic(hostedWebappCallerIdString());
    }

    /**
     *
     * @param overrideData - optional data
     */
    @Override
    @android.webkit.JavascriptInterface
    public void pong(String overrideData) {
        JsKit.jsKitAccess().pong(hostedWebappCallerIdString(), overrideData);
    }

    /**
     * Sets a value in the proxied HTML localStorage.
     *
     * @param key a storable key
     * @param value a string data item that you want to store
     */
    @Override
    @android.webkit.JavascriptInterface
    public void privateFnSetProxyHtmlLocalStorageValue(String key, String value) {
        // The proxied HTML localStorage is not scoped by caller id, unlike the
        // privateFnLocalStorage methods below.
        JsKit.jsKitAccess().privateFnSetProxyHtmlLocalStorageValue(key, value);
    }

    /**
     * Resets the proxied HTML localStorage.
     */
    @Override
    @android.webkit.JavascriptInterface
    public void privateFnResetProxyHtmlLocalStorage() {
        JsKit.jsKitAccess().privateFnResetProxyHtmlLocalStorage();
    }

    //### LocalStorage implementation


    /**
     * localStorage API services: native Local Storage access
     *
     * @param key - unique key
     * @param value - data item to be stored
     */
    @Override
    @android.webkit.JavascriptInterface
    public void privateFnLocalStorageWrite(String key, String value) {
        // Native localStorage calls are tagged with this client's id; after the host is collected
        // that id is null.
        JsKit.jsKitAccess().localStorageWrite(hostedWebappCallerIdString(), key, value);
    }

    /**
     * localStorage API services: native Local Storage read output item, by key
     *
     * @param key - unique key of data item to read
     * @return - the value retrieved from the store
     */
    @Override
    @android.webkit.JavascriptInterface
    public String privateFnLocalStorageRead(String key) {
        return JsKit.jsKitAccess().localStorageRead(hostedWebappCallerIdString(), key);
    }

    /**
     * localStorage API services: native Local Storage read all data items from a certain store
     *
     * @return - all retrieved key-value items
     */
    @Override
    @android.webkit.JavascriptInterface
    public String privateFnLocalStorageReadAll() {
        // Read-all uses the one-argument localStorageRead, with no key.
        return JsKit.jsKitAccess().localStorageRead(hostedWebappCallerIdString());
    }

    /**
     * Registers the hosted webapp's app info, then reads all data items stored for it.
     *
     * @param uriReference - unused
     * @return - all retrieved key-value items, or "{}" on failure
     */
    @Override
    @android.webkit.JavascriptInterface
    public String privateFnLocalStorageReadAll_AtPreregistrationStage(String uriReference) {

        String bbAppUuid = "{}";

        //this stage does a pre-registration of the app Uuid, with a call to
        //  the registerJavascriptAppinfo(..) API call. It uses '.loadAppInfoJsonAsString()'
        //  to fetch the jsAppInfo to register from the hosted webapp.

        try {
            // Registration runs before the read. A missing host skips registration, but the read
            // still happens. A host of another type throws ClassCastException, which skips the
            // read too.
            NoUiWebappBase appRef = (NoUiWebappBase)mHostedAndroidWebappRef.get();
            if (appRef != null) {
                registerJavascriptAppinfo(appRef.loadAppInfoJsonAsString());
            }

            bbAppUuid = JsKit.jsKitAccess().localStorageRead(hostedWebappCallerIdString());
        } catch (Exception eio) {
        }

        return bbAppUuid;
    }

    /**
     * localStorage API services: native Local Storage delete operation for a certain key
     *
     * @param key - unique key to be removed
     */
    @Override
    @android.webkit.JavascriptInterface
    public void privateFnLocalStorageRemove(String key) {
        // Remove and clear take the same caller id as reads and writes.
        JsKit.jsKitAccess().localStorageRemove( hostedWebappCallerIdString(), key);
    }

    /**
     * localStorage API services: native Local Storage - delete all data items from a certain store
     */
    @Override
    @android.webkit.JavascriptInterface
    public void privateFnLocalStorageClear() {
        JsKit.jsKitAccess().localStorageClear(
                hostedWebappCallerIdString());
    }

}//end: JsKitAccessor.java
