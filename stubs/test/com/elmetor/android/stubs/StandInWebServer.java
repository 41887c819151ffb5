/*
 * Stand-in for the web services (boot config, account, app locker, app store, firmware, what's-up
 * message, debug stat names), which can't be had here.
 *
 * A small HTTP server on a loopback ephemeral port (the JDK's com.sun.net.httpserver). It builds
 * the boot config with its own base URL in every link and webview, and answers from its own state:
 * tokens it issued on its sign-in page, a catalog of apps and a locker that the items' add/remove
 * links change, firmware registered by the test or run, and the uuids posted to it. The paths
 * after the host are the ones the app's code uses, so a hard-coded URL works once its host is
 * replaced by baseUrl().
 */
package com.elmetor.android.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class StandInWebServer {

    public static final String BOOT_CONFIG_PATH = "/api/config/android/v1/3";
    public static final String CLIENT_ID = "standin-app";

    /** An app in the store's catalog. */
    public static class StoreApp {
        public String id;
        public String uuid;
        public String title;
        public String author;
        /** "watchapp" or "watchface" */
        public String type;
        public byte[] pbw;
    }

    private static class Firmware {
        String hardware;
        String channel;
        String tag;
        long timestamp;
        boolean recovery;
        byte[] bundle;
    }

    private HttpServer mServer;
    private String mBase;

    private final Map<String, StoreApp> mCatalog = new LinkedHashMap<String, StoreApp>();
    private final List<Firmware> mFirmware = new ArrayList<Firmware>();
    /** Issued access tokens and the account each belongs to. */
    private final Map<String, String> mTokens = new HashMap<String, String>();
    private final List<String> mAccounts = new ArrayList<String>();
    private String[] mStatNames = {};
    private long mWhatsUpTimestamp = -1;
    private String mWhatsUpMessage;

    // State; read these from tests (the lists at any time, the locker synchronized on the server while iterating).
    /** Ids of the catalog apps in the locker. */
    public final Set<String> locker = new LinkedHashSet<String>();
    /** "METHOD /path?query" of every request, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<String>();
    /** Uuids posted to apps/uuid_upgrades. */
    public final List<String> postedUpgradeUuids = new CopyOnWriteArrayList<String>();

    public StandInWebServer start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    route(exchange);
                } catch (RuntimeException e) {
                    send(exchange, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
                } finally {
                    exchange.close();
                }
            }
        });
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.start();
        mBase = "http://" + mServer.getAddress().getAddress().getHostAddress() + ":" + mServer.getAddress().getPort();
        return this;
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Scheme, host and port, e.g. http://127.0.0.1:41234 (no trailing slash). */
    public String baseUrl() {
        return mBase;
    }

    /** The value for the app's pref_key_boot_url. */
    public String bootConfigUrl() {
        return mBase + BOOT_CONFIG_PATH;
    }

    /** The sign-in page the boot config names; the redirect URI is its redirect_uri parameter. */
    public String signInUrl() {
        return mBase + "/auth/sign_in?response_type=token&client_id=" + CLIENT_ID + "&redirect_uri=" + encode(redirectUri());
    }

    public String redirectUri() {
        return mBase + "/auth/done";
    }

    /** Signs an account in, as the sign-in page does, and returns the access token issued. */
    public synchronized String signIn(String email) {
        if (!mAccounts.contains(email)) {
            mAccounts.add(email);
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        mTokens.put(token, email);
        return token;
    }

    public synchronized StoreApp addApp(String id, String uuid, String title, String author, String type, byte[] pbw) {
        StoreApp app = new StoreApp();
        app.id = id;
        app.uuid = uuid;
        app.title = title;
        app.author = author;
        app.type = type;
        app.pbw = pbw;
        mCatalog.put(id, app);
        return app;
    }

    /**
     * Registers a firmware bundle. hardware and channel are the path segments the app's manifest
     * URLs use (fw/hardware/channel/latest.json); latest.json names the newest normal and the
     * newest recovery firmware of that hardware and channel.
     */
    public synchronized void addFirmware(String hardware, String channel, String tag, long timestamp, boolean recovery, byte[] bundle) {
        Firmware f = new Firmware();
        f.hardware = hardware;
        f.channel = channel;
        f.tag = tag;
        f.timestamp = timestamp;
        f.recovery = recovery;
        f.bundle = bundle;
        mFirmware.add(f);
    }

    public synchronized void setWhatsUp(long timestamp, String message) {
        mWhatsUpTimestamp = timestamp;
        mWhatsUpMessage = message;
    }

    /** Debug stat names, in stat id order. */
    public synchronized void setStatNames(String... names) {
        mStatNames = names;
    }

    /**
     * The link a store page gives for one of the app's bridge methods (addToLocker,
     * loadAppToDeviceAndLocker, removeFromLocker, isAppInLocker, ...) on a catalog app.
     */
    public synchronized String bridgeUrl(String methodName, String appId) {
        JsonObject args = new JsonObject();
        args.addProperty("methodName", methodName);
        args.addProperty("callbackId", requests.size());
        if ("isAppInLocker".equals(methodName)) {
            args.addProperty("id", appId); // this call carries the id beside methodName, where the app reads it
        } else {
            args.add("data", item(mCatalog.get(appId)));
        }
        return "pebble-method-call-js-frame://method=" + methodName + "&args=" + encode(args.toString());
    }

    // ---------------------------------------------------------------------------------------

    private void route(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
        String body = new String(readAll(ex.getRequestBody()), "UTF-8");
        String account;
        synchronized (this) {
            requests.add(method + " " + ex.getRequestURI());
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            account = auth != null && auth.startsWith("Bearer ") ? mTokens.get(auth.substring(7)) : null;
        }
        String[] parts = path.split("/");

        if (path.startsWith("/api/config/")) {
            json(ex, 200, bootConfig());
        } else if (path.startsWith("/api/v1/") && !path.startsWith("/api/v1/remote_device_analytics") && account == null) {
            JsonObject error = new JsonObject();
            error.addProperty("error", "invalid or missing access token");
            json(ex, 401, error);
        } else if (path.equals("/api/v1/users/me")) {
            JsonObject user = new JsonObject();
            synchronized (this) {
                user.addProperty("id", String.valueOf(mAccounts.indexOf(account) + 1));
            }
            user.addProperty("uid", account);
            JsonArray users = new JsonArray();
            users.add(user);
            JsonObject reply = new JsonObject();
            reply.add("users", users);
            json(ex, 200, reply);
        } else if (path.equals("/api/v1/users/me/apps")) {
            json(ex, 200, lockerJson());
        } else if (path.startsWith("/api/v1/users/me/apps/") && parts.length == 8 && method.equals("POST")) {
            onLockerLink(ex, parts[6], parts[7]);
        } else if (path.equals("/api/v1/apps/uuid_upgrades") && method.equals("POST")) {
            json(ex, 200, uuidUpgrades(body));
        } else if (path.equals("/api/v1/remote_device_analytics")) {
            json(ex, 200, new JsonObject());
        } else if (path.startsWith("/pbw/") && path.endsWith(".pbw")) {
            StoreApp app;
            synchronized (this) {
                app = mCatalog.get(path.substring(5, path.length() - 4));
            }
            if (app == null) {
                notFound(ex);
            } else {
                ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + app.id + ".pbw\"");
                send(ex, 200, "application/octet-stream", app.pbw);
            }
        } else if (path.startsWith("/fw/files/")) {
            Firmware f = firmwareForFile(path);
            if (f == null) {
                notFound(ex);
            } else {
                send(ex, 200, "application/octet-stream", f.bundle);
            }
        } else if (path.startsWith("/fw/") && parts.length == 5 && path.endsWith(".json")) {
            JsonObject manifest = firmwareManifest(parts[2], parts[3], parts[4].substring(0, parts[4].length() - 5));
            if (manifest == null) {
                notFound(ex);
            } else {
                json(ex, 200, manifest);
            }
        } else if (path.equals("/whats_up.json")) {
            onWhatsUp(ex);
        } else if (path.equals("/stats.json")) {
            JsonObject names = new JsonObject();
            synchronized (this) {
                for (int i = 0; i < mStatNames.length; i++) {
                    names.addProperty(String.valueOf(i), mStatNames[i]);
                }
            }
            json(ex, 200, names);
        } else if (path.equals("/auth/sign_in") || path.equals("/auth/sign_up")) {
            onSignIn(ex, path, query);
        } else if (path.equals("/auth/done")) {
            html(ex, "Signed in", "<p>You can go back to the app.</p>");
        } else if (path.startsWith("/appstore/")) {
            onStorePage(ex, parts, query);
        } else if (path.startsWith("/onboarding/")) {
            onOnboardingPage(ex, parts.length > 2 ? parts[2] : "");
        } else if (path.startsWith("/pages/")) {
            String name = path.substring("/pages/".length());
            html(ex, name, "<p>This is the " + escape(name) + " page.</p>");
        } else {
            notFound(ex);
        }
    }

    private JsonObject bootConfig() {
        String auth = signInUrl();
        String store = "?access_token=$$access_token$$&pebble_id=$$pebble_id$$&phone_id=$$phone_id$$";

        JsonObject links = new JsonObject();
        links.addProperty("users/me", mBase + "/api/v1/users/me");
        links.addProperty("users/app_locker", mBase + "/api/v1/users/me/apps");
        links.addProperty("apps/uuid_upgrades", mBase + "/api/v1/apps/uuid_upgrades");
        links.addProperty("remote_device_analytics", mBase + "/api/v1/remote_device_analytics");

        JsonObject authentication = new JsonObject();
        authentication.addProperty("method", "oauth2_implicit");
        authentication.addProperty("client_id", CLIENT_ID);

        JsonObject webviews = new JsonObject();
        webviews.addProperty("authentication", auth);
        webviews.addProperty("authentication/sign_in", auth);
        webviews.addProperty("authentication/sign_up", auth.replace("/auth/sign_in", "/auth/sign_up"));
        webviews.addProperty("authentication/terms_and_conditions", mBase + "/pages/terms_and_conditions");
        webviews.addProperty("onboarding/get_some_apps", mBase + "/onboarding/get_some_apps" + store);
        webviews.addProperty("onboarding/migrate", mBase + "/onboarding/migrate" + store);
        webviews.addProperty("onboarding/get_more_info", mBase + "/pages/onboarding/get_more_info");
        webviews.addProperty("appstore/watchapps", mBase + "/appstore/watchapps" + store);
        webviews.addProperty("appstore/watchfaces", mBase + "/appstore/watchfaces" + store);
        webviews.addProperty("appstore/developer_apps", mBase + "/appstore/developer/$$id$$" + store);
        webviews.addProperty("appstore/application", mBase + "/appstore/application/$$id$$" + store);
        webviews.addProperty("appstore/search", mBase + "/appstore/search" + store);
        webviews.addProperty("appstore/search/query", mBase + "/appstore/search" + store + "&query=");
        webviews.addProperty("appstore/something_went_wrong", mBase + "/pages/appstore/something_went_wrong");
        webviews.addProperty("appstore/error", mBase + "/pages/appstore/error");
        for (String page : new String[] { "bt_findcode_help", "bt_pairing_help", "fw_update_failed_help", "getting_started",
                "faq", "community", "suggest_something" }) {
            webviews.addProperty("support/" + page, mBase + "/pages/support/" + page);
        }

        JsonObject support = new JsonObject();
        support.addProperty("email", "support@standin.example");
        support.addProperty("subject", "Support request");

        JsonObject keen = new JsonObject();
        keen.addProperty("project_id", "standin");
        keen.addProperty("write_key", "standin");

        JsonObject config = new JsonObject();
        config.addProperty("id", "standin");
        config.addProperty("href", bootConfigUrl());
        config.add("links", links);
        config.add("authentication", authentication);
        config.add("webviews", webviews);
        config.add("support_request", support);
        config.add("keen_io", keen);
        JsonObject root = new JsonObject();
        root.add("config", config);
        return root;
    }

    /** A catalog app in the shape of the app's BaseItem, with links to add it to or remove it from the locker. */
    private JsonObject item(StoreApp app) {
        JsonObject item = new JsonObject();
        item.addProperty("id", app.id);
        item.addProperty("uuid", app.uuid);
        item.addProperty("title", app.title);
        item.addProperty("author", app.author);
        item.addProperty("type", app.type);
        item.addProperty("pbw_file", mBase + "/pbw/" + app.id + ".pbw");
        item.addProperty("href", mBase + "/appstore/application/" + app.id);
        JsonObject links = new JsonObject();
        links.addProperty("add", mBase + "/api/v1/users/me/apps/" + app.id + "/add");
        links.addProperty("remove", mBase + "/api/v1/users/me/apps/" + app.id + "/remove");
        item.add("links", links);
        return item;
    }

    private synchronized JsonObject lockerJson() {
        JsonArray applications = new JsonArray();
        for (String id : locker) {
            applications.add(item(mCatalog.get(id)));
        }
        JsonObject reply = new JsonObject();
        reply.add("applications", applications);
        return reply;
    }

    private void onLockerLink(HttpExchange ex, String id, String action) throws IOException {
        JsonObject reply = new JsonObject();
        synchronized (this) {
            StoreApp app = mCatalog.get(id);
            if (app == null || !(action.equals("add") || action.equals("remove"))) {
                notFound(ex);
                return;
            }
            if (action.equals("add")) {
                locker.add(id);
            } else {
                locker.remove(id);
            }
            reply.add("application", item(app));
        }
        json(ex, 200, reply);
    }

    /**
     * For each posted {name, uuid}: a catalog app with that uuid is put into the locker and
     * listed under "applications"; the others are listed under "failed_upgrades".
     */
    private synchronized JsonObject uuidUpgrades(String body) {
        JsonArray applications = new JsonArray();
        JsonArray failed = new JsonArray();
        JsonArray posted = JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("uuid_upgrades");
        for (JsonElement e : posted) {
            JsonObject app = e.getAsJsonObject();
            String uuid = app.get("uuid").getAsString();
            postedUpgradeUuids.add(uuid);
            StoreApp found = null;
            for (StoreApp s : mCatalog.values()) {
                if (s.uuid.equalsIgnoreCase(uuid)) {
                    found = s;
                }
            }
            if (found != null) {
                locker.add(found.id);
                applications.add(item(found));
            } else {
                failed.add(app);
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("applications", applications);
        reply.add("failed_upgrades", failed);
        return reply;
    }

    /** version is "latest" or a version tag. */
    private synchronized JsonObject firmwareManifest(String hardware, String channel, String version) {
        Firmware normal = null;
        Firmware recovery = null;
        for (Firmware f : mFirmware) {
            if (!f.hardware.equals(hardware) || !f.channel.equals(channel)) {
                continue;
            }
            if (f.recovery) {
                if (recovery == null || f.timestamp > recovery.timestamp) {
                    recovery = f;
                }
            } else if (version.equals("latest") ? normal == null || f.timestamp > normal.timestamp : f.tag.equals(version)) {
                normal = f;
            }
        }
        if (normal == null) {
            return null;
        }
        JsonObject manifest = new JsonObject();
        manifest.add("normal", firmwareEntry(normal));
        if (recovery != null) {
            manifest.add("recovery", firmwareEntry(recovery));
        }
        return manifest;
    }

    private JsonObject firmwareEntry(Firmware f) {
        JsonObject entry = new JsonObject();
        entry.addProperty("friendlyVersion", f.tag);
        entry.addProperty("timestamp", f.timestamp);
        entry.addProperty("sha-256", sha256(f.bundle));
        entry.addProperty("url", mBase + firmwareFilePath(f));
        entry.addProperty("notes", "Firmware " + f.tag + " for " + f.hardware);
        return entry;
    }

    private static String firmwareFilePath(Firmware f) {
        return "/fw/files/" + f.hardware + "/" + f.channel + "/" + f.tag + (f.recovery ? "-recovery" : "") + ".pbz";
    }

    private synchronized Firmware firmwareForFile(String path) {
        for (Firmware f : mFirmware) {
            if (firmwareFilePath(f).equals(path)) {
                return f;
            }
        }
        return null;
    }

    private void onWhatsUp(HttpExchange ex) throws IOException {
        JsonObject reply = new JsonObject();
        synchronized (this) {
            if (mWhatsUpMessage == null) {
                notFound(ex);
                return;
            }
            reply.addProperty("timestamp", mWhatsUpTimestamp);
            reply.addProperty("message", mWhatsUpMessage);
        }
        json(ex, 200, reply);
    }

    /**
     * With an email the account is signed in and the browser is sent to the redirect URI with
     * the token in the fragment; without one the page shows the form.
     */
    private void onSignIn(HttpExchange ex, String path, Map<String, String> query) throws IOException {
        String redirect = query.containsKey("redirect_uri") ? query.get("redirect_uri") : redirectUri();
        String email = query.get("email");
        if (email != null && email.length() > 0) {
            String token = signIn(email);
            ex.getResponseHeaders().add("Location", redirect + "#access_token=" + token + "&token_type=bearer");
            ex.sendResponseHeaders(302, -1);
            return;
        }
        String title = path.endsWith("sign_up") ? "Sign up" : "Sign in";
        html(ex, title, "<form method=\"get\" action=\"" + escape(path) + "\">"
                + "<input type=\"hidden\" name=\"redirect_uri\" value=\"" + escape(redirect) + "\">"
                + "<p>Email <input type=\"email\" name=\"email\"></p>"
                + "<p>Password <input type=\"password\" name=\"password\"></p>"
                + "<p><button type=\"submit\">" + title + "</button></p></form>");
    }

    /** watchapps, watchfaces, developer/<author>, application/<id>, search?query= */
    private void onStorePage(HttpExchange ex, String[] parts, Map<String, String> query) throws IOException {
        String page = parts.length > 2 ? parts[2] : "";
        String arg = parts.length > 3 ? parts[3] : "";
        List<StoreApp> shown = new ArrayList<StoreApp>();
        synchronized (this) {
            for (StoreApp app : mCatalog.values()) {
                if ((page.equals("watchapps") && "watchapp".equals(app.type))
                        || (page.equals("watchfaces") && "watchface".equals(app.type))
                        || (page.equals("developer") && app.author.equals(arg))
                        || (page.equals("application") && app.id.equals(arg))
                        || (page.equals("search") && app.title.toLowerCase().contains(String.valueOf(query.get("query")).toLowerCase()))) {
                    shown.add(app);
                }
            }
        }
        if (page.equals("application") && shown.isEmpty()) {
            notFound(ex);
            return;
        }
        StringBuilder sb = new StringBuilder("<ul>");
        for (StoreApp app : shown) {
            sb.append("<li><b>").append(escape(app.title)).append("</b> by ").append(escape(app.author))
                    .append(inLocker(app.id) ? " (in your locker)" : "")
                    .append(" <a href=\"").append(escape(bridgeUrl("addToLocker", app.id))).append("\">Add</a>")
                    .append(" <a href=\"").append(escape(bridgeUrl("loadAppToDeviceAndLocker", app.id))).append("\">Add and load</a>")
                    .append(" <a href=\"").append(escape(bridgeUrl("removeFromLocker", app.id))).append("\">Remove</a>")
                    .append(" <a href=\"").append(escape(mBase + "/pbw/" + app.id + ".pbw")).append("\">Download</a></li>");
        }
        html(ex, "App store: " + page, sb.append("</ul>").toString());
    }

    /** get_some_apps lists the catalog; migrate offers the locker. Both can load all of it and close, or skip. */
    private void onOnboardingPage(HttpExchange ex, String page) throws IOException {
        JsonArray apps = new JsonArray();
        StringBuilder sb = new StringBuilder("<ul>");
        synchronized (this) {
            for (StoreApp app : mCatalog.values()) {
                if (page.equals("get_some_apps") || locker.contains(app.id)) {
                    apps.add(item(app));
                    sb.append("<li>").append(escape(app.title)).append(" <a href=\"")
                            .append(escape(bridgeUrl("loadAppToDeviceAndLocker", app.id))).append("\">Load</a></li>");
                }
            }
        }
        JsonObject bulk = new JsonObject();
        bulk.addProperty("methodName", "bulkLoadAndClose");
        bulk.add("data", apps);
        JsonObject skip = new JsonObject();
        skip.addProperty("methodName", "skipStep");
        sb.append("</ul><p><a href=\"").append(escape("pebble-method-call-js-frame://method=bulkLoadAndClose&args=" + encode(bulk.toString())))
                .append("\">Load all</a> <a href=\"").append(escape("pebble-method-call-js-frame://method=skipStep&args=" + encode(skip.toString())))
                .append("\">Skip</a></p>");
        html(ex, "Onboarding: " + page, sb.toString());
    }

    private synchronized boolean inLocker(String id) {
        return locker.contains(id);
    }

    // ---------------------------------------------------------------------------------------

    private static void json(HttpExchange ex, int status, JsonElement body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", body.toString().getBytes("UTF-8"));
    }

    private static void html(HttpExchange ex, String title, String body) throws IOException {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(title) + "</title></head><body><h1>"
                + escape(title) + "</h1>" + body + "</body></html>";
        send(ex, 200, "text/html; charset=utf-8", page.getBytes("UTF-8"));
    }

    private static void notFound(HttpExchange ex) throws IOException {
        send(ex, 404, "text/plain", "not found".getBytes("UTF-8"));
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> parseQuery(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> map = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return map;
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String sha256(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }
}
