package com.elmetor.android.util.remotecmdr.responders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;

import com.elmetor.android.stubs.StandInWatch;
import com.elmetor.android.stubs.StandInWebServer;
import com.elmetor.android.testsupport.JsApps;
import com.elmetor.android.testsupport.WatchTestSupport;
import com.elmetor.android.ui.SplashActivity;
import com.elmetor.android.ui.webapps.JsKit;
import com.elmetor.android.ui.webapps.PebbleNoUiWebappActivity;
import com.elmetor.android.ui.webapps.WebappRunHost;
import com.elmetor.android.util.PebblePreferences;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The debug HTTP server, started as the splash starts it when android.debugging.pebblecmdr is set,
 * answers each responder's requests over loopback. The server has no stop path: the first test's
 * start serves the later ones (the application hands the same instance back).
 */
@RunWith(RobolectricTestRunner.class)
public class HttpServerRespondersTest {

    private static final String BASE = "http://127.0.0.1:8129";
    private static final ExecutorService CLIENT = Executors.newCachedThreadPool();

    private StandInWebServer mWeb;

    static class Reply {
        int code;
        String location;
        String contentType;
        String body;
    }

    @Before
    public void startCommander() throws Exception {
        mWeb = new StandInWebServer().start();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_key_boot_url", mWeb.bootConfigUrl()).commit();
        PebblePreferences.pebblePreferences().setBooleanData("android.debugging.pebblecmdr", true);
        Robolectric.buildActivity(SplashActivity.class).setup();
        JsApps.idle();
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try {
                new Socket("127.0.0.1", 8129).close();
                break;
            } catch (Exception notYet) {
                assertTrue("the commander never listened on 8129", System.currentTimeMillis() < end);
                Thread.sleep(20);
            }
        }
    }

    @After
    public void tearDown() {
        WatchTestSupport.tearDown();
        mWeb.stop();
    }

    @Test
    public void storedPrefsListsThePrefsAndDeletesOne() throws Exception {
        PebblePreferences.pebblePreferences().setStringData("cmdr_test_key", "cmdr test value");

        Reply page = get("/pebblecmdr/storedprefs");
        assertEquals(200, page.code);
        assertTrue(page.body.contains(">cmdr_test_key</span> : <span"));
        assertTrue(page.body.contains(">cmdr test value</span>"));
        String deleteLink = href(page.body, "/pebblecmdr/storedprefs/delete_key\\?k=cmdr_test_key");

        Reply deleted = get(deleteLink);
        assertEquals(302, deleted.code);
        assertEquals("/pebblecmdr/storedprefs", deleted.location);
        assertNull(PebblePreferences.pebblePreferences().getStringData("cmdr_test_key", null));
        assertFalse(get("/pebblecmdr/storedprefs").body.contains("cmdr_test_key"));
    }

    @Test
    public void customBootConfigFormPostStagesTheDeepLink() throws Exception {
        Reply bare = get("/pebblecmdr/custom_boot_config");
        assertEquals(302, bare.code);
        Reply page = get(bare.location);
        assertTrue(page.body.contains("<form method=\"post\" action=\"/pebblecmdr/custom_boot_config/default\""));

        assertEquals(mWeb.bootConfigUrl(), stageBootConfig(mWeb.bootConfigUrl(), false)[0]);

        // Only a server name: the boot config URL is composed from it, as are the preset links.
        String[] stagedAndPage = stageBootConfig("config.test.example/", true);
        assertEquals("http://config.test.example/api/config/ios/v1/1/1?debug=true", stagedAndPage[0]);
        assertTrue(stagedAndPage[1].contains("pebble://custom-boot-config-url/"
                + URLEncoder.encode("http://config.test.example/api/config/ios/v1/1/1?debug=true", "UTF-8") + ">"));
        assertFalse(stagedAndPage[1].contains("example%2F%2F"));
    }

    /** Posts the custom boot config form; returns the staged URL, decoded, and the page that shows it. */
    private static String[] stageBootConfig(String text, boolean serverName) throws Exception {
        String boundary = "cmdrBoundary";
        String form = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"newurltext\"\r\n\r\n" + text + "\r\n"
                + (serverName ? "--" + boundary + "\r\nContent-Disposition: form-data; name=\"base_serv_ipaddrname\"\r\n\r\n1\r\n" : "")
                + "--" + boundary + "--\r\n";
        Reply posted = await(send("POST", "/pebblecmdr/custom_boot_config/default",
                "multipart/form-data; boundary=" + boundary, form.getBytes("UTF-8")));
        assertEquals(302, posted.code);
        String page = get(posted.location).body;
        String staged = href(page, "pebble://custom-boot-config-url/[^>]+");
        return new String[] { URLDecoder.decode(staged.substring("pebble://custom-boot-config-url/".length()), "UTF-8"), page };
    }

    @Test
    public void jsPingListsPingsAndKillsARunningJsApp() throws Exception {
        UUID appUuid = UUID.randomUUID();
        WebappRunHost webapp = startJsApp(appUuid, "pingapp");

        Reply list = get("/pebblecmdr/jsping");
        String waitPing = href(list.body, "/pebblecmdr/jsping/ping\\?k=" + appUuid + "&wait=true");
        String kill = href(list.body, "/pebblecmdr/jsping/kill\\?k=" + appUuid + "&tk=app_uuid");

        Future<Reply> ping = send("GET", waitPing, null, null);
        JsApps.awaitEvent(webapp.getWebView(), "ping");
        JsApps.bridge(webapp).pong(null);
        JSONObject pong = new JSONObject(await(ping).body);
        assertTrue(pong.getBoolean("success"));

        assertEquals(302, get(kill).code);
        JsApps.runStartedActivity(PebbleNoUiWebappActivity.class);
        JsApps.idle();
        assertFalse(JsKit.jsKitAccess().currentlyRunningJsApplications(true, true).contains(appUuid));
        assertFalse(get("/pebblecmdr/jsping").body.contains(appUuid.toString()));
    }

    @Test
    public void appStoreCommandsListTheWatchsAppsAndRemoveOne() throws Exception {
        final StandInWatch watch = WatchTestSupport.connectWatch();
        final UUID appUuid = UUID.randomUUID();
        StandInWatch.App app = new StandInWatch.App();
        app.uuid = appUuid;
        app.name = "Cmdr Face";
        app.company = "Tests";
        app.bank = 1;
        app.installId = 7;
        app.versionMajor = 1;
        synchronized (watch) {
            watch.apps.add(app);
        }

        Reply page = get("/pebblecmdr/appstore/cmdi");
        assertTrue(page.body.contains("Uuid = " + appUuid + " , Name = Cmdr Face"));
        String remove = href(page.body, "\"/pebblecmdr/appstore/cmdi/do\\?removeLocal=" + appUuid + "\"");

        assertEquals(200, get(remove.replace("\"", "")).code);
        assertTrue(WatchTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return watch.findApp(appUuid) == null;
            }
        }));
    }

    @Test
    public void vfsListsAJsAppsFolderAndShowsAFile() throws Exception {
        UUID appUuid = UUID.randomUUID();
        JsApps.install(appUuid, "vfsapp", new JSONObject());

        Reply listing = get("/pebblecmdr/vfs/display_app_dirs?uuid=" + appUuid);
        assertTrue(listing.body.contains(JsKit.JS_APP_SCRIPT_FILE_NAME));
        String fileLink = href(listing.body, "\\./display_app_dirs\\?[^>]*name=appinfo\\.json[^>]*");

        Reply file = get("/pebblecmdr/vfs/" + fileLink.substring(2));
        assertEquals("text/plain", file.contentType);
        assertEquals(appUuid.toString(), new JSONObject(file.body).getString("uuid"));
    }

    @Test
    public void jsConsoleLogPageAndItsLongPollRepeatAScriptsLogLine() throws Exception {
        UUID appUuid = UUID.randomUUID();
        WebappRunHost webapp = startJsApp(appUuid, "logapp");
        assertTrue(get("/pebblecmdr/jslogs/see").body.contains("/pebblecmdr/jslogs/poll"));

        Future<Reply> poll = send("GET", "/pebblecmdr/jslogs/poll", null, null);
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            synchronized (HttpServerResponders.sPendingLogRepeaterEntities) {
                if (!HttpServerResponders.sPendingLogRepeaterEntities.isEmpty()) {
                    break;
                }
            }
            assertTrue("the poll never waited", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        WebView webView = webapp.getWebView();
        String script = new File(JsKit.installedWebappsInfoForUuid(appUuid).getInstalledAbsPathOnFilesystem(), JsKit.JS_APP_SCRIPT_FILE_NAME).toURI().toString();
        shadowOf(webView).getWebChromeClient().onConsoleMessage(
                new ConsoleMessage("hello <from> js", script, 3, ConsoleMessage.MessageLevel.LOG));

        JSONObject lines = new JSONObject(await(poll).body);
        assertTrue(lines.getString("lines").contains(JsKit.JS_APP_SCRIPT_FILE_NAME + ":3 hello &lt;from&gt; js<br/>"));
    }

    // a watchapp's JavaScript running in a no-UI webapp, as the watch starting the app runs it
    private static WebappRunHost startJsApp(UUID appUuid, String name) throws Exception {
        JsApps.install(appUuid, name, new JSONObject());
        JsKit.jsKitAccess().onWatchAppStarted(appUuid);
        JsApps.runStartedActivity(PebbleNoUiWebappActivity.class);
        WebappRunHost webapp = JsApps.lastNoUiWebapp();
        JsApps.bootPage(webapp);
        JsApps.idle();
        return webapp;
    }

    private static String href(String html, String pattern) {
        Matcher m = Pattern.compile("href=(" + pattern + ")>").matcher(html);
        assertTrue("no link " + pattern + " in " + html, m.find());
        return m.group(1).replace("&amp;", "&");
    }

    private static Reply get(String path) throws Exception {
        return await(send("GET", path, null, null));
    }

    private static Future<Reply> send(final String method, final String path, final String contentType, final byte[] body) {
        return CLIENT.submit(new Callable<Reply>() {
            @Override
            public Reply call() throws Exception {
                HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
                c.setInstanceFollowRedirects(false);
                c.setReadTimeout(20000);
                c.setRequestMethod(method);
                if (body != null) {
                    c.setDoOutput(true);
                    c.setRequestProperty("Content-Type", contentType);
                    OutputStream out = c.getOutputStream();
                    out.write(body);
                    out.close();
                }
                Reply r = new Reply();
                r.code = c.getResponseCode();
                r.location = c.getHeaderField("Location");
                r.contentType = c.getContentType();
                InputStream in = r.code < 400 ? c.getInputStream() : c.getErrorStream();
                r.body = in == null ? "" : IOUtils.toString(in, "UTF-8");
                c.disconnect();
                return r;
            }
        });
    }

    // the server's work may post to the main looper: it runs while the reply is awaited
    private static Reply await(Future<Reply> reply) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!reply.isDone()) {
            assertTrue("no reply", System.currentTimeMillis() < end);
            JsApps.idle();
            Thread.sleep(10);
        }
        return reply.get();
    }
}
