package com.elmetor.android.ui.webapps;

/**
 * The JavaScript-facing side of JsKit. A webapp's WebView gets an implementation of
 * JsKitApiExternal (JsKitAccessor) as its JavaScript interface; the startup page's bootstrap
 * script builds the watchapp's "Pebble" object on top of it.
 */
public interface JsKitApi {

    interface JsKitApiExternal {

        String registerJavascriptAppinfo(String appInfoJsonString);

        void showToast(String toast);

        void executeHttp(String arguments);

        void jsTimerTriggered(String timerContextData);

        String httpGetInitiate(String url, String customHeaders, String replyUUIDTag);

        String httpPostInitiateKeyValueData(String url, String customHeaders,
                String dataKeyValuePairsJson, String replyUUIDTag);

        String httpPostInitiateBodyAsData(String url, String customHeaders,
                String dataAsBody, String replyUUIDTag);

        void showSimpleNotificationOnPebble(String title, String text);

        void showNotificationOnPebble(String jsonStringData);

        void sendStartWatchAppMessage();

        void sendStartWatchAppMessage(String deliberatelyOverriddenWatchAppUuidString);

        String sendAppMessageString(String fromWatchAppUUID, String sendableMessage);

        String sendAppMessageString(String sendableMessage);

        String getExtensions();

        int getVersionCode();

        String getAccountToken();

        String getWatchToken();

        void startupScriptHasLoaded(String pproxyUrl);

        void signalAppScriptLoadedByBootstrap(boolean internallyRegisterWebapp);

        String loadURL(String url);

        String openURL(String url);

        String loadUrlNoBootstrap(String url);

        void clientClose(String receivedRemoteData);

        void clientClose(String receivedRemoteData, String overrideKeyDataTransmission);

        String nativeSettingWrite(String storableKey, String storeableValue);

        String nativeSettingWriteWithOptions(String storableKey, String storeableValue,
                String storeOptions);

        String nativeSettingRemove(String keyToRemove);

        String nativeSettingRemoveWithOptions(String keyToRemove, String removeOptions);

        String nativeSettingRead(String keyToSearch);

        String nativeSettingReadWithOptions(String keyToSearch, String privilegedOptions);

        void privateFnConfirmReadySignal();

        void privateFnHeartbeatPeriodic();

        void pong(String overrideData);

        void privateFnSetProxyHtmlLocalStorageValue(String key, String value);

        void privateFnResetProxyHtmlLocalStorage();

        void privateFnLocalStorageWrite(String key, String value);

        String privateFnLocalStorageRead(String key);

        String privateFnLocalStorageReadAll();

        String privateFnLocalStorageReadAll_AtPreregistrationStage(String uriReference);

        void privateFnLocalStorageRemove(String key);

        void privateFnLocalStorageClear();
    }
}
