/*
 * Hosts a webapp that has no UI of its own: it owns a WebappSupport object that supplies the
 * WebView and the JsKit accessor, and it forwards each lifecycle call (create, pause, resume,
 * stop, destroy) to that accessor. A URL load goes either through the jskit_startup.html asset
 * page, with the target passed as URL-encoded JSON in a "params" query, or straight to the
 * WebView. When no WebView exists yet, the URL is stored and later replayed by
 * runDelayedConstruction. The constructor must call runDelayedConstruction first, because
 * getWebView and getPrivateJsKitAccess dereference the support object directly. App info JSON is
 * read from a file URL or from the app's assets, depending on the URL path.
 */
package com.elmetor.android.ui.webapps;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.webkit.WebView;

import com.elmetor.android.PebbleApplication;
import com.elmetor.android.events.AppMessageReceivedEvent;
import com.elmetor.android.util.DebugUtils;
import com.elmetor.android.util.async.SyncStepRunnable;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class NoUiWebappBase implements WebappRunHost {

    /**
     * Created once by runDelayedConstruction and never reset here, so after construction
     * getWebView and getPrivateJsKitAccess can rely on it being non-null.
     */
    protected WebappSupport mPrivateWebAppSupportObject = null;

    /**
     * Held weakly so this host does not keep the Context alive; getBackingContext returns null
     * once the Context has been collected.
     */
    protected WeakReference<Context> mBackingContextRef = null;

    /**
     * A new random value for each instance, which also serves as the caller id through
     * clientCallerId and clientUuidAsString.
     */
    public final UUID mClientUuid = UUID.randomUUID();

    /**
     * Guards mQueuedLoadUrl in the three queue accessors below.
     */
    protected Lock queuedUrlResourceLock = new ReentrantLock();

    /**
     * A single slot, so a later queued URL replaces an earlier one and only the most recent
     * pending load is replayed.
     */
    public String mQueuedLoadUrl = null;

    protected String mLastUrlStringLoaded = null;

    /**
     * Never null; a value that does not parse as a URL makes both app-info loaders return null.
     */
    protected String mAppInfoJsonUrl = "";

    @Override
    public String lastUrlStringLoaded() {
        return mLastUrlStringLoaded;
    }

    @Override
    public UUID clientUuid() {
        return mClientUuid;
    }

    @Override
    public String clientUuidAsString() {
        return clientUuid().toString();
    }

    public String getQueuedLoadUrl() {
        String copy = null;
        queuedUrlResourceLock.lock();
        copy = mQueuedLoadUrl;
        queuedUrlResourceLock.unlock();
        return copy;
    }

    /**
     * Reads and clears under one lock, so the pending URL is handed out only once;
     * runDelayedConstruction relies on this to replay it a single time.
     */
    public String getQueuedLoadUrlWithAtomicClear() {
        String copy = null;
        queuedUrlResourceLock.lock();
        copy = mQueuedLoadUrl;
        mQueuedLoadUrl = null;
        queuedUrlResourceLock.unlock();
        return copy;
    }

    /**
     * Overwrites any earlier pending URL; passing null cancels the pending load.
     */
    public void newQueuedLoadUrl(String urlString) {
        queuedUrlResourceLock.lock();
        mQueuedLoadUrl = urlString;
        queuedUrlResourceLock.unlock();
    }

    public void newAppInfoJsonUrl(String infoJsonUrlString) {
        // Null is stored as an empty string, so getAppInfoUrlString never returns null.
        mAppInfoJsonUrl = infoJsonUrlString == null ? "" : infoJsonUrlString;
    }

    public String getAppInfoUrlString() {
        return mAppInfoJsonUrl;
    }

    /*
     * Loads the app info JSON from a file url, or through the AssetManager
     * when the path starts with /android_asset/.
     */
    public JSONObject loadAppInfoJson() {
        // Stays true for file URLs and is cleared for asset paths, so only failures in the file
        // branch are logged below.
        boolean bExpectFileAccess = true;
        JSONObject jsnBase = null;
        File fileAppInfo = null;
        Exception exBuild = null;
        try {
            URL urlAppInfo = new URL(getAppInfoUrlString());
            URI uriAppinfo = urlAppInfo.toURI();
            if (uriAppinfo.getPath().startsWith("/android_asset/")) {
                bExpectFileAccess = false;
                // try with AssetManager
                jsnBase = loadAppInfoJsonThroughAssetManager();
            } else {
                // File(URI) accepts only an absolute hierarchical file-scheme URI; any other URI
                // throws IllegalArgumentException, which is caught below and leaves fileAppInfo
                // null.
                fileAppInfo = new File(uriAppinfo);
            }
        } catch (Exception eInfoJsonOpen) {
            exBuild = eInfoJsonOpen;
            fileAppInfo = null;
        }

        if (bExpectFileAccess) {
            if (exBuild != null) {
                DebugUtils.logException(exBuild);
                fileAppInfo = null;
            }
        }

        // On the asset path fileAppInfo stays null, so the jsnBase returned by the asset loader
        // passes through unchanged.
        if (fileAppInfo != null) {
            String strFileContents = null;
            try {
                FileInputStream fstFileContents = new FileInputStream(fileAppInfo);
                StringWriter swReadContents = new StringWriter();
                // Decodes the file as UTF-8; any read error leaves strFileContents null, and the
                // method then returns null.
                IOUtils.copy(fstFileContents, swReadContents, "UTF-8");
                strFileContents = swReadContents.toString();
            } catch (Exception eFileRead) {

            }
            if (strFileContents != null) {
                // try to build a jsn structure
                jsnBase = null;
                try {
                    // Text that is not a JSON object throws here, and the result stays null.
                    jsnBase = new JSONObject(strFileContents);
                } catch (Exception eJsonObject) {

                }
            }
        }

        // Null means the URL, the read or the parse failed, so callers must check for it.
        return jsnBase;
    }

    /**
     * Reads the asset named by the app info URL's path and parses it as a JSONObject, returning
     * null on any failure. It parses the URL itself, so it also works when called without
     * loadAppInfoJson. It uses the application context rather than the backing context, so it
     * still works after the host's Context has been collected.
     */
    protected JSONObject loadAppInfoJsonThroughAssetManager() {
        JSONObject jsonBase = null;

        Context nowContext = PebbleApplication.getAppContext();
        AssetManager nowAssetManager = nowContext.getAssets();
        if (nowAssetManager == null) {
            PebbleWebappBaseActivity.LogSimpleError(
                    "%s::%s : no AssetManager was returned by the system (?!!)", this.getClass()
                            .getSimpleName(), "loadAppInfoJsonThroughAssetManager");
            jsonBase = null;
        } else {
            InputStream istReadPathBytes = null;
            String strGoodPath = "";
            try {
                URL urlAppInfo = new URL(getAppInfoUrlString());
                // only checks that the url is also a valid URI
                urlAppInfo.toURI();
                // Only the URL path is used; any query or fragment is ignored.
                String strPath = urlAppInfo.getPath();
                if (!strPath.startsWith("/android_asset/")) {
                    // A non-asset URL returns null without logging.
                    return null;
                }
                // AssetManager paths are relative to assets/, so strip the
                // /android_asset/ prefix
                strGoodPath = strPath.substring("/android_asset/".length());
                // Example: the path "/android_asset/app/appinfo.json" becomes "app/appinfo.json".
                istReadPathBytes = nowAssetManager.open(strGoodPath);
            } catch (Exception eInfoJsonOpen) {

            }

            // Reached when the URL does not parse or open() fails; the logged path is empty if the
            // failure happened before the prefix was stripped.
            if (istReadPathBytes == null) {
                PebbleWebappBaseActivity.LogSimpleError(
                        "%s::%s : AssetManager didn't open [%s]", this.getClass().getSimpleName(),
                        "loadAppInfoJsonThroughAssetManager", strGoodPath);
                jsonBase = null;
            } else {
                String strFileContents = null;
                try {
                    StringWriter swReadContents = new StringWriter();
                    IOUtils.copy(istReadPathBytes, swReadContents, "UTF-8");
                    strFileContents = swReadContents.toString();
                } catch (Exception eFileRead) {

                }
                if (strFileContents == null) {
                    jsonBase = null;
                } else {
                    // try to build a jsn structure
                    jsonBase = null;
                    try {
                        // Text that is not a JSON object throws here, and null is returned.
                        jsonBase = new JSONObject(strFileContents);
                    } catch (Exception eJsonObject) {

                    }
                }
            }
        }
        return jsonBase;
    }

    /**
     * Serializes the parsed object back to text, so spacing and key order may differ from the
     * source file. When the load returned null, toString throws a NullPointerException, which is
     * caught, and null is returned.
     */
    public String loadAppInfoJsonAsString() {
        String strFileContents = null;
        JSONObject jsnBase = loadAppInfoJson();
        try {
            strFileContents = jsnBase.toString();
        } catch (Exception eJsonObject) {

        }
        return strFileContents;
    }

    @Override
    public long getWebappProcessId() {
        // Returns 0 while no support object exists.
        return (getPrivateWebAppSupportObject() != null) ?
                getPrivateWebAppSupportObject().getWebappProcessId() : 0;
    }

    /**
     * Does nothing here; subclasses may override it.
     */
    @Override
    public void onAppMessageReceivedEventAdditionalProcessing(AppMessageReceivedEvent amrInstance) {

    }

    public String clientCallerId() {
        return clientUuidAsString();
    }

    @Override
    public void runDelayedConstruction() {
        // The guard makes repeated calls create the support object only once, and JsKit receives
        // the create signal only on that first creation.
        if (mPrivateWebAppSupportObject == null) {
            // create a WebAppSupport object to do the dirty work, send it a
            // reference to this WebappHost object
            mPrivateWebAppSupportObject = WebappSupport.makeMeMyWebappSupportObject(this);
            mPrivateWebAppSupportObject.getPrivateJsKitAccess().signalWebappRunHostOnCreate();
        }

        WebView nowWebView = getWebView();
        // onCreateOnOwner(null) is called only when the support object has no WebView yet.
        if (nowWebView == null) {
            // if it was null now, then just to be sure, invoke this in case it
            // was also neglected on the main Activity
            mPrivateWebAppSupportObject.onCreateOnOwner(null);
        }

        // The slot is cleared before loadUrl runs; if the WebView is still missing, loadUrl stores
        // the URL again, so the pending load survives until a later call.
        String qdLoadUrl = getQueuedLoadUrlWithAtomicClear();
        if (qdLoadUrl != null) {
            loadUrl(qdLoadUrl);
        }
    }

    @Override
    public void onBootstrapScriptLoadedAndReady(String sourceInfo) {

        String docSourceInfo = null;
        JSONObject jsonSourceInfo = null;

        // A null sourceInfo skips everything, including the resume signal.
        if (sourceInfo != null) {
            try {
                docSourceInfo = URLDecoder.decode(sourceInfo, "UTF-8");
                jsonSourceInfo = new JSONObject(docSourceInfo);
            } catch (Exception eJParse) {
                // Bad encoding or bad JSON returns early, also without calling onResume.
                return;
            }
            if (jsonSourceInfo != null) {
                // now see if we can do something with this
                final String strLoadUrl = jsonSourceInfo.optString("loadUrl");
                // optString returns "" for a missing key, so without a loadUrl no script is
                // injected, but onResume still runs.
                if (!strLoadUrl.isEmpty()) {
                    SyncStepRunnable rnBootStrapLoad = null;
                    // Only URLs ending in "js" are injected as scripts; any other loadUrl is
                    // ignored here.
                    if (strLoadUrl.endsWith("js")) {
                        final String fDocSourceInfo = docSourceInfo;
                        final String fScriptUrlLiteral = JSONObject.quote(strLoadUrl).replace("%",
                                "\\u0025");
                        rnBootStrapLoad = SyncStepRunnable.newRunnable(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    WebView lclWebView = getWebView();
                                    if (lclWebView != null) {
                                        // Calls the page's loadScript function; nothing happens if
                                        // the WebView is gone.
                                        lclWebView.loadUrl("javascript:loadScript(" + fScriptUrlLiteral + ")");
                                    }
                                } catch (Exception eLoadScript) {
                                    PebbleWebappBaseActivity.LogSimpleError(
                                            "%s::%s : [%s] ; failed to webView.loadUrl (in a Runnable)",
                                            NoUiWebappBase.this.getClass().getSimpleName(),
                                            "onBootstrapScriptLoadedAndReady",
                                            fDocSourceInfo == null ? "(null)" : fDocSourceInfo);
                                }
                            }

                        });
                    }

                    if (rnBootStrapLoad != null) {
                        // When the runnable is posted to an activity UI thread, this thread blocks
                        // until it finishes, so onResume below runs only after loadScript has been
                        // issued.
                        boolean bRanInOnWebappBaseActivityThread = JsKit
                                .runOnAvailableActivityUiThread(this, rnBootStrapLoad);
                        if (bRanInOnWebappBaseActivityThread) {
                            // wait for it to finish
                            rnBootStrapLoad.waitForRunToFinish(true);
                            DebugUtils.dlog("wtf", "wait end");
                        } else {
                            // no activity UI thread available, run it here
                            rnBootStrapLoad.run();
                        }
                    }
                }
            }
            // Resume is signalled once for each sourceInfo that parses, after any script
            // injection.
            onResume();
        }
    }

    @Override
    public void loadUrl(String urlString) {
        JSONObject jsnParams = null;
        String docParamString = null;

        // Recorded even when the load is only queued or the JSON step fails.
        mLastUrlStringLoaded = urlString;

        try {
            jsnParams = new JSONObject();
            jsnParams.put("loadUrl", urlString);
            docParamString = jsnParams.toString();
        } catch (Exception eJSONStringify) {
            docParamString = null;
        }

        if (docParamString != null) {
            try {
                // URL-encoding turns the JSON into a single query value; for example { becomes %7B
                // and " becomes %22.
                docParamString = "params=" + URLEncoder.encode(docParamString, "UTF-8");
            } catch (UnsupportedEncodingException eUrlEncode) {
                docParamString = null;
            }
        }

        if (docParamString != null) {
            WebView lclWebView = getWebView();
            // Without a WebView the raw URL is queued rather than the wrapped startup URL, so
            // runDelayedConstruction replays it through loadUrl and wraps it at that point.
            if (lclWebView != null) {
                // load the url through the jskit startup page
                lclWebView
                        .loadUrl("file:///android_asset/jskit_startup.html?"
                                + docParamString);
            } else {
                // no WebView yet, queue the url
                mQueuedLoadUrl = urlString;
            }
        }
    }

    @Override
    public void loadUrlNoBootstrapScripts(String urlString) {
        // A null URL is ignored and leaves mLastUrlStringLoaded unchanged.
        if (urlString != null) {
            mLastUrlStringLoaded = urlString;
            WebView lclWebView = getWebView();
            if (lclWebView != null) {
                // no-jsKit-injection load of a url
                lclWebView.loadUrl(urlString);
            } else {
                // no WebView yet, queue the url
                PebbleWebappBaseActivity.LogSimpleDebug("queueing loadUrl url = %s", urlString);
                // The queued URL is later replayed by runDelayedConstruction through loadUrl, so a
                // deferred load does go through the bootstrap page.
                mQueuedLoadUrl = urlString;
            }
        }
    }

    @Override
    public void reloadExistingDOM() {
        WebView lclWebView = getWebView();
        if (lclWebView != null) {
            // Runs in the current page, and does nothing when there is no WebView.
            lclWebView.loadUrl("javascript:window.location.reload( true )");
        }
    }

    @Override
    public Context getBackingContext() {
        // Returns null after the referenced Context has been garbage-collected.
        return mBackingContextRef.get();
    }

    @Override
    public WebappSupport getPrivateWebAppSupportObject() {
        return mPrivateWebAppSupportObject;
    }

    public void flagForSubsequentTeardownOnDestroy() {
        // Forwarded only when a support object exists.
        if (mPrivateWebAppSupportObject != null) {
            mPrivateWebAppSupportObject.flagForSubsequentTeardownOnDestroy();
        }
    }

    @Override
    public JsKitAccessor getPrivateJsKitAccess() {
        // Needs runDelayedConstruction to have run, since the support object is dereferenced
        // directly.
        return mPrivateWebAppSupportObject.getPrivateJsKitAccess();
    }

    @Override
    public void onCreate(Bundle browserBundle) {
        // The Bundle is not used; this only forwards the create signal to JsKit.
        signalWebappRunHostOnCreate();
    }

    @Override
    public void onDestroy() {
        // Defaults to a partial teardown when there is no support object; otherwise the support
        // object's result decides whether JsKit is told of a full teardown.
        boolean isOnDestroyTheFullTeardown = false;
        if (getPrivateWebAppSupportObject() != null) {
            isOnDestroyTheFullTeardown = getPrivateWebAppSupportObject().onDestroyOnOwner();
        }
        signalWebappRunHostOnDestroy(isOnDestroyTheFullTeardown);

        PebbleWebappBaseActivity.LogSimpleDebug(" ------------------ --------- onDestroy");
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // nothing to do here, this is for state that can survive an orientation
        // change
    }

    @Override
    public void onPause() {
        signalWebappRunHostOnPause();
    }

    @Override
    public void onStop() {
        signalWebappRunHostOnStop();
    }

    @Override
    public void onResume() {
        signalWebappRunHostOnResume();
    }

    @Override
    public WebView getWebView() {
        // Dereferences the support object, so the constructor's call to runDelayedConstruction
        // must already have happened.
        return mPrivateWebAppSupportObject.getWebView();
    }

    public void signalWebappRunHostOnCreate() {
        // Each signal method fetches the accessor afresh and skips the call when it is null.
        JsKitAccessor lclJsKitAccess = this.getPrivateJsKitAccess();
        if (lclJsKitAccess != null) {
            lclJsKitAccess.signalWebappRunHostOnCreate();
        }
    }

    public void signalWebappRunHostOnDestroy() {
        JsKitAccessor lclJsKitAccess = this.getPrivateJsKitAccess();
        if (lclJsKitAccess != null) {
            // Equivalent to the overload called with false, which means not a full teardown.
            lclJsKitAccess.signalWebappRunHostOnDestroy(false);
        }
    }

    public void signalWebappRunHostOnDestroy(boolean isOnDestroyTheFullTeardown) {
        JsKitAccessor lclJsKitAccess = this.getPrivateJsKitAccess();
        if (lclJsKitAccess != null) {
            lclJsKitAccess.signalWebappRunHostOnDestroy(isOnDestroyTheFullTeardown);
        }
    }

    public void signalWebappRunHostOnPause() {
        JsKitAccessor lclJsKitAccess = this.getPrivateJsKitAccess();
        if (lclJsKitAccess != null) {
            lclJsKitAccess.signalWebappRunHostOnPause();
        }
    }

    public void signalWebappRunHostOnResume() {
        JsKitAccessor lclJsKitAccess = this.getPrivateJsKitAccess();
        if (lclJsKitAccess != null) {
            lclJsKitAccess.signalWebappRunHostOnResume();
        }
    }

    public void signalWebappRunHostOnStop() {
        JsKitAccessor lclJsKitAccess = this.getPrivateJsKitAccess();
        if (lclJsKitAccess != null) {
            lclJsKitAccess.signalWebappRunHostOnStop();
        }
    }

    public void signalWebappRunHostOnStart() {
        JsKitAccessor lclJsKitAccess = this.getPrivateJsKitAccess();
        if (lclJsKitAccess != null) {
            lclJsKitAccess.signalWebappRunHostOnStart();
        }
    }

    /**
     * Leaves mBackingContextRef null and creates no support object; only the protected constructor
     * does either.
     */
    private NoUiWebappBase() {

    }

    protected NoUiWebappBase(Context hostContext) {
        // The context reference is set before runDelayedConstruction, so getBackingContext already
        // returns it while that method runs.
        mBackingContextRef = new WeakReference<Context>(hostContext);
        runDelayedConstruction();
    }
}
