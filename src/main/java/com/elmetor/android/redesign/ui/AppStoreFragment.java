package com.elmetor.android.redesign.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.elmetor.android.Constants;
import com.elmetor.android.R;
import com.elmetor.android.analytics.PebbleAnalyticsLoggers;
import com.elmetor.android.core.PebbleConnection;
import com.elmetor.android.core.PebbleService;
import com.elmetor.android.redesign.database.DatabaseHelper;
import com.elmetor.android.redesign.model.BaseItem;
import com.elmetor.android.util.DBServerSyncHelper;
import com.elmetor.android.util.DebugUtils;
import com.elmetor.android.util.DeviceUtils;
import com.elmetor.android.util.JsonUtils;
import com.elmetor.android.util.PebblePreferences;
import com.elmetor.android.util.PebbleServer;
import com.elmetor.android.util.PendingRequestsHelper;
import com.elmetor.android.util.UiUtils;
import com.elmetor.android.util.Utils;
import com.elmetor.android.util.WebservicesConstants;

import java.net.URLDecoder;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The same JSONObject a handler receives is mutated through its whole life: results are appended
 * into "data", a "user_selection" may be added at top level, and it is finally serialized back to
 * the page. Parking it under a key and fetching it later therefore keeps every earlier result on
 * it.
 */
public class AppStoreFragment extends LoadUnloadBaseFragment {

    /**
     * Tag for native log lines; lines from the page's own script use PEBBLE_JS_TAG instead.
     */
    private static final String TAG = AppStoreFragment.class.getSimpleName();

    /**
     * Log tag for console, alert, confirm and prompt messages coming from the page, so they can be
     * told apart from native log lines.
     */
    private static final String PEBBLE_JS_TAG = "--PebbleJS--";

    /**
     * Assigned in onActivityCreated through getWebView. For WATCH_APPS and WATCH_FACES it is the
     * activity's instance, not one from this fragment's layout, so it can outlive this fragment
     * together with its loaded page and tag.
     */
    private WebView mWebView;

    /** The page the WebView last started to load; only a store page may call the bridge. */
    private String mPageAddress;

    /**
     * Store type decoded from the "store_type" argument. It selects the WebView, the start URL,
     * the page title, the action-bar icon and whether search is offered. It stays UNSUPPORTED when
     * no arguments are given.
     */
    public Constants.StoreType mUsage = Constants.StoreType.UNSUPPORTED;


    /**
     * Json describing the fields we currently expect a BaseItem Json to contain in the generic case.
     */
    @SuppressWarnings("unused")
    private static final String EXPECTED_BASE_ITEM_JSON = "{'request_id' : <unique_request_id>," +
            "'id' : <item_id>," +
            "'title' : <title>," +
            "'list_image' : <image_url>," +
            "'type' : <type_of_item>," +
            "'pbw_file' : <binary_file_url>," +
            "'links' : {'add' : <add_to_locker_link_url>," +
            "'remove' : <remove_from_locker_link_url>}";

    /**
     * Used by onPageQueryParamsReceived to run bridge calls later, on the thread this Handler is
     * bound to, instead of inside the WebViewClient callback.
     */
    private Handler mHandler = new Handler();

    /**
     * Optional "extra_id" argument, passed along with mUsage to WebservicesConstants.getStoreUrl
     * to build the start URL.
     */
    private String mId;

    /**
     * Prefix for fragment tags. Appending the store type gives one tag per type, so getInstance
     * reuses a single fragment per type.
     */
    private static final String FRAGMENT_TAG = "app_store_fragment_";

    /**
     * Builds the fragment-manager tag by appending usage.toString() to the prefix. getFragmentTag
     * and makeFragmentTagFromBundle both use it, so a lookup and a registration agree on the tag.
     */
    public static String makeupFragmentTag(Constants.StoreType usage) {
        return FRAGMENT_TAG + usage.toString();
    }

    /**
     * Parses the arguments first so the tag reflects the current arguments even when this is
     * called before parseArguments has run elsewhere.
     */
    @Override
    protected String getFragmentTag() {
        parseArguments(getArguments());
        return makeupFragmentTag(mUsage);
    }

    @Override
    protected void parseArguments(Bundle arguments) {
        // With no arguments both fields keep their previous values.
        if(arguments != null) {
            try {
                // getInt returns 0 when the key is missing, so an absent "store_type" decodes as
                // ordinal 0. UNSUPPORTED's ordinal is the fallback handed to getEnumTypeValue.
                int ordinal = arguments.getInt("store_type");
                mUsage = Utils.getEnumTypeValue(Constants.StoreType.values(),
                        ordinal, Constants.StoreType.UNSUPPORTED.ordinal());
                mId = arguments.getString("extra_id");
            } catch (Exception e) {
                //invalid or no extras present, so do nothing
            }
        }
    }

    /**
     * Repeats the decoding of parseArguments without touching any instance, so getInstance can
     * compute the tag before a fragment exists. It returns null when the intent has no extras.
     */
    private static String makeFragmentTagFromBundle(Bundle arguments) {
        String tag = null;
        if(arguments != null) {
            int ordinal = arguments.getInt("store_type");
            Constants.StoreType usage = Utils.getEnumTypeValue(Constants.StoreType.values(),
                    ordinal, Constants.StoreType.UNSUPPORTED.ordinal());
            tag = makeupFragmentTag(usage);
        }
        return tag;
    }

    /**
     * Returns the fragment already registered under this store type's tag, or a new one. The
     * parent argument is not read here.
     */
    public static AppStoreFragment getInstance(FragmentManager frgMgr, int parent, Intent intent) {
        String tag = makeFragmentTagFromBundle(intent.getExtras());

        Fragment fragment = frgMgr.findFragmentByTag(tag);
        AppStoreFragment instance;
        if(fragment == null) {
            instance = newInstance(intent);
        } else {
            instance = (AppStoreFragment) fragment;
            // A reused instance takes its arguments from the new intent, so a second launch for
            // the same store type can change mId.
            instance.setArgumentsFromIntentOnAlreadyStartedFragment(intent, false);
        }

        return instance;
    }

    /**
     * Creates the fragment and stores the intent's extras as arguments, to be read later by
     * parseArguments and getFragmentTag.
     */
    private static AppStoreFragment newInstance(Intent intent) {
        AppStoreFragment instance = new AppStoreFragment();


        instance.setArgumentsFromIntentWhileFragmentNotStarted(intent);

        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent. For the default store type the WebView is taken from this
        // layout, and its progress bar is hidden in onActivityCreated.
        View rootView = inflater.inflate(R.layout.apps_fragment, null);
        return rootView;
    }

    @Override
    protected Drawable getActionbarBackground() {
        return UiUtils.getOrangeActionbarBackground(getActivity());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle();
        View rootView = getView();

        // Has to come after setTitle and before everything else here, because every later step
        // works on mWebView.
        mWebView = getWebView();

        mWebView.setVisibility(View.VISIBLE);

        // Makes the WebView take focus on a press or release if it does not already have it.
        // Returning false leaves the event to the WebView's own touch handling, so scrolling and
        // taps still work.
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        // Sends a "refresh" request to whatever page the WebView already holds. This matters for
        // the shared apps and faces WebViews, which keep their page from an earlier visit because
        // the initial load below is skipped for them.
        refreshWebViewCache();

        rootView.findViewById(R.id.progressbar).setVisibility(View.GONE);

        // Sets the clients, download listener and JavaScript before any loadUrl call, so the first
        // load already goes through the bridge interception.
        configureWebView();

        // A non-null tag means this WebView has already been given its start URL, so returning to
        // a shared WebView keeps its current page and history instead of reloading.
        if(mWebView.getTag() == null) {
            String url = WebservicesConstants.getStoreUrl(getActivity(), mUsage, mId);

            // The tag keeps the store's start URL. shouldOverrideUrlLoading compares its host with
            // the current page's host before it accepts a bridge call.
            mWebView.setTag(url);
            mWebView.loadUrl(url);
        }
    }

    /**
     * Apps and faces use WebViews owned by the activity, which casts getActivity() to
     * BaseActivity. Every other store type, including UNSUPPORTED, uses the R.id.webView view of
     * this fragment's layout.
     */
    private WebView getWebView() {
        WebView webView;

        switch (mUsage) {

            case WATCH_APPS:
                webView = ((BaseActivity)getActivity()).getAppsWebView();
                break;
            case WATCH_FACES:
                webView = ((BaseActivity)getActivity()).getWatchfacesWebView();
                break;
            default:
                // Needs getView() to be non-null, so this branch only works once onCreateView has
                // run.
                webView = (WebView) getView().findViewById(R.id.webView);
        }

        return webView;
    }

    /**
     * Maps the store type to a title string. DEVELOPER_APPS and APPLICATION share the store title,
     * and any other type passes -1 to setPageTitle.
     */
    private void setTitle() {
        int resId = -1;
        switch(mUsage) {
            case WATCH_APPS:
                resId = R.string.text_watch_apps;
                break;
            case WATCH_FACES:
                resId = R.string.text_page_title_watch_faces;

                break;
            case DEVELOPER_APPS:
            case APPLICATION:
                resId = R.string.text_page_title_appstore;
                break;
            default:
                break;
        }

        setPageTitle(resId);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView() {
        //renders the web view with a software layer
        mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // Every callback checks isAdded() before touching fragment state, because a shared WebView
        // can still fire events after this fragment has been detached.
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String address, Bitmap favicon) {
                // Recorded as soon as a load starts, so a bridge call is checked against the page
                // now loading rather than the previous one.
                mPageAddress = address;
            }

            @Override
            public void onPageFinished(WebView view, String address) {
                DebugUtils.dlog(TAG, "onPageFinished - address:" + address);

                if (!isAdded()) {
                    DebugUtils.dlog(TAG, "onPageFinished - Fragment NOT added. Will do nothing.");
                } else {
                    // Runs after each finished load, because a new page can change canGoBack() and
                    // therefore which navigation icon belongs in the action bar.
                    changeNavigationIcon();
                }
            }

            // Routes navigations three ways: bridge calls from another host are refused, bridge
            // calls from the store host are decoded and dispatched, and any other URL is left to
            // WebViewClient's default handling.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean handled = false;

                DebugUtils.dlog(TAG, "shouldOverrideUrlLoading - url:" + url);
                if (!isAdded()) {
                    DebugUtils.dlog(TAG, "shouldOverrideUrlLoading - Fragment NOT added. Will" +
                            " do nothing.");
                } else if (url.startsWith("pebble-method-call-js-frame://") && mPageAddress != null
                        && !TextUtils.equals(Uri.parse(mPageAddress).getHost(), Uri.parse((String) view.getTag()).getHost())) {
                    DebugUtils.dlog(TAG, "shouldOverrideUrlLoading - refused a call from outside the store: " + mPageAddress);
                    handled = true;
                } else if (url.startsWith("pebble-method-call-js-frame://")) {
                    try {
                        // The whole URL is decoded before the scheme prefix is stripped, and the
                        // remainder is parsed as a query string into a map. handleQueryParams
                        // reads only its "args" entry.
                        String afterDecode = URLDecoder.decode(url, "UTF-8");
                        DebugUtils.dlog(TAG, "shouldOverrideUrlLoading - afterDecode:" + afterDecode);

                        Map<String, String> map = Utils.getMapFromUrlQuery(afterDecode.replace("pebble-method-call-js-frame://", ""),
                                2);

                        onPageQueryParamsReceived(map);

                    } catch (Exception e) {
                        DebugUtils.elog(TAG, "Exception in shouldOverrideUrlLoading for URL:" + url, e);
                    }

                } else {
                    handled = super.shouldOverrideUrlLoading(view, url);
                }

                return handled;
            }
        });

        // Only downloads with MIME type application/octet-stream are considered, and only those
        // whose filename passes Utils.isPebbleApplicationFile are handed to the update activity
        // with their URL. Anything else is ignored.
        mWebView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                DebugUtils.dlog(TAG, "onDownloadStart: url:" + url + " contentDisposition:" + contentDisposition + " mimetype:" + mimetype +
                        " contentLength:" + contentLength);

                if (!isAdded()) {
                    DebugUtils.dlog(TAG, "onDownloadStart - Fragment NOT added. Will do nothing.");
                } else if ("application/octet-stream".equalsIgnoreCase(mimetype)) {
                    String fileName = getFileNameFromContentDisposition(contentDisposition);

                    if (Utils.isPebbleApplicationFile(fileName)) {
                        UiUtils.launchUpdateActivity(getActivity(), url);
                    }
                }
            }

            // Takes everything after the first "filename=" and removes all double quotes. Example:
            // 'attachment; filename="face.pbw"' gives 'face.pbw'. Text after the name, such as a
            // further parameter, is kept as well. It returns null for a null or empty header or
            // when no filename is present.
            private String getFileNameFromContentDisposition(String contentDisposition) {
                if (!TextUtils.isEmpty(contentDisposition)) {
                    try {
                        if (contentDisposition.contains("filename=")) {
                            int indexOfFileNameVal = contentDisposition.indexOf("filename=") + "filename=".length();

                            return contentDisposition.substring(indexOfFileNameVal).replaceAll("\"", "");
                        }
                    } catch (Exception e) {
                        DebugUtils.elog(TAG, "getFileNameFromContentDisposition: Exception while parsing contentDisposition for filename", e);
                    }
                }

                return null;
            }
        });

        // Logs the page's console output and dialogs under PEBBLE_JS_TAG. See
        // DebugWebChromeClient.
        mWebView.setWebChromeClient(new DebugWebChromeClient());

        // The bridge depends on page script both to send calls (frame URL navigations) and to
        // receive responses (javascript: URLs), so JavaScript must be on.
        mWebView.getSettings().setJavaScriptEnabled(true);

        Utils.appendPebbleUserAgentStringToWebview(mWebView);
    }

    /**
     * Shows a back arrow while the WebView has history to return to, and the drawer icon
     * otherwise. This matches handleBackPress and handleActionbarClick, which go back in the
     * WebView before anything else.
     */
    private void changeNavigationIcon() {
        if((mWebView != null) && mWebView.canGoBack()) {
            setBackNavigationIcon();
        } else {
            setDrawerNavigationIcon();
        }
    }

    /**
     * Posts the parsed call to mHandler instead of handling it at once, so handlers run after
     * shouldOverrideUrlLoading has returned. A handler may then open dialogs, start tasks or load
     * further javascript: URLs into the same WebView.
     */
    private void onPageQueryParamsReceived(final Map<String, String> map) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                handleQueryParams(map);
            }
        });
    }

    /**
     * An empty or null title changes nothing, including the options menu, so a page cannot turn
     * search on or off without also giving a title.
     */
    private void setNavBarTitle(String title, boolean showSearch) {
        if(!TextUtils.isEmpty(title)) {
            setPageTitle(title);
            setHasOptionsMenu(showSearch);
        }
    }

    /**
     * Reads "title" and "show_search" (default true) from "data" and reports success even when the
     * title was missing and nothing changed. A missing "data" object throws, is logged, and no
     * response is sent.
     */
    private void handleSetNavBarTitleRequest(JSONObject methodArgs) {
        if(methodArgs != null) {
            try {
                JSONObject data = methodArgs.getJSONObject("data");

                String title = data.optString("title", null);
                boolean showSearch = data.optBoolean("show_search", true );

                setNavBarTitle(title, showSearch);

                notifyLoadResult(true, methodArgs);
            } catch (JSONException e) {
                DebugUtils.elog(TAG, "handleSetNavBarTitleRequest - JSONException while parsing:" + methodArgs, e);
            }
        }
    }

    /**
     * Hands data.url, which may be null, to UiUtils.launchUrl and then reports success. A missing
     * "data" object means no launch and no response.
     */
    private void handleOpenUrlRequest(JSONObject methodArgs) {
        if(methodArgs != null) {
            try {
                JSONObject data = methodArgs.getJSONObject("data");

                String url = data.optString("url", null);

                UiUtils.launchUrl(getActivity(), url);

                notifyLoadResult(true, methodArgs);
            } catch (JSONException e) {
                DebugUtils.elog(TAG, "handleOpenUrlRequest - JSONException while parsing:" + methodArgs, e);
            }
        }
    }

    /**
     * Reports is_connected as true only in the CONNECTED_AND_PAIRED state; any other connection
     * state, including partial ones, gives false. execution_result is always true.
     */
    private void handleIsConnected(JSONObject methodArgs) {
        if(methodArgs != null) {
            DebugUtils.dlog(TAG, "## handleIsConnected - methodArgs:" + methodArgs);

            appendResultToDataArgs(methodArgs, "is_connected", (PebbleConnection.getActualConnectionState()
                    == Constants.PebbleConnectionState.CONNECTED_AND_PAIRED));

            notifyLoadResult(true, methodArgs);
        }
    }

    /**
     * Calls goBack on the hosting activity only when it implements FragmentContainer. The response
     * with closed_screen true is sent either way, through the WebView, which for apps and faces
     * belongs to the activity.
     */
    private void handleCloseScreen(JSONObject methodArgs) {
        if(methodArgs != null) {
            DebugUtils.dlog(TAG, "## handleCloseScreen - methodArgs:" + methodArgs);

            Activity act = getActivity();

            if (act != null && act instanceof FragmentContainer) {
                ((FragmentContainer)act).goBack();
            }

            appendResultToDataArgs(methodArgs, "closed_screen", true);

            notifyLoadResult(true, methodArgs);
        }
    }

    /**
     * Adds the item to the locker without loading it on the device.
     */
    private void handleAddToLockerRequest(JSONObject methodArgs) {
        addToLockerAndLoad(methodArgs, true, false);
    }

    /**
     * Adds the item to the locker and then loads it on the device. The response waits for the load
     * result.
     */
    private void handleAddToLockerAndLoadRequest(final JSONObject methodArgs) {
        addToLockerAndLoad(methodArgs, true, true);
    }

    /**
     * Lets the user choose between the two add actions. The choice is recorded as user_selection
     * before the normal add path runs. Dismissing the dialog sends execution_result false at once
     * with user_selection "cancel".
     */
    private void handlePromptUserForAddToLockerOrLoadRequest(final JSONObject methodArgs) {

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.text_chooser_title)
                .setItems(R.array.appstore_add_menu, new DialogInterface.OnClickListener()
                { public void onClick(DialogInterface dialog, int which)
                {
                    // Only item index 1 of R.array.appstore_add_menu means add-and-load. Any other
                    // index is treated as add only.
                    boolean load = (which == 1);

                    if(load)
                        appendUserSelectionToMethodArgs(methodArgs, "add_to_locker_and_load");
                    else
                        appendUserSelectionToMethodArgs(methodArgs, "add_to_locker");

                    addToLockerAndLoad(methodArgs, true, load);

                }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        appendUserSelectionToMethodArgs(methodArgs, "cancel");

                        notifyLoadResult(false, methodArgs);
                    }
                })
                .create().show();
    }

    /**
     * Reads the locker items from the database off the main thread and answers in onPostExecute on
     * the main thread. The list is serialized to a JSON array string and parsed back into a
     * JSONArray under data.locker_apps. If the fragment was detached by then, no response is sent.
     */
    private void handleGetAppsFromLockerRequest(final JSONObject methodArgs) {
        if(methodArgs != null) {
            DebugUtils.dlog(TAG, "## handleGetAppsFromLockerRequest - methodArgs:" + methodArgs);

            new AsyncTask<Void, Void, List<BaseItem>>() {

                @Override
                protected List<BaseItem> doInBackground(Void... params) {
                    List<BaseItem> items = DatabaseHelper.getInstance(getActivity()).getLockerItems();
                    return items;
                }

                @Override
                protected void onPostExecute(List<BaseItem> items) {
                    if (!isAdded()) {
                        DebugUtils.dlog(TAG, "onPostExecute called after fragment detach");
                    } else {
                        try {
                            // A serialization or parse failure lands in the catch below and is
                            // reported as execution_result false, so the page always gets an
                            // answer once the task finishes while the fragment is attached.
                            JSONArray array = new JSONArray(JsonUtils.jsonFromObject(items));

                            if(array != null) {
                                appendResultToDataArgs(methodArgs, "locker_apps", array);
                            }

                            notifyLoadResult(true, methodArgs);
                        } catch (JSONException e) {
                            DebugUtils.elog(TAG, "handleGetAppsFromLockerRequest - JSONException while parsing result:" + methodArgs, e);

                            notifyLoadResult(false, methodArgs);
                        }
                    }
                }

            }.execute();
        }
    }

    /**
     * Final step of every bridge call. It writes the boolean into data.execution_result (creating
     * "data" if needed) and, when the request has a non-empty callbackId, injects the whole
     * request object back into the page. Example:
     * {"callbackId":"7","methodName":"isConnected","data":{"is_connected":true}} goes back with
     * "execution_result":true added to data. A null request is ignored. Without a callbackId the
     * object is still mutated but nothing is sent.
     */
    private void notifyLoadResult(boolean result, JSONObject methodArgs) {
        if(methodArgs != null) {

            String requestId = methodArgs.optString("callbackId", null);

            appendResultToDataArgs(methodArgs, "execution_result", result);

            if(!TextUtils.isEmpty(requestId)) {
                mWebView.loadUrl(String.format("javascript:PebbleBridge.handleResponse(%s);", methodArgs.toString()));
            }
        }
    }

    /**
     * Calls the page the other way round, through PebbleBridge.handleRequest, with methodName
     * "search", callbackId 0 and an empty data object. If building the JSON fails, the error is
     * logged and the object built so far is still sent.
     */
    @Override
    public void openSearch() {
        JSONObject methodArgs = new JSONObject();
        try {
            methodArgs.put("callbackId", 0);
            methodArgs.put("methodName", "search");

            JSONObject data = new JSONObject();

            methodArgs.put("data", data);
        } catch (JSONException e) {
            DebugUtils.elog(TAG, "openSearchScreen - JSONException:", e);
        }

        mWebView.loadUrl(String.format("javascript:PebbleBridge.handleRequest(%s);", methodArgs.toString()));
    }

    /**
     * Same request shape as openSearch but with methodName "refresh". It is called from
     * onActivityCreated before the WebView is configured, so it only reaches a page that the
     * WebView already holds.
     */
    public void refreshWebViewCache() {
        JSONObject methodArgs = new JSONObject();
        try {
            methodArgs.put("callbackId", 0);
            methodArgs.put("methodName", "refresh");

            JSONObject data = new JSONObject();

            methodArgs.put("data", data);
        } catch (JSONException e) {
            DebugUtils.elog(TAG, "refreshWebViewCache - JSONException:", e);
        }

        mWebView.loadUrl(String.format("javascript:PebbleBridge.handleRequest(%s);", methodArgs.toString()));
    }

    /**
     * Deserializes the request's "data" object into a BaseItem through JsonUtils. It returns null
     * when the request is null or has no "data" object. Callers then validate the item's fields
     * with one of the are...FieldsPresent checks.
     */
    private BaseItem getBaseItemFromMethodArgs(JSONObject methodArgs) {
        if(methodArgs != null) {
            try {
                JSONObject data = methodArgs.getJSONObject("data");

                if(data != null) {
                    return  JsonUtils.<BaseItem>objectFromJson(data.toString(), BaseItem.class);
                }
            } catch (JSONException e) {
                DebugUtils.elog(TAG, "getBaseItemFromMethodArgs - JSONException:", e);
            }
        }

        return null;
    }

    /**
     * Sends no response when the item is missing or lacks links.add or pbw_file. Otherwise it
     * parks the request under links.add and starts the server add. On error the page gets
     * added_to_locker false, plus loaded_on_device false when load was asked, and a toast is
     * shown. On success with load, the request is parked again under pbw_file, and the answer
     * comes later from onAppLoadUnloadSuccessful or onAppLoadUnloadFailure. With addToLocker false
     * only application_id is set; every caller here passes true.
     */
    private void addToLockerAndLoad(final JSONObject methodArgs, boolean addToLocker,
                                    final boolean load) {
        DebugUtils.dlog(TAG, "## addToLockerAndLoad - addToLocker:" + addToLocker + " load:" + load + " methodArgs:" + methodArgs);

        if (methodArgs != null) {
            final BaseItem itemInfo = getBaseItemFromMethodArgs(methodArgs);
            if (itemInfo != null && areAddToLockerFieldsPresent(itemInfo)) {

                PebbleAnalyticsLoggers.logAddToLockerAndInstallRequestedEvent(itemInfo);

                appendResultToDataArgs(methodArgs, "application_id", itemInfo.id);

                if (addToLocker) {
                    // Parked before the server call starts, so both callbacks can find the request
                    // by the same add link.
                    PendingRequestsHelper.addRequest(itemInfo.links.add, methodArgs);

                    addToLocker(itemInfo, new PebbleServer.DataReceived() {
                        @Override
                        public void onError() {
                            PebbleAnalyticsLoggers.logAddToLockerAndInstallFailedEvent(itemInfo);

                            if (!isAdded()) {
                                DebugUtils.dlog(TAG, "addToLockerAndLoad - onError called after fragment detach");
                            } else {
                                // The callbacks answer with the object they fetch here, keyed by
                                // the add link, not the captured methodArgs.
                                JSONObject requestArgs = PendingRequestsHelper.getRequestAndRemove(itemInfo.links.add);

                                appendResultToDataArgs(requestArgs, "added_to_locker", false);

                                if(load) {
                                    appendResultToDataArgs(requestArgs, "loaded_on_device", false);
                                }

                                UiUtils.showCustomToast(AppStoreFragment.this.getActivity(),
                                        getString(R.string.text_add_to_locker_failed).toUpperCase(),
                                        getResources().getColor(R.color.not_connected_err_descr_color));

                                notifyLoadResult(false, requestArgs);
                            }
                        }

                        @Override
                        public void onDataReceived(Object data) {
                            if (!isAdded()) {
                                DebugUtils.dlog(TAG, "addToLockerAndLoad - onDataReceived called after fragment detach");

                                // When the fragment is already detached no response can be sent,
                                // so the add is logged as a failed add-and-install.
                                PebbleAnalyticsLoggers.logAddToLockerAndInstallFailedEvent(itemInfo);
                            } else {
                                JSONObject requestArgs = PendingRequestsHelper.getRequestAndRemove(itemInfo.links.add);

                                appendResultToDataArgs(requestArgs, "added_to_locker", true);

                                if(load) {
                                    // Keyed by pbw_file because a finished load reports the loaded
                                    // file's URI, which onAppLoadUnloadSuccessful and
                                    // onAppLoadUnloadFailure use to find the request.
                                    PendingRequestsHelper.addRequest(itemInfo.pbw_file, methodArgs);

                                    loadOnDevice(itemInfo);
                                } else {
                                    notifyLoadResult(true, requestArgs);
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Mirrors addToLockerAndLoad, except that success also shows a success toast, and with unload
     * the request is parked under the item's UUID string before unloadFromDevice(uuid) is called.
     * The unload result then answers the page through onAppLoadUnloadSuccessful or
     * onAppLoadUnloadFailure. It is called only from the try-watchface dialog's add-to-locker
     * button.
     */
    private void addToLockerAndUnload(final JSONObject methodArgs, boolean addToLocker,
                                      final boolean unload) {
        if (methodArgs != null) {
            DebugUtils.dlog(TAG, "## addToLockerAndUnload - addToLocker:" + addToLocker +
                    " Unload:" + unload + " methodArgsJson:" + methodArgs);


            final BaseItem itemInfo = getBaseItemFromMethodArgs(methodArgs);
            if (itemInfo != null && areAddToLockerFieldsPresent(itemInfo)) {

                appendResultToDataArgs(methodArgs, "application_id", itemInfo.id);

                if (addToLocker) {
                    PendingRequestsHelper.addRequest(itemInfo.links.add, methodArgs);

                    addToLocker(itemInfo, new PebbleServer.DataReceived() {
                        @Override
                        public void onError() {
                            if (!isAdded()) {
                                DebugUtils.dlog(TAG, "addToLockerAndUnload - onError called after fragment detach");
                            } else {
                                JSONObject requestArgs = PendingRequestsHelper.getRequestAndRemove(itemInfo.links.add);

                                appendResultToDataArgs(requestArgs, "added_to_locker", false);

                                if(unload) {
                                    appendResultToDataArgs(requestArgs, "unload_from_device", false);
                                }

                                UiUtils.showCustomToast(AppStoreFragment.this.getActivity(),
                                        getString(R.string.text_add_to_locker_failed).toUpperCase(),
                                        getResources().getColor(R.color.not_connected_err_descr_color));

                                notifyLoadResult(false, requestArgs);
                            }
                        }

                        @Override
                        public void onDataReceived(Object data) {
                            if (!isAdded()) {
                                DebugUtils.dlog(TAG, "addToLockerAndUnload - onDataReceived called after fragment detach");
                            } else {
                                AppStoreFragment.this.showToast(R.string.text_add_to_locker_success);

                                JSONObject requestArgs = PendingRequestsHelper.getRequestAndRemove(itemInfo.links.add);

                                appendResultToDataArgs(requestArgs, "added_to_locker", true);

                                if(unload) {
                                    PendingRequestsHelper.addRequest(itemInfo.uuid, methodArgs);

                                    unloadFromDevice(itemInfo.uuid);
                                } else {
                                    notifyLoadResult(true, requestArgs);
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Needed before an add: the item, its links object, a non-empty add link and a non-empty
     * pbw_file.
     */
    private boolean areAddToLockerFieldsPresent(BaseItem itemInfo) {
        return itemInfo != null &&  itemInfo.links != null &&
                !TextUtils.isEmpty(itemInfo.links.add) &&
                !TextUtils.isEmpty(itemInfo.pbw_file);
    }

    /**
     * Same as the add check plus a non-empty uuid, which handleTryWatchFace uses as the cache key
     * for the screenshot.
     */
    private boolean areTryWatchFacesFieldsPresent(BaseItem itemInfo) {
        return itemInfo != null &&  itemInfo.links != null &&
                !TextUtils.isEmpty(itemInfo.links.add) &&
                !TextUtils.isEmpty(itemInfo.pbw_file) &&
                !TextUtils.isEmpty(itemInfo.uuid);
    }

    /**
     * Needed before a remove: only the links object and a non-empty remove link.
     */
    private boolean areRemoveFromLockerFieldsPresent(BaseItem itemInfo) {
        return itemInfo != null &&  itemInfo.links != null &&
                !TextUtils.isEmpty(itemInfo.links.remove);
    }

    /**
     * Needed before an unload: a non-empty title and uuid. Links are not required.
     */
    private boolean areUnloadFromPebbleFieldsPresent(BaseItem itemInfo) {
        return itemInfo != null &&
                !TextUtils.isEmpty(itemInfo.title) &&
                !TextUtils.isEmpty(itemInfo.uuid);
    }

    /**
     * Dispatches one bridge call by its methodName. When "args" is absent, is not valid JSON or
     * has no methodName, nothing runs and the page gets no response. The same applies to a
     * methodName not matched below.
     */
    private void handleQueryParams(Map<String, String> params) {
        final String methodArgsJson = params.get("args");

        String methodName = null;
        JSONObject methodArgs = null;

        try {
            methodArgs = new JSONObject(methodArgsJson);

            methodName = methodArgs.optString("methodName");
        } catch (JSONException e) {
            DebugUtils.elog(TAG, "JSONException in handleQueryParams for methodArgsJson:"
                    + methodArgsJson, e);
        }

        if(!TextUtils.isEmpty(methodName)) {
            if ("setNavBarTitle".equals(methodName)) {
                handleSetNavBarTitleRequest(methodArgs);
            } else if ("openURL".equals(methodName)) {
                handleOpenUrlRequest(methodArgs);
            } else if ("addToLocker".equals(methodName)) {
                handleAddToLockerRequest(methodArgs);
            } else if ("loadAppToDeviceAndLocker".equals(methodName)) {
                handleAddToLockerAndLoadRequest(methodArgs);
            } else if("promptUserForAddToLockerOrLoad".equals(methodName)) {
                handlePromptUserForAddToLockerOrLoadRequest(methodArgs);
            } else if("getAppsFromLocker".equals(methodName)) {
                handleGetAppsFromLockerRequest(methodArgs);
            } else if ("removeFromLocker".equals(methodName)) {
                handleRemoveFromLocker(methodArgs);
            } else if ("isAppInLocker".equals(methodName)) {
                handleIsAppInLocker(methodArgs);
            } else if ("unloadAppFromPebble".equals(methodName)) {
                handleUnloadAppFromPebble(methodArgs);
            } else if ("getLoadedAppsFromPebble".equals(methodName)) {
                handleGetLoadedAppsFromPebble(methodArgs);
            } else if ("tryWatchface".equals(methodName)) {
                handleTryWatchFace(methodArgs);
            } else if ("isConnected".equals(methodName)) {
                handleIsConnected(methodArgs);
            } else if ("closeScreen".equals(methodName)) {
                handleCloseScreen(methodArgs);
            }
       }
    }

    /**
     * Loads a watchface on the device on trial without adding it to the locker. The request is
     * parked as a try request under pbw_file. When the load succeeds, onAppLoadUnloadSuccessful
     * finds it with hasTryRequest and shows the keep/discard dialog instead of answering at once.
     * A request that fails validation gets no response.
     */
    private void handleTryWatchFace(JSONObject methodArgsJson) {
        if (methodArgsJson != null) {
            DebugUtils.dlog(TAG, "## handleTryWatchFace - methodArgsJson:" + methodArgsJson);

            BaseItem itemInfo = getBaseItemFromMethodArgs(methodArgsJson);
            if (itemInfo != null && areTryWatchFacesFieldsPresent(itemInfo)) {
                DebugUtils.dlog(TAG, "## handleTryWatchFace - Item UUID:" + itemInfo.uuid);

                // Stores the screenshot URL under the item's UUID before loading, so it is already
                // cached by the time the device reports the load.
                UiUtils.addAppUrlToCache(getActivity(), itemInfo.uuid, itemInfo.screenshot_image);

                PendingRequestsHelper.addTryRequest(itemInfo.pbw_file, methodArgsJson);

                loadOnDevice(itemInfo);
            }
        }
    }

    /**
     * Parks the request under links.remove, asks the server to remove the item, and answers with
     * removed_from_locker and execution_result set to the same boolean. Callbacks after detach
     * send nothing.
     */
    private void handleRemoveFromLocker(JSONObject methodArgsJson) {

        if (methodArgsJson != null) {
            DebugUtils.dlog(TAG, "## handleRemoveFromLocker - methodArgsJson:" + methodArgsJson);

            final BaseItem itemInfo = getBaseItemFromMethodArgs(methodArgsJson);
            if (itemInfo != null && areRemoveFromLockerFieldsPresent(itemInfo)) {
                DebugUtils.dlog(TAG, "## handleRemoveFromLocker - Item ID:" + itemInfo.id);

                PendingRequestsHelper.addRequest(itemInfo.links.remove, methodArgsJson);

                removeFromLocker(itemInfo, new PebbleServer.DataReceived() {
                    @Override
                    public void onError() {
                        if (!isAdded()) {
                            DebugUtils.dlog(TAG, "handleRemoveFromLocker - onError called after fragment detach");
                        } else {
                            JSONObject requestArgs = PendingRequestsHelper.getRequestAndRemove(itemInfo.links.remove);

                            appendResultToDataArgs(requestArgs, "removed_from_locker", false);
                            notifyLoadResult(false, requestArgs);
                        }
                    }

                    @Override
                    public void onDataReceived(Object data) {
                        if (!isAdded()) {
                            DebugUtils.dlog(TAG, "handleRemoveFromLocker - onDataReceived called after fragment detach");
                        } else {
                            JSONObject requestArgs = PendingRequestsHelper.getRequestAndRemove(itemInfo.links.remove);

                            appendResultToDataArgs(requestArgs, "removed_from_locker", true);
                            notifyLoadResult(true, requestArgs);
                        }
                    }
                });
            }
        }
    }

    /**
     * Looks the app up in the local locker database off the main thread, using the id taken from
     * the request by JsonUtils.getIDFromMethodJsonArgs. execution_result is true whether or not
     * the app is found, and data.is_app_in_locker carries the answer. An empty id means no lookup
     * and no response.
     */
    private void handleIsAppInLocker(final JSONObject methodArgsJson) {
        if (methodArgsJson != null) {
            DebugUtils.dlog(TAG, "## handleIsAppInLocker - methodArgsJson:" + methodArgsJson);

            final String appID = JsonUtils.getIDFromMethodJsonArgs(methodArgsJson);
            if (!TextUtils.isEmpty(appID)) {
                new AsyncTask<Void, Void, Boolean>() {

                    @Override
                    protected Boolean doInBackground(Void... params) {
                        BaseItem item = DatabaseHelper.getInstance(getActivity()).getLockerDataItem(appID);

                        return (item != null);
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        if (!isAdded()) {
                            DebugUtils.dlog(TAG, "handleIsAppInLocker - onPostExecute called after fragment detach");
                        } else {
                            appendResultToDataArgs(methodArgsJson, "is_app_in_locker", result.booleanValue());
                            notifyLoadResult(true, methodArgsJson);
                        }
                    }
                }.execute();
            }
        }
    }

    /**
     * Parks the request under the UUID string and asks the device to unload the app by title and
     * UUID. The answer comes later through onAppLoadUnloadSuccessful or onAppLoadUnloadFailure. An
     * item without title or uuid gets no response.
     */
    private void handleUnloadAppFromPebble(JSONObject methodArgsJson) {
        if (methodArgsJson != null) {
            DebugUtils.dlog(TAG, "## handleUnloadAppFromPebble - methodArgsJson:" + methodArgsJson);

            BaseItem itemInfo = getBaseItemFromMethodArgs(methodArgsJson);
            if (itemInfo != null && areUnloadFromPebbleFieldsPresent(itemInfo)) {
                DebugUtils.dlog(TAG, "## handleUnloadAppFromPebble - Item UUID:" + itemInfo.uuid);

                PendingRequestsHelper.addRequest(itemInfo.uuid, methodArgsJson);

                UUID uuid = UUID.fromString(itemInfo.uuid);

                if (uuid != null) {
                    unloadFromDevice(itemInfo.title, uuid);
                }
            }
        }
    }

    /**
     * Fails at once with a toast and execution_result false when the service instance is missing
     * or has no active connection. Otherwise it reads the apps loaded on the device off the main
     * thread and returns them as data.loaded_apps.
     */
    private void handleGetLoadedAppsFromPebble(final JSONObject methodArgsJson) {
        boolean didFailed = true;

        PebbleService serviceInstance = PebbleService.getInstance();

        if( serviceInstance == null  || !serviceInstance.hasActiveConnection()) {

            Toast.makeText(getActivity(),
                    getString(R.string.text_service_not_connected), Toast.LENGTH_SHORT)
                    .show();
        } else {
            if (methodArgsJson != null) {
                new AsyncTask<Void, Void, List<BaseItem>>() {
                    @Override
                    protected List<BaseItem> doInBackground(Void... params) {
                        List<BaseItem> loadedItems = DeviceUtils.getLoadedLockerAppsFromDevice(getActivity());
                        return loadedItems;
                    }

                    @Override
                    protected void onPostExecute(List<BaseItem> result) {
                        if (!isAdded()) {
                            DebugUtils.dlog(TAG, "handleGetLoadedAppsFromPebble - onPostExecute called after fragment detach");
                        } else {
                            try {
                                JSONArray array = new JSONArray(JsonUtils.jsonFromObject(result));
                                if(array != null) {
                                    appendResultToDataArgs(methodArgsJson, "loaded_apps", array);
                                }

                                notifyLoadResult(true, methodArgsJson);
                            } catch (JSONException e) {
                                DebugUtils.elog(TAG, "handleGetLoadedAppsFromPebble - JSONException:" + methodArgsJson, e);
                            }

                        }
                    }
                }.execute();

                // Cleared only once the task has started. From then on the response, if any, comes
                // from onPostExecute, and a JSON failure there is only logged.
                didFailed = false;
            }
        }

        // Also reached when the connection exists but the request is null; notifyLoadResult then
        // ignores it.
        if(didFailed) {
            notifyLoadResult(false, methodArgsJson);
        }
    }

    /**
     * The back key first goes back through the WebView's page history, and only leaves the screen
     * through the base class once there is no history left.
     */
    @Override
    protected boolean handleBackPress() {
        boolean handled;

        if(mWebView.canGoBack()) {
            mWebView.goBack();
            handled = true;
        } else {
            handled = super.handleBackPress();
        }

        return handled;
    }

    /**
     * A load is matched by the URI in the intent's LOAD_URI extra, an unload by the string form of
     * its APP_UUID extra. These are the same keys the handlers parked their requests under. If the
     * result belongs to a trial watchface, the dialog asks the user what to do. Otherwise the
     * request is answered with loaded_on_device or unload_from_device true.
     */
    @Override
    protected void onAppLoadUnloadSuccessful(boolean isLoad, Intent intent) {
        if(intent != null) {
            String uri;

            if(isLoad) {
                uri  = intent.getStringExtra("com.elmetor.action.LOAD_URI");
            } else {
                UUID uuid = (UUID) intent.getSerializableExtra("com.elmetor.action.APP_UUID");

                if(uuid != null) {
                    uri = uuid.toString();
                } else {
                    uri = null;
                }
            }

            if(!TextUtils.isEmpty(uri)) {
                if(PendingRequestsHelper.hasTryRequest(uri)) {
                    showTryWatchFaceAlertDialog(uri);
                } else {
                    // If no request is parked under this key, and getRequestAndRemove gives null,
                    // the append and notify steps below skip it.
                    JSONObject requestArgs = PendingRequestsHelper.getRequestAndRemove(uri);

                    appendResultToDataArgs(requestArgs, isLoad ? "loaded_on_device" : "unload_from_device", true);

                    notifyLoadResult(true, requestArgs);

                    if(isLoad) {
                        // The success toast uses the title from the request's data, so it shows
                        // only when that data still deserializes into an item.
                        BaseItem itemInfo = getBaseItemFromMethodArgs(requestArgs);
                        if (itemInfo != null) {
                            UiUtils.showCustomToast(getActivity(), itemInfo.title.toUpperCase(), getString(R.string.text_loaded_on_pebble), null, -1);
                        }
                    }
                }
            }
        }
    }

    /**
     * Unlike the String and JSONArray overloads, this one creates "data" when it is missing. That
     * lets results such as execution_result be written into a request that arrived without a data
     * object. A null request or empty key is ignored.
     */
    private void appendResultToDataArgs(JSONObject methodArgsJson, String key, boolean success) {
        if(methodArgsJson != null && !TextUtils.isEmpty(key)) {
            try {
                JSONObject data = methodArgsJson.optJSONObject("data");

                if(data == null) {
                    data = new JSONObject();
                    methodArgsJson.put("data", data);
                }

                data.put(key, success);
            } catch (JSONException e) {
                DebugUtils.elog(TAG, "appendResultToMethodArgs - JSONException:", e);
            }
        }
    }

    /**
     * Writes only into an existing "data" object. getJSONObject throws when it is absent, so the
     * error is logged and the value is dropped.
     */
    private void appendResultToDataArgs(JSONObject methodArgsJson, String key, String value) {
        if(methodArgsJson != null && !TextUtils.isEmpty(key)) {
            try {
                JSONObject data = methodArgsJson.getJSONObject("data");

                if(data != null) {
                    data.put(key, value);
                }
            } catch (JSONException e) {
                DebugUtils.elog(TAG, "appendResultToMethodArgs - JSONException:", e);
            }
        }
    }

    /**
     * Same rule as the String overload: a request without "data" is only logged and gets no array.
     */
    private void appendResultToDataArgs(JSONObject methodArgs, String key, JSONArray array) {
        if(methodArgs != null && !TextUtils.isEmpty(key)) {
            try {
                JSONObject data = methodArgs.getJSONObject("data");

                if(data != null) {
                    data.put(key, array);
                }
            } catch (JSONException e) {
                DebugUtils.elog(TAG, "appendResultToMethodArgs - JSONException:", e);
            }
        }
    }

    /**
     * Writes user_selection at the top level of the request, not inside "data", so the page reads
     * the user's dialog choice next to methodName and callbackId.
     */
    private void appendUserSelectionToMethodArgs(JSONObject methodArgs, String selectionStr) {
        if(methodArgs != null && !TextUtils.isEmpty(selectionStr)) {
            try {
                methodArgs.put("user_selection", selectionStr);
            } catch (JSONException e) {
                DebugUtils.elog(TAG, "appendUserSelectionToMethodArgs - JSONException:", e);
            }
        }
    }

    /**
     * Every choice first fetches the parked try request for this URI and removes it, so a second
     * choice for the same URI finds nothing. Use now adds to the locker and keeps the face loaded.
     * Discard unloads it and answers from the unload result. Add to locker adds it and then
     * unloads it. Cancel unloads it without parking the request and answers false at once.
     */
    private void showTryWatchFaceAlertDialog(final String uri) {
        DialogFragment dlg = new DialogFragment()
        {
            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {
                // Inside this anonymous DialogFragment, getActivity() is the dialog's own Fragment
                // method. The append, add and unload helpers resolve to the enclosing
                // AppStoreFragment.
                return new AlertDialog.Builder(getActivity())
                        .setPositiveButton(R.string.text_try_watchface_dlg_usenow, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();

                                JSONObject methodArgsJson = PendingRequestsHelper.getTryRequestAndRemove(uri);

                                // loaded_on_device is already true because the trial load
                                // succeeded. The add then runs without a load, and its answer
                                // carries this flag with added_to_locker.
                                appendResultToDataArgs(methodArgsJson, "loaded_on_device", true);
                                appendUserSelectionToMethodArgs(methodArgsJson, "use_now");

                                addToLockerAndLoad(methodArgsJson, true, false);
                            }
                        })
                        .setNegativeButton(R.string.text_try_watchface_dlg_discard, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();

                                JSONObject methodArgsJson = PendingRequestsHelper.getTryRequestAndRemove(uri);

                                appendUserSelectionToMethodArgs(methodArgsJson, "discard");

                                BaseItem itemInfo = getBaseItemFromMethodArgs(methodArgsJson);
                                if(itemInfo != null) {
                                    // Parked under the UUID so the unload result answers the page
                                    // through onAppLoadUnloadSuccessful or onAppLoadUnloadFailure.
                                    PendingRequestsHelper.addRequest(itemInfo.uuid, methodArgsJson);

                                    unloadFromDevice(itemInfo.uuid);
                                }

                            }
                        })
                        .setNeutralButton(R.string.text_try_watchface_dlg_addlocker, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();

                                JSONObject methodArgsJson = PendingRequestsHelper.getTryRequestAndRemove(uri);

                                appendUserSelectionToMethodArgs(methodArgsJson, "add_to_locker");

                                // Both flags are true, so after a successful add the request is
                                // parked again under the UUID and the face is unloaded.
                                addToLockerAndUnload(methodArgsJson, true, true);
                            }
                        })
                        .setTitle(R.string.text_page_title_watch_faces)
                        .setMessage(R.string.text_page_try_watch_faces_message)
                        .create();
            }

            @Override
            public void onCancel(DialogInterface dialog) {
                super.onCancel(dialog);

                JSONObject methodArgs = PendingRequestsHelper.getTryRequestAndRemove(uri);

                appendUserSelectionToMethodArgs(methodArgs, "cancel");

                BaseItem itemInfo = getBaseItemFromMethodArgs(methodArgs);
                if(itemInfo != null) {
                    // Unloads without parking the request. The page has already had its answer
                    // below, so the later unload result finds no request under the UUID.
                    unloadFromDevice(itemInfo.uuid);
                }

                notifyLoadResult(false, methodArgs);
            }
        };

        // Shown through this fragment's FragmentManager under the tag "try_watch_dialog".
        dlg.show(getFragmentManager() ,"try_watch_dialog");
    }

    /**
     * Returns false for every store type. Outcomes on this screen go to the page through the
     * bridge and to the user through this class's own toasts.
     */
    @Override
    protected boolean showAlertMessages() {
        return false;
    }

    /**
     * The failure is logged to analytics even when the fragment is detached. Only when it is
     * attached does the parked request get answered false with loaded_on_device or
     * unload_from_device false. For a failed load, some error codes also show a toast under the
     * item's title.
     */
    @Override
    protected void onAppLoadUnloadFailure(boolean isLoad, String dataKey, int errorCode) {
        if(isLoad) {
            PebbleAnalyticsLoggers.logMyPebbleAppLoadFailed(dataKey, errorCode);
        } else {
            PebbleAnalyticsLoggers.logMyPebbleAppUnloadFailed(dataKey, errorCode);
        }

        if (!isAdded()) {
            DebugUtils.dlog(TAG, "onAppLoadUnloadFailure called after fragment detach");
        } else {
            if (!TextUtils.isEmpty(dataKey)) {
                JSONObject requestArgs = PendingRequestsHelper.getRequestAndRemove(dataKey);

                appendResultToDataArgs(requestArgs, isLoad ? "loaded_on_device" : "unload_from_device", false);

                notifyLoadResult(false, requestArgs);

                if (isLoad) {
                    BaseItem itemInfo = getBaseItemFromMethodArgs(requestArgs);
                    if (itemInfo != null) {
                        // The error code is read as a BundleLoadResult ordinal, with
                        // UNKNOWN_ERROR's ordinal as the fallback. Only APP_BANKS_FULL and
                        // NOT_CONNECTED set a message, so every other result leaves errorMsg null
                        // and shows no toast.
                        Constants.BundleLoadResult errorType = Utils.getEnumTypeValue(Constants.BundleLoadResult.values(),
                                errorCode, Constants.BundleLoadResult.UNKNOWN_ERROR.ordinal());

                        String errorMsg = null;
                        int colorResId = R.color.default_err_descr_color;

                        switch (errorType) {
                            case APP_BANKS_FULL:
                                errorMsg = getString(R.string.text_err_bank_full);
                                colorResId = R.color.default_err_descr_color;
                                break;
                            case NOT_CONNECTED:
                                errorMsg = getString(R.string.text_err_not_connected);
                                colorResId = R.color.not_connected_err_descr_color;
                                break;
                            default:
                                break;
                        }

                        if(!TextUtils.isEmpty(errorMsg)) {
                            UiUtils.showCustomToast(getActivity(), itemInfo.title.toUpperCase(), getString(R.string.text_added_to_locker), errorMsg, getResources().getColor(colorResId));
                        }
                    }
                }
            }
        }
    }

    /**
     * Progress is not shown on this screen.
     */
    @Override
    protected void onAppLoadUnloadProgress(int curr, int max) {

    }

    /**
     * Logs the request and hands the item and listener to DBServerSyncHelper. The listener's
     * callbacks check isAdded() themselves, because they may arrive after the fragment is gone.
     */
    private void addToLocker(BaseItem item, PebbleServer.DataReceived listener) {
        PebbleAnalyticsLoggers.logAddToLockerRequestedEvent(item);

        DBServerSyncHelper.addToLocker(getActivity(), item, listener);
    }

    /**
     * Same pattern as addToLocker, for the remove link.
     */
    private void removeFromLocker(BaseItem item, PebbleServer.DataReceived listener) {
        PebbleAnalyticsLoggers.logRemoveFromLockerRequestedEvent(item);

        DBServerSyncHelper.removeFromLocker(getActivity(), item, listener);
    }

    @Override
    protected String getPageName() {
        return "AppStore";
    }

    /**
     * Search is offered for every store type except APPLICATION.
     */
    @Override
    protected boolean shouldShowSearchOption() {
        boolean result = true;
        switch(mUsage) {
            case APPLICATION:
                result = false;
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * Apps and faces use their own drawer icons. All other types, including UNSUPPORTED, fall back
     * to the base class icon.
     */
    @Override
    protected int getActionbarIcon() {
        int icon;
        switch(mUsage) {
            case WATCH_APPS:
                icon = R.drawable.icon_apps_drawer;
            	break;
            case WATCH_FACES:
                icon = R.drawable.icon_watchfaces_drawer;
            	break;
            case APPLICATION:
            case DEVELOPER_APPS:
            default:
                icon = super.getActionbarIcon();
            	break;
        }

        return icon;
    }

    /**
     * Forces the icon change for apps and faces and leaves other types to the base class.
     */
    @Override
    protected boolean changeActionbarIcon() {
        boolean changed;

        switch(mUsage) {
            case WATCH_APPS:
            case WATCH_FACES:
                changed = true;
                break;
            default:
                changed = super.changeActionbarIcon();
                break;
        }

        return changed;
    }

    /**
     * Same order as handleBackPress: WebView history first, then the base class. It also checks
     * for null, since the action bar can be used before mWebView is assigned.
     */
    @Override
    protected boolean handleActionbarClick() {
        boolean handled;

        if((mWebView != null) && mWebView.canGoBack()) {
            mWebView.goBack();
            handled = true;
        } else {
            handled = super.handleActionbarClick();
        }

        return handled;
    }

    /**
     * Applies the disconnected layout while a connection is still being made, so the bottom margin
     * only drops back to zero in onConnected.
     */
    @Override
    protected void onConnecting(String deviceName, String btAddr) {
        super.onConnecting(deviceName, btAddr);
        onDisconnected(deviceName, btAddr);
    }

    /**
     * Removes the bottom margin that onDisconnected adds, keeping the other three margins. Layouts
     * whose params are not MarginLayoutParams are left alone.
     */
    @Override
    protected void onConnected(String deviceName, String btAddr) {
        super.onConnected(deviceName, btAddr);

        WebView webView = getWebView();

        if((webView != null) && (webView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)webView.getLayoutParams();

            params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, 0);

            webView.setLayoutParams(params);
        }
    }

    /**
     * Reserves a bottom margin of R.dimen.bottom_padding_margin_disconnected below the WebView
     * while no device is connected. It uses getWebView() rather than mWebView, so it works on
     * whichever WebView the current store type uses.
     */
    @Override
    protected void onDisconnected(String deviceName, String btAddr) {
        super.onDisconnected(deviceName, btAddr);

        WebView webView = getWebView();

        if((webView != null) && (webView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
            int bottomMargin = getResources().getDimensionPixelSize(R.dimen.bottom_padding_margin_disconnected);

            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)webView.getLayoutParams();

            params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, bottomMargin);

            webView.setLayoutParams(params);
        }
    }

    /**
     * Logs page script output under PEBBLE_JS_TAG. Console messages are consumed, while alerts,
     * confirms and prompts return false so the WebView still shows them as it normally would.
     */
    private final class DebugWebChromeClient extends WebChromeClient {
        /**
         * Compared for exact equality with the page's confirm text. Any other wording is not
         * counted as a failed store request.
         */
        private final String FAILURE_MESSAGE = "Request failed. Try again?";

        @Override
        public boolean onConsoleMessage(ConsoleMessage cm) {
            DebugUtils.dlog(PEBBLE_JS_TAG, String.format("onConsoleMessage - SourceId:%s LineNumber:%d Message:%s",
                    cm.sourceId(), cm.lineNumber(), cm.message()));
            // Returning true marks the console message as handled once it has been logged.
            return true;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            DebugUtils.dlog(PEBBLE_JS_TAG, String.format("onJsAlert - Url:%s Message:%s", url, message));
            return false;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            DebugUtils.dlog(PEBBLE_JS_TAG, String.format("onJsConfirm - Url:%s Message:%s", url, message));

            // Logs a failed store request to analytics, with the account id and access token from
            // preferences, only when the confirm text matches FAILURE_MESSAGE and the fragment
            // still has an activity. The confirm dialog itself is still left to the WebView.
            if(message != null && message.equals(FAILURE_MESSAGE) && getActivity() != null) {
                PebblePreferences pref = new PebblePreferences(getActivity());

                String accountUserId = pref.getAccountUserUid();
                String accessToken = pref.getAccessToken();

                PebbleAnalyticsLoggers.logRequestFailedAppStoreEvent(accountUserId, accessToken);
            }

            return false;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            DebugUtils.dlog(PEBBLE_JS_TAG, String.format("onJsPrompt - Url:%s Message:%s DefaultValue:%s", url, message, defaultValue));
            return false;
        }
    }
}
