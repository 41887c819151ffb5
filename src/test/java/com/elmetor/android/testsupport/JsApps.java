package com.elmetor.android.testsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.elmetor.android.PebbleApplication;
import com.elmetor.android.stubs.StandInWatch;
import com.elmetor.android.ui.webapps.JsKit;
import com.elmetor.android.ui.webapps.JsKitAccessor;
import com.elmetor.android.ui.webapps.PebbleNoUiWebappActivity;
import com.elmetor.android.ui.webapps.WebappRunHost;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.URI;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Watchapp JavaScript for the webapp tests: installs a JS app's folder the way BundleTransferTask
 * does, runs the webapp activity the app asked Android to start, and plays the page's part
 * (under Robolectric the WebView runs no JavaScript) through the page's bridge object.
 */
public final class JsApps {

    private JsApps() {
    }

    /** Writes appinfo.json and the script into the app's folder and lets JsKit rescan. */
    public static JsKit.JsInstalledApplicationInfo install(UUID uuid, String name, JSONObject appKeys) throws Exception {
        JSONObject info = new JSONObject()
                .put("uuid", uuid.toString())
                .put("shortName", name)
                .put("longName", name)
                .put("companyName", "Tests")
                .put("versionLabel", "1.0")
                .put("versionCode", 1)
                .put("capabilities", new JSONArray().put("configurable"))
                .put("appKeys", appKeys);
        File dir = new File(JsKit.appDirAbsPathForAppIdentifier(name + "-1.0"));
        FileUtils.writeStringToFile(new File(dir, JsKit.JS_APP_INFO_FILE_NAME), info.toString(), "UTF-8");
        FileUtils.writeStringToFile(new File(dir, JsKit.JS_APP_SCRIPT_FILE_NAME),
                "// the watchapp's script\n", "UTF-8");
        JsKit.jsKitAccess().rescanForInstalledWebApps();
        return JsKit.installedWebappsInfoForUuid(uuid);
    }

    /** Waits for the next intent the app starts an activity with, and builds that activity (of the given class). */
    public static <T extends Activity> T runStartedActivity(Class<T> activityClass) throws Exception {
        return startedActivity(activityClass).setup().get();
    }

    /** A controller for the activity of the next intent the app starts an activity with (of the given class). */
    public static <T extends Activity> ActivityController<T> startedActivity(Class<T> activityClass) throws Exception {
        WatchTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
            }
        });
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity was started", intent);
        assertEquals(activityClass.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(activityClass, intent);
    }

    /** The newest no-UI webapp in the application's list. */
    public static WebappRunHost lastNoUiWebapp() {
        return (WebappRunHost) PebbleApplication.currentSelfReference().noUiAppsListLockedAccessWithResult(
                new PebbleApplication.IWebappRunHostListOperator() {
                    @Override
                    public Object operatingUnderLock(List<WebappRunHost> list, Object... data) {
                        return list.isEmpty() ? null : list.get(list.size() - 1);
                    }
                });
    }

    /** The page's bridge object: the JavaScript interface the app put into the webapp's WebView. */
    public static JsKitAccessor bridge(WebappRunHost webapp) {
        return (JsKitAccessor) shadowOf(webapp.getWebView()).getJavascriptInterface("Pebble");
    }

    /**
     * What the startup page's bootstrap does once loaded: it reports itself, gets
     * loadScript(url) back, pre-registers the app and, once the app script loaded from that
     * url, signals it.
     */
    public static void bootPage(WebappRunHost webapp) throws Exception {
        WebView webView = webapp.getWebView();
        JsKitAccessor bridge = bridge(webapp);
        bridge.startupScriptHasLoaded(shadowOf(webView).getLastLoadedUrl());
        String call = awaitLoadedUrl(webView, "javascript:loadScript(");
        String scriptUrl = new JSONArray("[" + call.substring("javascript:loadScript(".length(), call.length() - 1) + "]").getString(0);
        bridge.privateFnLocalStorageReadAll_AtPreregistrationStage(scriptUrl);
        assertTrue("no script at " + scriptUrl, new File(URI.create(scriptUrl)).isFile());
        bridge.signalAppScriptLoadedByBootstrap(true);
    }

    /** The watchapp starts on the watch; runs the no-UI webapp the app starts for its script and boots the page. */
    public static WebappRunHost runScript(StandInWatch watch, UUID uuid) throws Exception {
        watch.startApp(uuid);
        runStartedActivity(PebbleNoUiWebappActivity.class);
        WebappRunHost script = lastNoUiWebapp();
        bootPage(script);
        return script;
    }

    /** Runs the main looper until the WebView was last asked to load a url starting with the prefix. */
    public static String awaitLoadedUrl(final WebView webView, final String prefix) throws Exception {
        WatchTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                String url = shadowOf(webView).getLastLoadedUrl();
                return url != null && url.startsWith(prefix);
            }
        });
        String url = shadowOf(webView).getLastLoadedUrl();
        assertTrue("the page never got " + prefix + "; last: " + url, url != null && url.startsWith(prefix));
        return url;
    }

    /** The payload of the last jskitSignalEvent(type, payload) the page got, once that event is of the type. */
    public static JSONObject awaitEvent(WebView webView, String type) throws Exception {
        String url = awaitLoadedUrl(webView, "javascript:jskitSignalEvent(" + JSONObject.quote(type) + ",");
        String args = url.substring("javascript:jskitSignalEvent(".length(), url.length() - 1);
        return new JSONArray("[" + args + "]").getJSONObject(1);
    }

    /** Waits until the stand-in watch got an app message, and returns the last one. */
    public static StandInWatch.AppMessage awaitAppMessage(final StandInWatch watch) throws Exception {
        assertTrue("the watch got no app message", WatchTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (watch) {
                    return !watch.appMessages.isEmpty();
                }
            }
        }));
        synchronized (watch) {
            return watch.appMessages.get(watch.appMessages.size() - 1);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
