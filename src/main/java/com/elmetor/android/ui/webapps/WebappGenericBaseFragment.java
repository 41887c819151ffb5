/*
 * Hosts a webapp inside a WebView as a Fragment, building a WebappSupport helper lazily on attach
 * and relaying every lifecycle step to it and to its JsKit accessor. A normal load boots a bundled
 * startup page with the target URL-encoded in JSON. When that page reports ready,
 * onBootstrapScriptLoadedAndReady decodes the target and injects it as a script or body on the UI
 * thread, waiting for it to run. A load requested before a WebView exists is queued under a lock
 * and replayed in onActivityCreated. The fragment also keeps a map of linked client UUIDs,
 * subscene ids taken from its own client UUID's hash, and a stash of bus events keyed by source id
 * and tag.
 */
package com.elmetor.android.ui.webapps;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.elmetor.android.comm.message.PebbleMessage;
import com.elmetor.android.core.PebbleService;
import com.elmetor.android.events.AppMessageReceivedEvent;
import com.elmetor.android.events.PebbleBusEvent;
import com.elmetor.android.util.DebugUtils;
import com.elmetor.android.util.async.SyncStepRunnable;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public class WebappGenericBaseFragment extends Fragment implements WebappRunHost {

    public final static String WEBAPP_SCENE_FRAG_SAVED_ID = "WEBAPP_SCENE_FRAG_SAVED_ID";
    /**
     * Stays null until runDelayedConstruction runs on attach; the lifecycle hooks and getWebView
     * check for null so the fragment can run without it.
     */
    private WebappSupport mPrivateWebAppSupportObject = null;

    /**
     * Random per instance, so every fragment instance gets a distinct identity; its hashCode seeds
     * both subscene ids in onCreate.
     */
    public final UUID mClientUuid = UUID.randomUUID();

    //
    // LinkedClient mapping support
    //

    public static final String LINKED_CLIENT_MAP_KEY__CREATED_BY = "C";
    /**
     * Maps a tag to a client UUID. Every access in this class synchronizes on the map object
     * itself, so outside code using this public field must lock the same object.
     */
    public Map<String, UUID> mLinkedClientUuidMap = newLinkedClientMap();

    // make the linked client map
    protected static Map<String, UUID> newLinkedClientMap() {
        return new HashMap<String, UUID>();
    }

    // set a linked client
    public void setCreatedByLinkedClientEntry(String createdByClientIdAsString) {
        // A null or malformed string makes UUID.fromString throw; the exception is swallowed and
        // the map stays unchanged.
        try {
            UUID createdByClientId = UUID.fromString(createdByClientIdAsString);
            this.setCreatedByLinkedClientEntry(createdByClientId);
        } catch (Exception ex) {
            // ignored
        }
    }

    // set a linked client
    public void setCreatedByLinkedClientEntry(UUID createdByClientId) {
        // A null id is ignored, so the "C" slot never holds null; a second call replaces the
        // earlier entry.
        if (createdByClientId != null) {
            synchronized (mLinkedClientUuidMap) {
                mLinkedClientUuidMap.put(LINKED_CLIENT_MAP_KEY__CREATED_BY, createdByClientId);
            }
        }
    }

    // unset a linked client
    public UUID unsetCreatedByLinkedClientEntry() {
        UUID ret;
        synchronized (mLinkedClientUuidMap) {
            // Returns the UUID that was removed, or null when no "C" entry existed.
            ret = mLinkedClientUuidMap.remove(LINKED_CLIENT_MAP_KEY__CREATED_BY);
        }
        return ret;
    }

    // query a linked client element by name- CAN return null
    public UUID queryLinkedClientEntry(String selectedLinkedClientTag) {
        if (selectedLinkedClientTag == null) {
            return null;
        }
        UUID selectedLinkedClientUuid = null;
        synchronized (mLinkedClientUuidMap) {
            selectedLinkedClientUuid = mLinkedClientUuidMap.get(selectedLinkedClientTag);
        }
        return selectedLinkedClientUuid;
    }

    // query multiple linked-client elements
    // pass a '*'-string to query all registered entries
    public UUID[] queryLinkedClientEntryMulti(String selectedLinkedClientTagMulti) {
        // Only the tag "*" (surrounding whitespace is trimmed) is handled; any other tag, even one
        // present in the map, yields an empty array.
        if (selectedLinkedClientTagMulti == null) {
            return new UUID[0];
        }

        // if '*' then return all registered linked clients
        if (selectedLinkedClientTagMulti.trim().equals("*")) {
            synchronized (mLinkedClientUuidMap) {
                // toArray builds a new array while the lock is held, so callers get a snapshot
                // that later map changes do not alter.
                if (mLinkedClientUuidMap.size() > 0) {
                    // here for all, from entire map
                    return mLinkedClientUuidMap.values().toArray(new UUID[0]);
                }
            }
        }

        // fall through here for none known
        return new UUID[0];
    }

    // special variant for the registered linked client named "C" (fetches implicit C relationship)
    public UUID queryCreatedByLinkedClient() {
        return queryLinkedClientEntry(LINKED_CLIENT_MAP_KEY__CREATED_BY);
    }

    /**
     * Both load methods set this before queuing, so it holds the requested URL even while the load
     * is still deferred.
     */
    protected String mLastUrlStringLoaded = null;

    @Override
    public String lastUrlStringLoaded() {
        return mLastUrlStringLoaded;
    }

    public int clientUuidAsInt() {
        return clientUuidAsInt(clientUuid());
    }

    /**
     * Null maps to 0. Otherwise UUID.hashCode XORs the two 64-bit halves down to 32 bits, so two
     * different UUIDs can give the same int.
     */
    public static int clientUuidAsInt(UUID uuid) {
        if (uuid == null)
            return 0;

        return uuid.hashCode();
    }

    @Override
    public UUID clientUuid() {
        return mClientUuid;
    }

    @Override
    public String clientUuidAsString() {
        return this.clientUuid().toString();
    }

    // these two are used by [re]launched queued work for the webview system
    protected Lock queuedUrlResourceLock = new ReentrantLock();
    /**
     * Holds at most one pending load; a later newQueuedLoadUrl overwrites one that has not been
     * consumed yet.
     */
    protected WebappSupport.QueuedLoadUrlContainer mQueuedLoadUrl = null;

    public WebappSupport.QueuedLoadUrlContainer getQueuedLoadUrl() {
        queuedUrlResourceLock.lock();
        WebappSupport.QueuedLoadUrlContainer ret = mQueuedLoadUrl;
        queuedUrlResourceLock.unlock();
        return ret;
    }

    /**
     * The read and the clear happen under one lock hold, so a queued request is handed to only one
     * caller.
     */
    public WebappSupport.QueuedLoadUrlContainer getQueuedLoadUrlWithAtomicClear() {
        WebappSupport.QueuedLoadUrlContainer ret;
        queuedUrlResourceLock.lock();
        ret = mQueuedLoadUrl;
        mQueuedLoadUrl = null;
        queuedUrlResourceLock.unlock();
        return ret;
    }

    public void newQueuedLoadUrl(String urlString, boolean useBootstrapScripts) {
        queuedUrlResourceLock.lock();
        // The load type recorded here decides whether the replay in onActivityCreated goes through
        // loadUrl or loadUrlNoBootstrapScripts.
        mQueuedLoadUrl = (useBootstrapScripts) ?
                         new WebappSupport.QueuedLoadUrlContainer(urlString, WebappSupport.QueuedLoadUrlContainer.LoadTypeE.WithBootstrapScripts) :
                         new WebappSupport.QueuedLoadUrlContainer(urlString, WebappSupport.QueuedLoadUrlContainer.LoadTypeE.WithoutBootstrapScripts);
        queuedUrlResourceLock.unlock();
    }

    /**
     * onCreateView sets this false when there is no support object or it supplies no view, and
     * true when it returns one.
     */
    protected boolean mExposingWebviewToViewSystemAsUi = true;

    @Override
    public long getWebappProcessId() {
        // Reports 0 until the support object has been built.
        return (getPrivateWebAppSupportObject() != null) ? getPrivateWebAppSupportObject().getWebappProcessId() : 0;
    }

    public String clientCallerId() {
        return clientUuidAsString();
    }

    @Override
    public void runDelayedConstruction() {
        // The null guard means a second attach keeps the existing support object and does not
        // signal create to JsKit again.
        if (mPrivateWebAppSupportObject == null) {
            mPrivateWebAppSupportObject = WebappSupport.makeMeMyWebappSupportObject(this);
            mPrivateWebAppSupportObject.getPrivateJsKitAccess().signalWebappRunHostOnCreate();
        }
    }

    @Override
    public void onBootstrapScriptLoadedAndReady(String extraDataFromJsLoading) {
        // Decodes the payload as URL-encoded JSON, the shape loadUrl builds:
        // "%7B%22loadUrl%22%3A%22a.js%22%7D" decodes to {"loadUrl":"a.js"}, giving urlSpec "a.js".
        if (extraDataFromJsLoading == null) {
            return;
        }

        final String urlSpec;
        JSONObject jsonParams;
        try {
            String urlSpecParametersDecoded = URLDecoder.decode(extraDataFromJsLoading, "UTF-8");
            jsonParams = new JSONObject(urlSpecParametersDecoded);
            // optString gives "" when the key is absent, so a missing or empty loadUrl stops here,
            // as does any decode or parse error below.
            urlSpec = jsonParams.optString("loadUrl");
            if (urlSpec.isEmpty()) {
                return;
            }
        } catch (Exception ex) {
            // ignored
            return;
        }

        SyncStepRunnable runnable = null;
        // Chosen by suffix alone: "a.js" goes to loadScript and "page.html" to loadBody; any other
        // ending, such as "page.htm" or a trailing query string, builds no runnable and nothing is
        // loaded.
        if (urlSpec.endsWith("js")) {
            runnable = SyncStepRunnable.newRunnable(new Runnable() {
                @Override
                public void run() {
                    WebView webview = getWebView();
                    if (webview != null) {
                        // JSONObject.quote wraps the URL in double quotes and escapes quotes and
                        // backslashes, so it forms a single string argument to the page function.
                        String url = "javascript:loadScript(" + JSONObject.quote(urlSpec) + ")";
                        webview.loadUrl(url);
                    }
                }
            });
        } else if (urlSpec.endsWith("html")) {
            runnable = SyncStepRunnable.newRunnable(new Runnable() {
                @Override
                public void run() {
                    WebView webview = getWebView();
                    if (webview != null) {
                        String url = "javascript:loadBody(" + JSONObject.quote(urlSpec) + ")";
                        webview.loadUrl(url);
                    }
                }
            });
        }

        if (runnable != null) {
            // WebView must be driven on the UI thread, so the load is posted there and this thread
            // then waits on the runnable; runOnUiThread runs it at once when already on the UI
            // thread.
            getActivity().runOnUiThread(runnable);
            runnable.waitForRunToFinish(true);

            // ask the webview to redraw once the synchronous load has run
            try {
                // The cast fails unless the WebView is a WebViewControlled, and a null WebView
                // fails on the call; either failure is swallowed and no redraw is requested.
                WebappSupport.WebViewControlled webViewControlled = (WebappSupport.WebViewControlled) getWebView();
                webViewControlled.gatedInvalidateRunOnUiThread();
            } catch (Exception ex) {
                // ignored
            }
        }
    }

    @Override
    public void loadUrl(String urlString) {
        // Recorded before encoding, so lastUrlStringLoaded changes even if the encode below fails
        // and nothing loads.
        mLastUrlStringLoaded = urlString;

        String pageParametersEncoded = null;
        try {
            // add parameters
            JSONObject jsonParams = new JSONObject();
            // For "a.js" this yields {"loadUrl":"a.js"}, which is then URL-encoded and prefixed
            // with "params=".
            jsonParams.put("loadUrl", urlString);
            String pageParameters = jsonParams.toString();
            pageParametersEncoded = "params=" + URLEncoder.encode(pageParameters, "UTF-8");
        } catch (Exception ex) {
            pageParametersEncoded = null;
        }

        // JSKIT boot the remote page
        if (pageParametersEncoded != null) {
            WebView webview;
            webview = getWebView();
            if (webview != null) {
                // The target is not loaded directly. The startup asset receives it in its query
                // string, and onBootstrapScriptLoadedAndReady later decodes the same loadUrl key
                // to load it.
                webview.loadUrl("file:///android_asset/jskit_startup.html?" + pageParametersEncoded);
            } else {
                PebbleWebappBaseActivity.LogSimpleDebug("queueing loadUrl url = %s", urlString);
                // Queued with the bootstrap flag, so the replay runs through loadUrl and boots the
                // startup page again.
                newQueuedLoadUrl(urlString, true);
            }
        }
    }

    @Override
    public void loadUrlNoBootstrapScripts(String urlString) {
        // A null URL is ignored and leaves lastUrlStringLoaded as it was.
        if (urlString != null) {
            mLastUrlStringLoaded = urlString;

            WebView webview = getWebView();
            if (webview != null) {
                webview.loadUrl(urlString);
            } else {
                PebbleWebappBaseActivity.LogSimpleDebug("queueing loadUrl url = %s", urlString);
                newQueuedLoadUrl(urlString, false);
            }
        }
    }

    // reload existing DOM via page window
    @Override
    public void reloadExistingDOM() {
        WebView webview = getWebView();
        if (webview != null) {
            // Reloads whatever page the WebView currently shows, through script, and leaves
            // lastUrlStringLoaded untouched.
            webview.loadUrl("javascript:window.location.reload( true )");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // lets the seq build up via initializers & constructor sequence. Do this just before returning control
        runDelayedConstruction();
    }

    @Override
    public Context getBackingContext() {
        return getActivity();
    }

    @Override
    public WebappSupport getPrivateWebAppSupportObject() {
        return mPrivateWebAppSupportObject;
    }

    public void flagForSubsequentTeardownOnDestroy() {
        if (mPrivateWebAppSupportObject != null) {
            mPrivateWebAppSupportObject.flagForSubsequentTeardownOnDestroy();
        }
    }

    @Override
    public JsKitAccessor getPrivateJsKitAccess() {
        return mPrivateWebAppSupportObject.getPrivateJsKitAccess();
    }

    /**
     * onCreate sets both ids to the client UUID's hash; only the selected id can be changed
     * afterwards.
     */
    protected int mMainSubsceneId;
    protected int mCurrentlySelectedSubsceneId;

    //
    // The subscene id tags the currently-in-focus fragment (selected subscene id).
    // Both ids start out as the hash of this fragment's client uuid.
    //

    public int getMainSubsceneId() {
        return mMainSubsceneId;
    }

    public int getCurrentlySelectedSubsceneId() {
        return mCurrentlySelectedSubsceneId;
    }

    public WebappGenericBaseFragment setCurrentlySelectedSubsceneId(int scene) {
        mCurrentlySelectedSubsceneId = scene;
        return this;
    }

    public boolean isAttached() {
        // isDetached turns true only after an explicit detach in a transaction, so a fragment that
        // was never added still counts as attached here.
        return !this.isDetached();
    }

    /**
     * Rebuilds the view in one transaction with no back-stack entry. An attached fragment is
     * detached and reattached, which runs onDestroyView and onCreateView again; a detached one is
     * attached with commitAllowingStateLoss so the commit still goes through after state has been
     * saved.
     */
    public void updateToCurrentlySelectedSubscene() {
        if (this.getFragmentManager() != null) {
            final FragmentTransaction ft = this.getFragmentManager().beginTransaction();
            ft.disallowAddToBackStack();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            if (isAttached()) {
                ft.detach(this).attach(this).commit();
            } else {
                ft.attach(this).commitAllowingStateLoss();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = null;
        try {
            WebappSupport webappSupport = getPrivateWebAppSupportObject();
            // With no support object the base Fragment's default is used, which returns null, so
            // the fragment shows no view.
            if (webappSupport == null) {
                mExposingWebviewToViewSystemAsUi = false;
                mLastCreatedView = null;
                ret = super.onCreateView(inflater, container, savedInstanceState);
                return ret;
            }

            // The support object builds the view; a null result falls back to the default and
            // marks the WebView as not exposed.
            ret = webappSupport.onCreateViewOnOwner(inflater, container, savedInstanceState);
            if (ret == null) {
                PebbleWebappBaseActivity.LogSimpleDebug(" ------------------ --------- onCreateView [fallback return]");
                mExposingWebviewToViewSystemAsUi = false;
                ret = super.onCreateView(inflater, container, savedInstanceState);
            } else {
                PebbleWebappBaseActivity.LogSimpleDebug(" ------------------ --------- onCreateView");
                mExposingWebviewToViewSystemAsUi = true;
            }
        } catch (Exception ex) {
            // On an exception ret keeps whatever was assigned before the throw, possibly null, and
            // that is what gets returned and recorded.
            DebugUtils.logException(ex);
        }

        mLastCreatedView = ret;

        return ret;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // force attach via-builder
        getWebView();

        WebappSupport.QueuedLoadUrlContainer QReq;

        // The queue is cleared before the replay, so if the WebView is still null the load just
        // queues itself again for a later pass instead of being lost. An _INVALID_ entry is
        // dropped.
        if ((QReq = getQueuedLoadUrlWithAtomicClear()) != null && QReq.LoadType != WebappSupport.QueuedLoadUrlContainer.LoadTypeE._INVALID_) {
            PebbleWebappBaseActivity.LogSimpleDebug(" ------------------ --------- onCreate loadUrl-> %s", QReq);
            if (QReq.LoadType == WebappSupport.QueuedLoadUrlContainer.LoadTypeE.WithBootstrapScripts) {
                loadUrl(QReq.UrlString);
            } else {
                loadUrlNoBootstrapScripts(QReq.UrlString);
            }
        }
    }

    protected View mLastCreatedView = null;

    @Override
    public void onDestroyView() {
        // do this first, ideally before alteration to view hierarchy
        if (getPrivateWebAppSupportObject() != null) {
            getPrivateWebAppSupportObject().onDestroyViewOnOwner();
        }

        super.onDestroyView();
        PebbleWebappBaseActivity.LogSimpleDebug(" ------------------ --------- onDestroyView");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so both ids hold the UUID hash from the start; they stay
        // equal until setCurrentlySelectedSubsceneId changes the selected one.
        mMainSubsceneId = mClientUuid.hashCode();
        mCurrentlySelectedSubsceneId = mClientUuid.hashCode();

        super.onCreate(savedInstanceState);
        signalWebappRunHostOnCreate();

        if (getPrivateWebAppSupportObject() != null) {
            getPrivateWebAppSupportObject().onCreateOnOwner(savedInstanceState);
        }

        PebbleWebappBaseActivity.LogSimpleDebug(" ------------------ --------- onCreate (si = %s)", (savedInstanceState == null) ? "null)" : "not null)");
    }

    @Override
    public void onDestroy() {
        // do this first
        boolean isFullTeardown = false;
        if (getPrivateWebAppSupportObject() != null) {
            // The support object's answer decides whether JsKit is told this destroy is a full
            // teardown; without a support object it reports false.
            isFullTeardown = getPrivateWebAppSupportObject().onDestroyOnOwner();
        }
        signalWebappRunHostOnDestroy(isFullTeardown);

        super.onDestroy();
        PebbleWebappBaseActivity.LogSimpleDebug(" ------------------ --------- onDestroy");
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        PebbleWebappBaseActivity.LogSimpleDebug(" ------------------ --------- onSaveInstanceState");
    }

    @Override
    public void onPause() {
        // JsKit hears about pause before the support object does. In onResume the order is the
        // same, with JsKit signalled before onResumeOnOwner.
        signalWebappRunHostOnPause();

        // do this later ...
        if (getPrivateWebAppSupportObject() != null) {
            getPrivateWebAppSupportObject().onPauseOnOwner();
        }
        super.onPause();
        PebbleWebappBaseActivity.LogSimpleDebug(" ------------------ --------- onPause");
    }

    @Override
    public void onStop() {
        signalWebappRunHostOnStop();

        super.onStop();
        PebbleWebappBaseActivity.LogSimpleDebug(" ------------------ --------- onStop");
    }

    @Override
    public void onResume() {
        super.onResume();

        WebappSupport webappSupport = getPrivateWebAppSupportObject();

        // do this first
        signalWebappRunHostOnResume();

        if (webappSupport != null) {
            webappSupport.onResumeOnOwner();
        }

        PebbleWebappBaseActivity.LogSimpleDebug(" ------------------ --------- onResume");
    }

    @Override
    public WebView getWebView() {
        WebappSupport webappSupport = getPrivateWebAppSupportObject();
        return (webappSupport == null) ? null : webappSupport.getWebView();
    }

    @Override
    public void onStart() {
        super.onStart();
        signalWebappRunHostOnStart();
    }

    /**
     * Outer key is a source id, either a subscene id as a decimal string or a class's canonical
     * name; inner key is an event tag. Each tag holds one event, and a later stash replaces the
     * earlier one.
     */
    protected Map<String, Map<String, PebbleBusEvent>> mEventStash = new HashMap<String, Map<String, PebbleBusEvent>>();

    // stash per fragment, so it looks up by id
    protected void stashEvent(WebappGenericBaseFragment sourceFragment, PebbleBusEvent e) {
        if (e != null) {
            // A subscene id of -42 becomes the key "-42", and the tag is the event's simple class
            // name.
            putIntoSourceEventMap("" + sourceFragment.getCurrentlySelectedSubsceneId(), e.getClass().getSimpleName(), e);
        }
    }

    private Map<String, PebbleBusEvent> getFromSourceEventMap(String srcId) {
        return mEventStash.get(srcId);
    }

    private void putIntoSourceEventMap(String srcId, String tag, PebbleBusEvent e) {
        Map<String, PebbleBusEvent> srcmap = getFromSourceEventMap(srcId);
        if (srcmap == null) {
            srcmap = new HashMap<String, PebbleBusEvent>();
            // The inner map is created on first use for each source id.
            mEventStash.put(srcId, srcmap);
        }

        srcmap.put(tag, e);
    }

    //
    // comfort functions
    //

    public void stashEvent(Object source, PebbleBusEvent e, String overrideTag) {
        if ((source != null) && (e != null)) {
            // A null overrideTag falls back to the event's simple class name, the same tag the
            // subscene-id variant uses.
            String s = (overrideTag == null) ? e.getClass().getSimpleName() : overrideTag;
            putIntoSourceEventMap(source.getClass().getCanonicalName(), s, e);
        }
    }

    protected PebbleBusEvent getStashedEventFrom(int sceneId, String eventTypeTag) {
        // Finds only events stashed under a subscene id, not those stashed under a class name.
        Map<String, PebbleBusEvent> srcmap = getFromSourceEventMap("" + sceneId);
        return (srcmap == null) ? null : srcmap.get(eventTypeTag);
    }

    protected PebbleBusEvent getFirstStashedEventOfType(String eventTypeTag) {
        // HashMap order is unspecified, so when several sources hold a match, which one is "first"
        // is arbitrary. Events stashed under an override tag still match here by class name.
        for (Map<String, PebbleBusEvent> map : mEventStash.values()) {
            for (PebbleBusEvent event : map.values()) {
                if (eventTypeTag.equals(event.getClass().getSimpleName())) {
                    return event;
                }
            }
        }
        return null;
    }

    /**
     * Matches on the stored key, so it finds events stored under an override tag and also those
     * stored under their default simple-name tag.
     */
    protected PebbleBusEvent getFirstStashedEventTaggedAs(String eventOverridenTag) {
        for (Map<String, PebbleBusEvent> map : mEventStash.values()) {
            for (Map.Entry<String, PebbleBusEvent> e : map.entrySet()) {
                if (eventOverridenTag.equals(e.getKey())) {
                    return e.getValue();
                }
            }
        }
        return null;
    }

    protected static boolean sendPebbleMessage(PebbleMessage m) {
        // Returns true only when a service with an active connection accepted the message without
        // a NullPointerException; otherwise it returns false, and without a connection nothing is
        // sent.
        if (PebbleService.getInstance() != null && PebbleService.getInstance().hasActiveConnection()) {
            try {
                PebbleService.getInstance().sendMessage(m);
                return true;
            } catch (NullPointerException npe) {
                DebugUtils.dlog("PblAndroid", "Couldn't send message to Pebble", npe);
            }
        }
        return false;
    }

    @Override
    public void onAppMessageReceivedEventAdditionalProcessing(AppMessageReceivedEvent event) {
        // hook for derived classes
    }

    ///
    /// jskit functions
    ///

    public void signalWebappRunHostOnCreate() {
        // Each signal helper does nothing when getPrivateJsKitAccess returns null.
        JsKitAccessor jskit = getPrivateJsKitAccess();
        if (jskit != null) {
            jskit.signalWebappRunHostOnCreate();
        }
    }

    public void signalWebappRunHostOnDestroy(boolean isOnDestroyTheFullTeardown) {
        JsKitAccessor jskit = getPrivateJsKitAccess();
        if (jskit != null) {
            jskit.signalWebappRunHostOnDestroy(isOnDestroyTheFullTeardown);
        }
    }

    public void signalWebappRunHostOnPause() {
        JsKitAccessor jskit = getPrivateJsKitAccess();
        if (jskit != null) {
            jskit.signalWebappRunHostOnPause();
        }
    }

    public void signalWebappRunHostOnResume() {
        JsKitAccessor jskit = getPrivateJsKitAccess();
        if (jskit != null) {
            jskit.signalWebappRunHostOnResume();
        }
    }

    public void signalWebappRunHostOnStop() {
        JsKitAccessor jskit = getPrivateJsKitAccess();
        if (jskit != null) {
            jskit.signalWebappRunHostOnStop();
        }
    }

    public void signalWebappRunHostOnStart() {
        JsKitAccessor jskit = getPrivateJsKitAccess();
        if (jskit != null) {
            jskit.signalWebappRunHostOnStart();
        }
    }

}
