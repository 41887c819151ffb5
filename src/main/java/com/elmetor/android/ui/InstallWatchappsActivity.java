/*
 * Activity hosting a WebView that shows the watchface store page, clearing the WebView cache on
 * resume when the last clear is older than fifteen minutes. Its WebViewClient sends store-host
 * links to UpdateActivity and opens all other links in an external viewer. Load errors are
 * replaced by a local error page and a toast.
 */
package com.elmetor.android.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.elmetor.android.R;
import com.elmetor.android.util.DebugUtils;
import com.elmetor.android.util.Utils;

import java.util.concurrent.TimeUnit;

public class InstallWatchappsActivity extends AbstractPebbleActivity {

    private static final String WATCHFACE_WEB_SITE = "https://appstore-cdn.example/watchfaces/beta20/index-android.html";
    private WebView mWebView;
    /**
     * Static, so the clear time is shared by every instance for the life of the process; starting
     * at 0 makes the first resume always clear.
     */
    private static long mCachedAt = 0;
    private static final long CACHE_TTL = TimeUnit.MINUTES.toMillis(15);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_install_watchapps);

        mWebView = (WebView) findViewById(R.id.webview);
        mWebView.setWebViewClient(new WatchappWebViewClient(this));
        Utils.appendPebbleUserAgentStringToWebview(mWebView);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // CACHE_TTL is 900000 ms; resuming 10 minutes after the last clear keeps the cache, while
        // 20 minutes clears it and restarts the timer. The page itself reloads on every resume.
        if (System.currentTimeMillis() - mCachedAt > CACHE_TTL) {
            DebugUtils.dlog("PblAndroid", "clearing expired watchapp cache");
            mWebView.clearCache(true);
            mCachedAt = System.currentTimeMillis();
        }
        mWebView.loadUrl(WATCHFACE_WEB_SITE);
    }

    @Override
    protected String getPageName() {
        return "InstallWatchApps";
    }

    private static class WatchappWebViewClient extends WebViewClient {

        private final Context ctx;

        private WatchappWebViewClient(Context ctx) {
            this.ctx = ctx;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A store-host link starts UpdateActivity with the URL as data; returning false also
            // lets the WebView itself load that URL.
            if ("appstore-cdn.example".equals(Uri.parse(url).getHost())) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.setClass(ctx, UpdateActivity.class);
                ctx.startActivity(intent);
                return false;
            }
            // launch a browser
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            ctx.startActivity(intent);
            // True stops the WebView from navigating, since the link was handed to another
            // activity.
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCod, String description, String failingUrl) {
            // The asset base URL lets the relative sadwatch.png resolve from the app's assets
            // folder.
            view.loadDataWithBaseURL("file:///android_asset/", "<html><body><center>" +
                            "<img src=\"sadwatch.png\"><h3>Something went wrong</h3></center>" +
                            "Please check your Internet conenction and try again later.</body></html>", "text/html",
                    "UTF-8", null);
            Toast.makeText(ctx, "Could not retrieve watch-apps", Toast.LENGTH_LONG).show();
        }
    }
}
