/*
 * Hosts a web app inside one WebView on behalf of a WebappRunHost, which is held only weakly. The
 * owner forwards its lifecycle callbacks to the *OnOwner methods, which create, detach, pause,
 * resume or destroy that single view under mWebViewAccessLock. onDestroyOnOwner destroys the view
 * only if flagForSubsequentTeardownOnDestroy ran first. recreateWebView configures settings and
 * binds the lazily created JsKitAccessor as a JavaScript interface. It also installs a
 * CustomWebViewClient that hands special-scheme navigations and local resource requests to JsKit,
 * and a chrome client that relabels console output. A shared static IDRecycler hands out
 * per-instance ids that are never 0 and reuses returned ones smallest first.
 */
package com.elmetor.android.ui.webapps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.MailTo;
import android.net.ParseException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elmetor.android.PebbleApplication;
import com.elmetor.android.util.DebugUtils;
import com.elmetor.android.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class WebappSupport {

    /**
     * Guards only the lazy creation in getPrivateJsKitAccess. recreateWebView takes this lock
     * while already holding mWebViewAccessLock, so the order is always WebView lock first, then
     * this one.
     */
    private final Lock mPrivateJsKitAccessLock = new ReentrantLock();
    private JsKitAccessor mPrivateJsKitAccess = null;
    /**
     * Weak, so this object does not keep the host alive. It stays null only with the no-arg
     * constructor; recreateWebView(Context) calls mBackRef.get() directly, so that path needs a
     * constructor that set it.
     */
    private WeakReference<WebappRunHost> mBackRef = null;

    /**
     * Guards mWebView, mIsWebViewAvailable and mTeardownFlag. It is reentrant so lifecycle methods
     * can call recreateWebView and getWebView, which lock it again, while already holding it.
     */
    private Lock mWebViewAccessLock = new ReentrantLock();
    private WebView mWebView = null;
    /**
     * Set true whenever mWebView is assigned a configured view, and false on detach, destroy or a
     * failed rebuild.
     */
    private boolean mIsWebViewAvailable = false;
    /**
     * Set by flagForSubsequentTeardownOnDestroy and never cleared in this class. It decides
     * whether onDestroyOnOwner destroys the view or keeps it for a later onCreateOnOwner.
     */
    private boolean mTeardownFlag = false;

    /**
     * Replaced each time recreateWebView builds a new view, so it always belongs to the current
     * mWebView.
     */
    private WebSettings mCurrentlyAppliedWebViewSettings = null;

    /**
     * Stays 0 when the no-arg constructor is used. The recycler never produces 0 from its counter,
     * so a host-backed instance always gets a nonzero id.
     */
    private long mWebappProcessId = 0;

    /**
     * Issues long ids, preferring the smallest recycled value and otherwise the next counter
     * value, skipping anything in invalidValues. Every public method is synchronized on the
     * instance, so the shared INST can be used from any thread.
     */
    public static class IDRecycler {

        /**
         * Returned ids, kept sorted so pollFirst yields the smallest one.
         */
        protected TreeSet<Long> values = new TreeSet<>();
        /**
         * Next never-issued counter value. It starts at 1 and only grows.
         */
        protected long gen = 1;
        protected TreeSet<Long> invalidValues = new TreeSet<>();

        public IDRecycler() {
            // Reserves 0, so the counter path never hands it out.
            invalidValues.add(0L);
        }

        public synchronized void recycle(long value) {
            // A value already pooled is not added twice, so recycling the same id repeatedly still
            // lets the pool issue it only once.
            if(!values.contains(value)) {
                values.add(value);
            }
        }

        /**
         * Example: after issuing 1, 2 and 3 and then recycling 2, the next call returns 2 from the
         * pool and the one after returns 4 from the counter.
         */
        public synchronized long issue() {
            Long pooled = values.pollFirst();

            if(pooled == null) {

                // The pool is empty, so take the counter value and advance the counter, keeping
                // gen one past the last fresh id.
                pooled = gen;
                ++gen;

                // skip reserved values, advancing the generator past them
                while(invalidValues.contains(pooled)) {
                    pooled = gen;
                    ++gen;
                }

            }
            return pooled;
        }
    }

    /**
     * Holder idiom: INST is built when this class is first used, on the first recycleId or issueId
     * call. All WebappSupport instances share it.
     */
    private static class IDRecyclerRef {
        public static IDRecycler INST = new IDRecycler();
    }

    /**
     * An id is only reused after it has been handed back here.
     */
    public static void recycleId(long value) {
        IDRecyclerRef.INST.recycle(value);
    }

    public static long issueId() {
        return IDRecyclerRef.INST.issue();
    }

    /**
     * Leaves mBackRef null and the process id 0. recreateWebViewWithAutocontextDetection copes
     * with a null mBackRef.
     */
    protected WebappSupport() {

    }

    protected WebappSupport(WebappRunHost forBackRefToHost) {
        mBackRef = new WeakReference<WebappRunHost>(forBackRefToHost);
        // Each host-backed instance draws its own id from the shared recycler.
        mWebappProcessId = issueId();
    }

    /**
     * Returns null for a null host instead of an instance with no back reference.
     */
    public static WebappSupport makeMeMyWebappSupportObject(WebappRunHost selfRef) {
        WebappSupport newAuditor = null;

        if(selfRef != null) {
            newAuditor = new WebappSupport(selfRef);
        }

        return newAuditor;
    }



    /**
     * Chooses the context for the new WebView. It uses the host's backing context when the host is
     * still reachable and is a WebappGenericBaseFragment, and otherwise passes null, which makes
     * recreateWebView use the application context.
     */
    protected WebView recreateWebViewWithAutocontextDetection() {
        WebView recreated = null;

        if(mBackRef == null) {
            recreated = recreateWebView(null);
        } else {

            WebappRunHost backRefTmp = mBackRef.get();
            if(backRefTmp == null) {
                recreated = recreateWebView(null);
            } else if (backRefTmp instanceof WebappGenericBaseFragment) {
                // A backing context that is not an Activity makes this cast throw
                // ClassCastException. An Activity context is also what lets
                // WebViewControlled.gatedInvalidateRunOnUiThread post redraws.
                Activity webUiActivityRef = (Activity)(((WebappGenericBaseFragment)backRefTmp).getBackingContext());
                recreated = recreateWebView(webUiActivityRef);
            } else {
                recreated = recreateWebView(null);
            }
        }

        return recreated;
    }

    protected WebView recreateWebView() {
        return recreateWebViewWithAutocontextDetection();
    }

    /**
     * Destroys any current view, then builds and configures a fresh WebViewControlled and returns
     * it. If the host has already been collected, it returns null and leaves all state untouched.
     * The lifecycle callers already hold mWebViewAccessLock, which the reentrant lock permits.
     */
    protected WebView recreateWebView(Context useThisBackingContextForWebView) {
        WebView result = null;

        WebappRunHost backRef = mBackRef.get();
        if(backRef != null) {
            // Held for the whole rebuild, so getWebView never returns a half-configured view.
            mWebViewAccessLock.lock();

            // The old view is detached and destroyed before being replaced, so its page and
            // scripts stop and it never stays attached to a layout.
            if(mWebView != null) {
                safeDestroyMemberWebView();
                mWebView = null;
                mIsWebViewAvailable = false;
            }

            UUID clientId = null;

            // Any failure leaves clientId null, and WebViewControlled then substitutes a constant
            // UUID.
            try {
                clientId = mBackRef.get().clientUuid();
            } catch (Exception ex) {
            }

            mWebView = new WebViewControlled(
                    clientId,
                    useThisBackingContextForWebView == null ? PebbleApplication.getAppContext() : useThisBackingContextForWebView
            );

            mCurrentlyAppliedWebViewSettings = mWebView.getSettings();

            // On platform levels up to 18, password saving is switched off. A failure here is only
            // logged, and setup continues.
            if(Build.VERSION.SDK_INT <= 18) {

                try {
                    mCurrentlyAppliedWebViewSettings.setSavePassword(false);
                } catch (Exception ex) {
                    DebugUtils.wlog("WebView-Setup", "This platform "+Build.VERSION.SDK_INT+" SHOULD support setSavePassword(false) but it doesn't! The app will likely crash when a webpage invokes a save passw dialog!");
                }
            }

            // The accessor bound below can only be reached from script, so JavaScript must be on
            // for the page to use it.
            mCurrentlyAppliedWebViewSettings.setJavaScriptEnabled(true);
            mCurrentlyAppliedWebViewSettings.setAllowFileAccess(true);

            // Allow a page to arbitrarily read any file from anywhere else. WARNING: major security hole.
            if (Build.VERSION.SDK_INT >= 16) {
                mCurrentlyAppliedWebViewSettings.setAllowUniversalAccessFromFileURLs(true);
                mCurrentlyAppliedWebViewSettings.setAllowFileAccessFromFileURLs(true);
            }

            mCurrentlyAppliedWebViewSettings.setAllowContentAccess(true);

            //enabling LocalStorage
            File databaseStorage = PebbleApplication.getAppContext().getDir("webapps_stor", Context.MODE_MULTI_PROCESS);

            if(!databaseStorage.mkdirs()) {
                DebugUtils.wlog("WebView-Setup", "mkdirs "+databaseStorage.getAbsolutePath()+" returned FALSE");
            }

            mCurrentlyAppliedWebViewSettings.setDatabasePath(databaseStorage.getAbsolutePath());
            mCurrentlyAppliedWebViewSettings.setDatabaseEnabled(true);
            mCurrentlyAppliedWebViewSettings.setDomStorageEnabled(true);

            // The cache path sits under the app cache directory. Combined with LOAD_NO_CACHE and
            // clearCache(true) below, every newly built view starts without cached content.
            File appCacheDir = PebbleApplication.getAppContext().getCacheDir();

            if(!appCacheDir.mkdirs()) {
                DebugUtils.wlog("WebView-Setup", "mkdirs "+appCacheDir.getAbsolutePath()+" returned FALSE");
            }

            mCurrentlyAppliedWebViewSettings.setAppCachePath(appCacheDir.getAbsolutePath());
            mCurrentlyAppliedWebViewSettings.setAppCacheEnabled(true);
            mCurrentlyAppliedWebViewSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

            mWebView.clearCache(true);
            // Exposes this instance's JsKitAccessor to page script under a fixed global name.
            // getPrivateJsKitAccess takes mPrivateJsKitAccessLock here while mWebViewAccessLock is
            // held.
            mWebView.addJavascriptInterface(getPrivateJsKitAccess(), "Pebble");
            mWebView.setWebViewClient(new CustomWebViewClient());
            mWebView.setWebChromeClient(new WebChromeClient(){

                @Override
                public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                    // Grants geolocation to every origin. Passing retain=false means the grant is
                    // not remembered, so this callback runs again for later requests.
                    callback.invoke(origin, true, false);
                }

                @Override
                public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                    // Returning false from these script dialog hooks leaves handling to the
                    // WebView's default behaviour.
                    return false;
                }

                @Override
                public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                    return false;
                }

                @Override
                public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                    return false;
                }

                @Override
                public boolean onConsoleMessage(ConsoleMessage cm) {

                    // The label falls back in order: the running app's short name, then its long
                    // name, then the raw script source id.
                    String source = cm.sourceId();
                    String clientUUIDString = ((WebappRunHost)mBackRef.get()).clientUuidAsString();

                    if(clientUUIDString != null) {

                        UUID appUuid = JsKit.jsKitAccess().currentActiveAppUuid(clientUUIDString);
                        if (appUuid != null) {
                            JsKit.JsInstalledApplicationInfo appInfo = Utils.getConfigurationInfo(appUuid);
                            if (appInfo != null) {
                                if (appInfo.getShortName() != null) {
                                    source = appInfo.getShortName();
                                } else if (appInfo.getLongName() != null) {
                                    source = appInfo.getLongName();
                                }
                            }
                        }
                    }

                    DebugUtils.dlog("PebbleJS", String.format("%s:%d %s", source, cm.lineNumber(), cm.message()));

                    String installPath = JsKit.webAppInstallDirectoryAbsPath();
                    if(installPath == null) {
                        // A null path becomes empty, so indexOf returns 0 for any source and the
                        // substring simply drops the first character.
                        installPath = "";
                    }

                    int installPathIndex = -1;
                    try {
                        // If sourceId is null, the catch keeps the index at -1 and the repeat is
                        // skipped.
                        installPathIndex = cm.sourceId().indexOf( installPath );
                    } catch (Exception ex) {}

                    if(installPathIndex >= 0) {

                        String relativeFilename = cm.sourceId().substring(installPathIndex + installPath.length() + 1 );
                        logRepeater(String.format("%s:%d %s", relativeFilename, cm.lineNumber(), cm.message()));

                    }

                    // Returning true marks the message as handled by this client.
                    return true;

                }

                // Sends the message to JsKit.loggerForWebapps under the host's client id. The id
                // is null if the host is gone or the lookup throws.
                protected void logRepeater(String formedMessage) {

                    UUID clientUUID = null;

                    try {
                        clientUUID = ((WebappRunHost)mBackRef.get()).clientUuid();
                    } catch (Exception ex) {}

                    JsKit.loggerForWebapps(clientUUID, formedMessage);

                }

                @Override
                public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                    // Returning false means no new window is created for the request.
                    return false;
                }

                @Override
                public void onShowCustomView(View view, CustomViewCallback callback) {
                    System.out.checkError();
                }

                @Override
                public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
                    return false;
                }
            });

            // Set only once the view is fully configured.
            mIsWebViewAvailable = true;

            result = mWebView;

            mWebViewAccessLock.unlock();

        }

        return result;
    }

    /**
     * Returns null both for the no-arg constructor and after the host has been collected.
     */
    protected WebappRunHost getWebappHostRefIfStillValid() {

        WebappRunHost validHostRef = null;

        if(mBackRef != null) {
            validHostRef = mBackRef.get();
        }

        return validHostRef;

    }

    /**
     * Builds the accessor on the first call made while the host is alive, then caches it. If the
     * host is gone, the field stays null and the next call tries again. The lock ensures at most
     * one accessor per instance.
     */
    public JsKitAccessor getPrivateJsKitAccess() {

        // Lazy init
        mPrivateJsKitAccessLock.lock();

        if(mPrivateJsKitAccess == null) {

            WebappRunHost host = getWebappHostRefIfStillValid();

            if(host != null) {
                mPrivateJsKitAccess = new JsKitAccessor(host);
            } else {
                DebugUtils.elog("PANIC","This shouldn't happen");
            }

        }

        mPrivateJsKitAccessLock.unlock();

        return mPrivateJsKitAccess;

    }

    /**
     * Takes a snapshot under the lock. A later lifecycle call may still destroy the returned view.
     */
    public WebView getWebView() {

        WebView outWebView = null;

        mWebViewAccessLock.lock();

        if(mWebView == null) {
            mIsWebViewAvailable = false;
        }

        outWebView = mWebView;

        mWebViewAccessLock.unlock();

        return outWebView;

    }

    /**
     * Builds a view only when none exists, so a view kept through a destroy without the teardown
     * flag is reused here. If the host is gone, mWebView stays null.
     */
    public void onCreateOnOwner(Bundle savedInstanceState) {

        mWebViewAccessLock.lock();

        if(mWebView == null) {
            mWebView = recreateWebView();
        }

        if(mWebView != null) {
            mIsWebViewAvailable = true;
        } else {
            mIsWebViewAvailable = false;
        }

        mWebViewAccessLock.unlock();

    }

    /**
     * An existing view is first detached from its previous parent, since a View that already has a
     * parent cannot be added to another container. The returned view is meant to be placed in the
     * new container. getWebView locks again, which the reentrant lock allows.
     */
    public View onCreateViewOnOwner(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View createdView = null;

        mWebViewAccessLock.lock();

        if(mWebView == null) {
            mWebView = recreateWebView();
        } else {
            safeRemoveFromViewTreeMemberWebView();
        }

        if(mWebView != null) {
            mIsWebViewAvailable = true;
        } else {
            mIsWebViewAvailable = false;
        }

        createdView = getWebView();

        mWebViewAccessLock.unlock();

        return createdView;

    }

    /**
     * Passes the owner's pause to the WebView, if one exists.
     */
    public void onPauseOnOwner() {

        mWebViewAccessLock.lock();

        if(mWebView != null) {
            mWebView.onPause();
        }

        mWebViewAccessLock.unlock();

    }

    /**
     * Passes the owner's resume to the WebView, if one exists.
     */
    public void onResumeOnOwner() {

        mWebViewAccessLock.lock();

        if(mWebView != null) {
            mWebView.onResume();
        }

        mWebViewAccessLock.unlock();

    }

    /**
     * Detaches the view but keeps it alive, so the next onCreateViewOnOwner can reattach it. The
     * detach step dereferences mWebView, so it needs a current view.
     */
    public void onDestroyViewOnOwner() {

        mWebViewAccessLock.lock();

        mIsWebViewAvailable = false;
        safeRemoveFromViewTreeMemberWebView();

        mWebViewAccessLock.unlock();

    }

    /**
     * Must run before onDestroyOnOwner for that call to destroy the view.
     */
    public void flagForSubsequentTeardownOnDestroy() {

        mWebViewAccessLock.lock();
        mTeardownFlag = true;
        mWebViewAccessLock.unlock();

    }

    /**
     * Returns whether the view was destroyed. Without the flag, the view survives and
     * mIsWebViewAvailable is still cleared.
     */
    public boolean onDestroyOnOwner() {

        mWebViewAccessLock.lock();

        if(mTeardownFlag){
            safeDestroyMemberWebView();
            mWebView = null;
        }

        mIsWebViewAvailable = false;

        boolean teardown = mTeardownFlag;

        mWebViewAccessLock.unlock();

        return teardown;

    }

    /**
     * Steps run in order: detach, blank the page, stop loading, destroy. about:blank goes through
     * WebViewControlled.loadUrl before destroy sets mZombie; after destroy, loads and touches are
     * ignored. The caller must hold mWebViewAccessLock and have a non-null mWebView.
     */
    protected void safeDestroyMemberWebView() {

        // Cleanup code.
        // Must be called with lock
        safeRemoveFromViewTreeMemberWebView();
        mWebView.loadUrl("about:blank");
        mWebView.stopLoading();
        mWebView.destroy();

    }

    /**
     * Tears down unconditionally, whatever mTeardownFlag says. It needs a current view.
     */
    protected void deliberateWebappTeardown() {

        mWebViewAccessLock.lock();

        safeDestroyMemberWebView();
        mIsWebViewAvailable = false;
        mWebView = null;

        mWebViewAccessLock.unlock();

    }

    /**
     * A view with no parent is left as it is. The caller must hold the lock and have a non-null
     * mWebView.
     */
    protected void safeRemoveFromViewTreeMemberWebView() {

        // should be called with lock

        ViewGroup webViewParent = (ViewGroup) mWebView.getParent();

        if(webViewParent != null){
            webViewParent.removeView(mWebView);
        }

    }

    /**
     * Returns 0 for an instance made with the no-arg constructor.
     */
    public long getWebappProcessId() {
        return mWebappProcessId;
    }

    /**
     * WebView that records its owning client id and sends every load with no-cache headers. Once
     * destroy has run, mZombie makes it ignore touches and URL loads.
     */
    public static class WebViewControlled extends WebView {

        protected final UUID mOwnerClientId;
        protected boolean mZombie;

        public WebViewControlled(UUID uuid, Context context) {
            super(context);
            // mOwnerClientId is never null, because a null argument is replaced with a constant.
            mOwnerClientId = uuid == null ? new UUID(0, 0) : uuid;
            mZombie = false;
        }

        public UUID getOwnerClientId() {
            return mOwnerClientId;
        }

        /**
         * Posts invalidate to the UI thread only when the view's context is an Activity. With the
         * application context, nothing happens.
         */
        public void gatedInvalidateRunOnUiThread() {

            Context ref = getContext();
            if(ref instanceof Activity) {
                ((Activity)ref).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        WebViewControlled.this.invalidate();
                    }
                });
            }

        }

        // On touch-down, scroll by one pixel and back, then request a redraw
        @Override
        public boolean onTouchEvent(MotionEvent event) {

            boolean result = false;

            // After destroy, the event is reported as not consumed and nothing else happens.
            if(!mZombie) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    scrollBy(0, 1);
                    scrollBy(0, -1);
                }

                result = super.onTouchEvent(event);
                gatedInvalidateRunOnUiThread();
            }

            return result;

        }

        @Override
        public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {

            if(!mZombie) {
                // Needs a non-null, mutable map. The no-cache headers are written into the
                // caller's map, overwriting any values it gave for those two keys.
                additionalHttpHeaders.put("Pragma", "no-cache");
                additionalHttpHeaders.put("Cache-Control", "no-cache");
                super.loadUrl(url, additionalHttpHeaders);
            }
        }

        @Override
        public void loadUrl(String url) {

            // A null or empty URL is only logged. Other URLs are forwarded with fresh no-cache
            // headers through the parent's two-argument load, so the headers are not added twice.
            if(url != null && url.length() >= 1) {
                if(!mZombie) {

                    Map<String, String> noCacheHeaders = new HashMap<String, String>(2);
                    noCacheHeaders.put("Pragma", "no-cache");
                    noCacheHeaders.put("Cache-Control", "no-cache");

                    try {
                        // A NullPointerException from the load is logged instead of reaching the
                        // caller.
                        super.loadUrl(url, noCacheHeaders);
                    } catch (NullPointerException npe) {
                        npe.printStackTrace();
                        DebugUtils.logException(npe);
                    }
                }
            } else {
                DebugUtils.debugLog("Parameter 'url' is null!");
            }
        }

        @Override
        public void destroy() {
            super.destroy();
            // Set after the parent destroy. From then on, both loadUrl forms and onTouchEvent do
            // nothing.
            mZombie = true;
        }
    }


    /**
     * Routes navigations and resource requests of WebViewControlled views to JsKit or the mail
     * app. Views of any other type always get default WebView behaviour.
     */
    public static class CustomWebViewClient extends WebViewClient {

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        /**
         * Returns true when the navigation is taken over: schemes containing the JsKit marker go
         * to JsKit, and mailto opens a mail composer. Any other scheme, an unparsable URL or a
         * different view type returns false, so the WebView loads the URL itself.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            boolean doNotAllowWebViewToLoadUrlIsh = false;

            DebugUtils.dlog("WebView DEBUG", "shouldOverrideUrl: " + url);

            if (view instanceof WebViewControlled) {

                boolean fragmentFixApplied = false;
                // loop so that a URL with a malformed fragment gets one retry after the fragment fix
                while(true) {

                    try {

                        url.trim();
                        // An unencoded character such as a space makes this throw
                        // URISyntaxException. The URL is then passed through attemptFragmentFix
                        // and parsed once more.
                        URI urlToLoad = new URI(url);
                        // A URL without a scheme makes getScheme return null. The following
                        // contains call then throws, and the generic catch returns false.
                        String scheme = urlToLoad.getScheme();

                        if (scheme.contains("pebblejs")) {

                            doNotAllowWebViewToLoadUrlIsh = JsKit
                                    .jsKitAccess()
                                    .handleSpecialUrlForWebViewLoadOverride((WebViewControlled) view, urlToLoad);


                        } else if (scheme.contains("mailto")) {
                            doNotAllowWebViewToLoadUrlIsh = handleMailToUrl((WebViewControlled) view, urlToLoad);
                        } else {
                            doNotAllowWebViewToLoadUrlIsh = false;
                        }
                        break;

                    } catch (URISyntaxException ex) {

                        // A second parse failure, or a fix that changed nothing, ends the loop
                        // with false.
                        if(fragmentFixApplied) {
                            break;
                        } else {

                            String potentiallyFixedUrlString = attemptFragmentFix(url);
                            if(potentiallyFixedUrlString != null)
                                url = potentiallyFixedUrlString;

                            fragmentFixApplied = true;
                        }
                    } catch (Exception ex) {
                        break;
                    }

                }
            }

            return doNotAllowWebViewToLoadUrlIsh;
        }

        /**
         * Starts an ACTION_SEND activity for message/rfc822 with the recipient, cc, subject and
         * body. NEW_TASK is set because the view's context need not be an Activity. Returns true
         * only when the activity started; parse failures return false, so the WebView handles the
         * link itself.
         */
        private boolean handleMailToUrl(WebViewControlled view, URI urlToLoad) {

            boolean overrideCapturedUrl = false;
            MailTo mailTo = null;

            try {
                mailTo = MailTo.parse(urlToLoad.toString());
                if (mailTo == null) {
                    return overrideCapturedUrl;
                }
            } catch (ParseException ex) {
                DebugUtils.ilog("PblAndroid", "viewed page has an incorrect mailto link", ex);
                return overrideCapturedUrl;
            } catch (Exception ex) {
                DebugUtils.wlog("PblAndroid", "unexpected problem parsing mailto link", ex);
                return overrideCapturedUrl;
            }

            try {

                Intent showMailToActivity = new Intent(Intent.ACTION_SEND);
                // EXTRA_EMAIL expects a String array, so the single recipient string is wrapped.
                showMailToActivity.putExtra(Intent.EXTRA_EMAIL, new String[]{mailTo.getTo()});
                showMailToActivity.putExtra(Intent.EXTRA_CC, mailTo.getCc());
                showMailToActivity.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
                showMailToActivity.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
                showMailToActivity.setType("message/rfc822");
                showMailToActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                view.getContext().startActivity(showMailToActivity);

                view.reload();

                overrideCapturedUrl = true;

            } catch (Exception ex) {
                DebugUtils.wlog("PblAndroid", "unable to start mail activity from request", ex);
            }

            return overrideCapturedUrl;
        }


        private String attemptFragmentFix(String url) {

            String fixedUrl = null;

            int indexOfFragmentStartMark = url.indexOf("#");

            if(indexOfFragmentStartMark != -1 && indexOfFragmentStartMark != (url.length() - 1)) {

                String basePart = url.substring(0, indexOfFragmentStartMark);
                String fragmentRaw = url.substring(indexOfFragmentStartMark + 1);
                String fragmentPart = null;

                try {
                    // UTF-8 support is guaranteed on every Java platform, so this catch is not
                    // expected to run.
                    fragmentPart = URLEncoder.encode(fragmentRaw, "UTF-8");
                } catch (UnsupportedEncodingException uee) {
                    return fixedUrl;
                }

                fixedUrl = basePart + "#" + fragmentPart;

            }

            return fixedUrl;

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            DebugUtils.dlog("WebView DEBUG", "onPageFinished: " + url);

            if (view instanceof WebViewControlled) {
                // Tells JsKit when a controlled view finishes loading a page.
                JsKit.jsKitAccess().webViewOnPageFinished((WebViewControlled) view, url);
            }

        }

        private InputStream inputStreamForAndroidResource(String url) {

            InputStream stream = null;

            if (url.startsWith("file:///android_asset/")) {
                String assetPath = url.replaceFirst("file:///android_asset/", "");

                try {
                    stream = PebbleApplication.getAppContext().getAssets().open(Uri.parse(assetPath).getPath(), AssetManager.ACCESS_STREAMING);
                } catch (IOException e) {
                    stream = null;
                }

            }

            return stream;
        }

        /**
         * For controlled views, the resource scheme and file URLs are answered by JsKit. Its
         * answer is returned, except when a file load yields null on old platforms; then the asset
         * fallback is tried. Other view types get null, which lets the WebView fetch the URL
         * itself.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

            WebResourceResponse result = null;

            if (view instanceof WebViewControlled) {

                // Platform levels up to 15 use the manual asset fallback below.
                boolean brokenAssetLoader = (Build.VERSION.SDK_INT <= 15);
                WebViewControlled customWebView = (WebViewControlled)view;

                UUID ownerClientId = customWebView.getOwnerClientId();

                // The constructor never stores a null id, so this branch is always taken.
                if(ownerClientId != null) {

                    // loop so that a URL with a malformed fragment gets one retry after the fragment fix
                    boolean fragmentFixApplied = false;

                    while(true) {


                        try {

                            url.trim();
                            URI urlToLoad = new URI(url);
                            String scheme = urlToLoad.getScheme();

                            if (scheme.contains("pebblejsresource") || scheme.equalsIgnoreCase("file")) {

                                result = JsKit.jsKitAccess().handleLocalResourceLoadByWebapp(ownerClientId, urlToLoad, url);

                                // only a failed file load on a broken asset loader falls through to the fallback below
                                if(!scheme.equalsIgnoreCase("file") || !brokenAssetLoader || result != null) {
                                    return result;
                                }

                            }

                            break;


                        } catch (URISyntaxException ex) {

                            if(fragmentFixApplied) {
                                break;
                            } else {

                                String potentiallyFixedUrlString = attemptFragmentFix(url);
                                if(potentiallyFixedUrlString != null)
                                    url = potentiallyFixedUrlString;

                                fragmentFixApplied = true;
                            }
                        } catch (Exception ex) {
                            break;
                        }
                    }

                    if(brokenAssetLoader) {

                        // Also reached for unparsable URLs and non-file schemes on old platforms.
                        // The asset is always served as text/html, whatever its real type.
                        InputStream stream = inputStreamForAndroidResource(url);
                        if(stream != null) {
                            return new WebResourceResponse("text/html", "UTF-8", stream);
                        }

                    }

                    // Falls through to the default handling, which lets the WebView load the URL
                    // normally.
                    return super.shouldInterceptRequest(view, url);

                } else {
                    return result;
                }
            } else {
                return result;
            }
        }

    }

    /**
     * Immutable pair of a URL and a load type. A null URL or type yields _INVALID_, and UrlString
     * is never null.
     */
    public static class QueuedLoadUrlContainer {

        public enum LoadTypeE {
            _INVALID_,
            WithBootstrapScripts,
            WithoutBootstrapScripts
        }

        public final LoadTypeE LoadType;
        public final String UrlString;

        public QueuedLoadUrlContainer() {
            LoadType = LoadTypeE._INVALID_;
            UrlString = "";
        }

        public QueuedLoadUrlContainer(String urlString) {
            // With no type given, a non-null URL defaults to WithBootstrapScripts.
            LoadType = urlString == null ? LoadTypeE._INVALID_ : LoadTypeE.WithBootstrapScripts;
            UrlString = urlString == null ? "" : urlString;
        }

        public QueuedLoadUrlContainer(String urlString, LoadTypeE type) {
            LoadType = urlString == null ? LoadTypeE._INVALID_ : type == null ? LoadTypeE._INVALID_ : type;
            UrlString = urlString == null ? "" : urlString;
        }

    }


    public static InputStream inputStreamForResource(String urlStringForResource) {

        InputStream stream = null;

        if(urlStringForResource != null) {

            try {

                URL fileUrl = new URL(urlStringForResource);
                URI fileUri = fileUrl.toURI();

                if(fileUri.getPath().startsWith("/android_asset/")) {

                    stream = inputStreamForAssetManagerResource(fileUri);

                } else {

                    // File(URI) throws IllegalArgumentException unless the URI is an absolute
                    // file: URI. The catch below returns null in that case.
                    File f = new File(fileUri);
                    stream = new FileInputStream(f);
                }

            } catch (Exception ex) {

                DebugUtils.logException(ex);

            }

        }

        return stream;

    }

    /**
     * Strips the asset prefix and opens the rest. Returns null when there is no AssetManager, when
     * the path lacks the prefix, or when opening fails; that last failure is not logged, unlike in
     * inputStreamForResource.
     */
    protected static InputStream inputStreamForAssetManagerResource(URI uriForResource) {

        InputStream stream = null;
        AssetManager am = PebbleApplication.getAppContext().getAssets();

        if (am == null) {
            PebbleWebappBaseActivity.LogSimpleError("%s::%s : no AssetManager was returned by the system (?!!)", NoUiWebappBase.class.getSimpleName(), "inputStreamForAssetManagerResource");
        } else {
            try {

                String fullPath = uriForResource.getPath();

                if (fullPath.startsWith("/android_asset/")) {

                    String attemptedPath = fullPath.substring("/android_asset/".length());

                    stream = am.open(attemptedPath);
                }

            } catch (Exception ex) {
            }

        }

        return stream;

    }

}
