package com.elmetor.android.redesign.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import com.elmetor.android.R;
import com.elmetor.android.stubs.StandInWatch;
import com.elmetor.android.stubs.StandInWebServer;
import com.elmetor.android.testsupport.AppStorage;
import com.elmetor.android.testsupport.Bundles;
import com.elmetor.android.testsupport.Screens;
import com.elmetor.android.testsupport.WatchTestSupport;
import com.elmetor.android.util.PebbleServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URLEncoder;
import java.util.UUID;
import java.util.concurrent.Callable;

/** The app store page opens from the menu, and each bridge method the page calls does its work. */
@RunWith(RobolectricTestRunner.class)
public class AppStoreFragmentTest {

    private static final String RESPONSE = "javascript:PebbleBridge.handleResponse(";

    private StandInWebServer mServer;
    private WebView mPage;

    @Before
    public void setUp() throws Exception {
        AppStorage.fresh();
        mServer = Screens.serverWithBootConfig();
    }

    @After
    public void tearDown() {
        Screens.tearDown();
        WatchTestSupport.tearDown();
        mServer.stop();
    }

    @Test
    public void storePageBridgeMethodsDoTheirWork() throws Exception {
        StandInWatch watch = WatchTestSupport.connectWatch();
        UUID uuid = UUID.randomUUID();
        mServer.addApp("a1", uuid.toString(), "Store App", "Tests", "watchapp", new Bundles.App(uuid, "Store App").build());
        String token = mServer.signIn("store@test.example");
        PebbleServer.onLogin(RuntimeEnvironment.getApplication(), token);

        HomeActivity home = Screens.home();
        Screens.tapMenu(home, R.id.menu_apps);
        Screens.shown(home, AppStoreFragment.class);
        mPage = home.getAppsWebView();
        assertTrue(shadowOf(mPage).getLastLoadedUrl().startsWith(mServer.baseUrl() + "/appstore/watchapps?access_token=" + token));

        assertTrue(data(call(mServer.bridgeUrl("addToLocker", "a1"))).getBoolean("added_to_locker"));
        assertTrue(mServer.locker.contains("a1"));
        assertTrue(data(call(mServer.bridgeUrl("isAppInLocker", "a1"))).getBoolean("is_app_in_locker"));
        assertEquals("a1", data(call(pageCall("getAppsFromLocker", new JSONObject()))).getJSONArray("locker_apps").getJSONObject(0).getString("id"));

        assertTrue(data(call(mServer.bridgeUrl("loadAppToDeviceAndLocker", "a1"))).getBoolean("loaded_on_device"));
        assertNotNull(watch.findApp(uuid));
        assertEquals("a1", data(call(pageCall("getLoadedAppsFromPebble", new JSONObject()))).getJSONArray("loaded_apps").getJSONObject(0).getString("id"));

        String before = shadowOf(mPage).getLastLoadedUrl();
        shadowOf(mPage).getWebViewClient().shouldOverrideUrlLoading(mPage, mServer.bridgeUrl("unloadAppFromPebble", "a1"));
        Screens.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        Intent delete = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.elmetor.action.WATCHAPP_DELETE", delete.getAction());
        WatchTestSupport.startService(delete);
        assertTrue(data(response(before)).getBoolean("unload_from_device"));
        assertNull(watch.findApp(uuid));

        assertTrue(data(call(mServer.bridgeUrl("removeFromLocker", "a1"))).getBoolean("removed_from_locker"));
        assertFalse(mServer.locker.contains("a1"));
        assertFalse(data(call(mServer.bridgeUrl("isAppInLocker", "a1"))).getBoolean("is_app_in_locker"));
        assertTrue(data(call(pageCall("isConnected", new JSONObject()))).getBoolean("is_connected"));
        assertTrue(data(call(pageCall("closeScreen", new JSONObject()))).getBoolean("closed_screen"));
        assertTrue(home.isFinishing());
    }

    @Test
    public void addAndLoadWithoutAWatchAddsToTheLockerAndReportsTheLoadFailed() throws Exception {
        UUID uuid = UUID.randomUUID();
        mServer.addApp("a2", uuid.toString(), "Offline App", "Tests", "watchface", new Bundles.App(uuid, "Offline App").build());
        PebbleServer.onLogin(RuntimeEnvironment.getApplication(), mServer.signIn("offline@test.example"));
        HomeActivity home = Screens.home();
        Screens.tapMenu(home, R.id.menu_watch_faces);
        Screens.shown(home, AppStoreFragment.class);
        mPage = home.getWatchfacesWebView();

        JSONObject data = call(mServer.bridgeUrl("loadAppToDeviceAndLocker", "a2")).getJSONObject("data");
        assertTrue(data.getBoolean("added_to_locker"));
        assertTrue(mServer.locker.contains("a2"));
        assertFalse(data.getBoolean("loaded_on_device"));
        assertFalse(data.getBoolean("execution_result"));

        // A page outside the store, reached by a link, may not call the app.
        String before = shadowOf(mPage).getLastLoadedUrl();
        shadowOf(mPage).getWebViewClient().onPageStarted(mPage, "https://outside.example/page", null);
        assertTrue(shadowOf(mPage).getWebViewClient().shouldOverrideUrlLoading(mPage, mServer.bridgeUrl("removeFromLocker", "a2")));
        Screens.idle();
        assertEquals(before, shadowOf(mPage).getLastLoadedUrl());
        assertTrue(mServer.locker.contains("a2"));
    }

    /** A link of the page for a bridge method that takes no store item. */
    private static String pageCall(String method, JSONObject args) throws Exception {
        args.put("methodName", method).put("callbackId", 1).put("data", new JSONObject());
        return "pebble-method-call-js-frame://method=" + method + "&args=" + URLEncoder.encode(args.toString(), "UTF-8");
    }

    /** The page follows the link; the app answers it through PebbleBridge.handleResponse. */
    private JSONObject call(String link) throws Exception {
        String before = shadowOf(mPage).getLastLoadedUrl();
        assertFalse(shadowOf(mPage).getWebViewClient().shouldOverrideUrlLoading(mPage, link));
        return response(before);
    }

    private JSONObject response(final String before) throws Exception {
        assertTrue(WatchTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                String url = shadowOf(mPage).getLastLoadedUrl();
                return url != before && url.startsWith(RESPONSE);
            }
        }));
        String url = shadowOf(mPage).getLastLoadedUrl();
        return new JSONObject(url.substring(RESPONSE.length(), url.length() - 2));
    }

    /** The data of a response that reports success. */
    private static JSONObject data(JSONObject response) throws Exception {
        assertTrue(response.toString(), response.getJSONObject("data").getBoolean("execution_result"));
        return response.getJSONObject("data");
    }
}
