package com.elmetor.android.ui.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elmetor.android.R;
import com.elmetor.android.stubs.AppStart;
import com.elmetor.android.stubs.ImplicitServiceIntents;
import com.elmetor.android.stubs.StandInWatch;
import com.elmetor.android.stubs.StandInWebServer;
import com.elmetor.android.testsupport.AppStorage;
import com.elmetor.android.testsupport.Bundles;
import com.elmetor.android.testsupport.Screens;
import com.elmetor.android.testsupport.SetupScenes;
import com.elmetor.android.testsupport.WatchTestSupport;
import com.elmetor.android.ui.setup.model.SetupCommand;
import com.elmetor.android.ui.setup.model.SetupSceneType;
import com.elmetor.android.util.PebblePreferences;
import com.elmetor.android.util.WebservicesConstants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The setup apps scene migrates the watch's apps through the server and the migrate / get-some-apps pages. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ImplicitServiceIntents.class)
public class SetupPebbleAppsFragmentTest {

    private static final UUID WEATHER = UUID.fromString("1f0b0701-cc8f-47ec-86e7-7181397f9a11");
    private static final UUID FRESH = UUID.fromString("2f0b0701-cc8f-47ec-86e7-7181397f9a22");
    private static final UUID HOMEBREW = UUID.fromString("3f0b0701-cc8f-47ec-86e7-7181397f9a33");

    private final AppStart mFlow = new AppStart();
    private StandInWebServer mServer;

    @After
    public void tearDown() {
        WatchTestSupport.tearDown();
        mServer.stop();
    }

    private SetupActivity setup() {
        return (SetupActivity) mFlow.foreground();
    }

    private void awaitScene(final SetupSceneType scene, final int subscene, long timeoutMillis) throws Exception {
        assertTrue("expected " + scene + " but the stack is " + SetupScenes.stack(), mFlow.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return SetupScenes.isShown(setup(), scene, subscene);
            }
        }, timeoutMillis));
    }

    private WebView awaitPage(final String path) throws Exception {
        final WebView web = (WebView) SetupScenes.view(setup(), R.id.webView);
        assertTrue(mFlow.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The scene shows the page after a 2 s delay on the main looper's clock.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return String.valueOf(shadowOf(web).getLastLoadedUrl()).startsWith(mServer.baseUrl() + path);
            }
        }, 20000));
        return web;
    }

    /** What the page does when a link is followed: the page's own URL goes to the scene's web client. */
    private static void follow(WebView web, String url) {
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.shouldOverrideUrlLoading(web, url);
    }

    /** The page's link whose text is the label. */
    private static String link(String pageUrl, String label) throws Exception {
        InputStream in = new URL(pageUrl).openStream();
        String html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        Matcher m = Pattern.compile("<a href=\"([^\"]*)\">" + label + "</a>").matcher(html);
        assertTrue(html, m.find());
        return m.group(1).replace("&amp;", "&");
    }

    private static StandInWatch.App installed(int bank, UUID uuid, String name) {
        StandInWatch.App app = new StandInWatch.App();
        app.bank = bank;
        app.installId = bank + 1;
        app.uuid = uuid;
        app.name = name;
        app.company = "Tests";
        app.versionMajor = 1;
        return app;
    }

    @Test
    public void theAppsSceneUpgradesTheWatchsAppsFromTheLocker() throws Exception {
        AppStorage.fresh();
        mServer = Screens.serverWithBootConfig();
        mServer.addFirmware("v1_5", "release-v2", "v2.2.0", 1400000000L, false, Bundles.pbz("v1_5", false));
        new PebblePreferences().setStringData(WebservicesConstants.PREF_KEY_FIRMWARE_URL, mServer.baseUrl());
        mServer.addApp("weather", WEATHER.toString(), "Weather", "Tests", "watchapp", new Bundles.App(WEATHER, "Weather 2").build());
        mServer.addApp("fresh", FRESH.toString(), "Fresh Face", "Tests", "watchface", new Bundles.App(FRESH, "Fresh Face").build());
        PebblePreferences.pebblePreferences().setAccessToken(mServer.signIn("me@user.example"));
        // The watch has an old build of a store app and an app the store doesn't know.
        StandInWatch watch = WatchTestSupport.attachWatch();
        watch.apps.add(installed(0, WEATHER, "Weather"));
        watch.apps.add(installed(1, HOMEBREW, "Homebrew"));

        // A signed-in user's setup: the account scene is done at once and the bonded watch gets connected.
        mFlow.launch(new Intent(RuntimeEnvironment.getApplication(), SetupActivity.class)
                .putExtra("com.elmetor.extra.SETUP_FLAGS", SetupCommand.ALL.ord));
        awaitScene(SetupSceneType.FW_UPDATING, R.layout.onboard_scn_check_for_updates, 20000);
        SetupScenes.tap(setup(), R.id.onb_update_btn_check_now);
        awaitScene(SetupSceneType.FW_UPDATING, R.layout.onboard_scn_check_for_updates_complete, 20000);
        SetupScenes.tap(setup(), R.id.onb_s3_2_btn_continue);

        // The scene reads the watch's apps and posts them to apps/uuid_upgrades, then shows the migrate page.
        awaitScene(SetupSceneType.PEBBLE_APPS, R.layout.faux_onboard_scn_check_for_apps, 20000);
        SetupScenes.tap(setup(), R.id.fonb_app_install_btn_check_now);
        awaitScene(SetupSceneType.PEBBLE_APPS, R.layout.faux_onboard_scn_check_for_apps_server_results, 20000);
        WebView web = awaitPage("/onboarding/migrate");
        String migratePage = shadowOf(web).getLastLoadedUrl();
        assertEquals(2, mServer.postedUpgradeUuids.size());
        assertTrue(mServer.postedUpgradeUuids.contains(WEATHER.toString()) && mServer.postedUpgradeUuids.contains(HOMEBREW.toString()));
        assertTrue(mServer.locker.contains("weather"));

        follow(web, "pebble-method-call-js-frame://method=setNavBarTitle&args=" + URLEncoder.encode(
                "{\"methodName\":\"setNavBarTitle\",\"callbackId\":\"7\",\"data\":{\"title\":\"Your apps\",\"show_search\":false}}", "UTF-8"));
        Screens.idle();
        assertEquals("YOUR APPS", setup().getTitle().toString());
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:PebbleBridge.handleResponse("));

        // Load all on the migrate page, then one more app from the get-some-apps page.
        follow(web, link(migratePage, "Load all"));
        awaitScene(SetupSceneType.PEBBLE_APPS, R.layout.faux_onboard_scn_check_for_apps_get_additional_apps, 20000);
        web = awaitPage("/onboarding/get_some_apps");
        follow(web, mServer.bridgeUrl("loadAppToDeviceAndLocker", "fresh"));
        assertTrue(mFlow.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mServer.locker.contains("fresh");
            }
        }, 20000));

        // Continue runs the queued uninstalls (both apps) and installs (the store's build and the loaded app) on the watch.
        SetupScenes.tap(setup(), R.id.fonb_check_for_apps_get_additional_apps_btn_continue);
        awaitScene(SetupSceneType.PEBBLE_APPS, R.layout.faux_onboard_scn_check_for_apps_complete, 90000);
        synchronized (watch) {
            assertNull(watch.findApp(HOMEBREW));
            assertEquals("Weather 2", watch.findApp(WEATHER).name);
            assertEquals("Fresh Face", watch.findApp(FRESH).name);
            assertEquals(2, watch.apps.size());
        }
        assertTrue(mServer.requests.contains("GET /pbw/weather.pbw"));
        SetupScenes.tap(setup(), R.id.fonb_app_install_complete_btn_continue);
        awaitScene(SetupSceneType.ACCESSIBILITY, R.layout.onboard_scn_four_accessibility, 20000);
    }
}
