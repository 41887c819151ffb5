/*
 * Lists what WebappSupport and JsKit need from a webapp host: identity, backing context, WebView
 * access, URL loading, and lifecycle callbacks; WebappGenericBaseFragment implements it.
 */
package com.elmetor.android.ui.webapps;

import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;

import com.elmetor.android.events.AppMessageReceivedEvent;

import java.util.UUID;

public interface WebappRunHost {

    void runDelayedConstruction();

    /**
     * Receives the URL-encoded JSON payload whose loadUrl key names the page to load.
     */
    void onBootstrapScriptLoadedAndReady(String extraDataFromJsLoading);

    long getWebappProcessId();

    WebappSupport getPrivateWebAppSupportObject();

    JsKitAccessor getPrivateJsKitAccess();

    Context getBackingContext();

    String lastUrlStringLoaded();

    UUID clientUuid();

    String clientUuidAsString();

    void loadUrl(String urlString);

    void loadUrlNoBootstrapScripts(String urlString);

    void reloadExistingDOM();

    WebView getWebView();

    void onAppMessageReceivedEventAdditionalProcessing(AppMessageReceivedEvent event);

    void onResume();

    void onPause();

    void onStop();

    void onCreate(Bundle savedInstanceState);

    void onDestroy();

    void onSaveInstanceState(Bundle outState);

}
