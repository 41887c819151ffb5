/*
 * Shows the sign-in page in a WebView and watches its navigation for the configured redirect URI.
 * When a redirect carries an access_token in its fragment, the token goes to PebbleServer.onLogin
 * and the hosting activity is sent back. getInstance reuses a fragment already added under the
 * class-name tag before building a new one from the intent's extras.
 */
package com.elmetor.android.redesign.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.elmetor.android.R;
import com.elmetor.android.redesign.model.BootConfig;
import com.elmetor.android.util.DebugUtils;
import com.elmetor.android.util.PebbleServer;
import com.elmetor.android.util.UiUtils;
import com.elmetor.android.util.Utils;

/**
 * Shows the login page in a WebView and picks up the access token from the redirect
 */
public class LogInFragment extends BaseFragment2 {

    private static final String TAG = LogInFragment.class.getSimpleName();

    private static final String ACCESS_TOKEN_KEY = "access_token";

    private WebView mWebView;

    public static String makeupFragmentTag() {
        return TAG;
    }

    @Override
    protected String getFragmentTag() {
        return makeupFragmentTag();
    }

    public static LogInFragment getInstance(FragmentManager frgMgr, int containerId, Intent intent) {
        String tag = makeupFragmentTag();
        // Looks up an existing fragment by tag first; a new one is built from the intent only when
        // none is found.
        Fragment fragment = frgMgr.findFragmentByTag(tag);
        LogInFragment instance;
        if (fragment == null) {
            instance = newInstance(intent);
        } else {
            instance = (LogInFragment) fragment;
        }
        return instance;
    }

    private static LogInFragment newInstance(Intent intent) {
        LogInFragment instance = new LogInFragment();
        // The intent's extras become the arguments; an intent without extras gets an empty Bundle,
        // so the arguments are never null.
        Bundle args = intent.getExtras();
        if (args == null) {
            args = new Bundle();
        }
        instance.setArguments(args);
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.apps_fragment,null);
        setPageTitle(R.string.text_page_title_signin);
        mWebView = (WebView) rootView.findViewById(R.id.webView);
        loadLoginPage();
        return rootView;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void loadLoginPage() {
        // Clears all cookies first, so the login page starts without earlier session cookies;
        // caching is also turned off below.
        CookieManager.getInstance().removeAllCookie();

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        mWebView.setWebViewClient(new LoginWebViewClient());

        Utils.appendPebbleUserAgentStringToWebview(mWebView);

        mWebView.loadUrl(getLoginURL());
    }

    private String getLoginURL() {
        return BootConfig.getLoginUrl(getActivity());
    }

    // Hook for analytics after a successful login; currently does nothing
    private void logLoginAnalyticsInfo() {
    }

    private class LoginWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, String url) {
            // The fragment part of the redirect carries the access token, keep it out of the log
            DebugUtils.dlog(TAG, "shouldOverrideUrlLoading: url:" + (url != null ? url.split("#")[0] : null));
            // isAdded guards the getActivity calls. Any URL starting with the redirect URI is
            // consumed (returns true) whether or not it has a token, so the WebView never loads
            // the redirect itself; other URLs get default handling.
            if (isAdded() && url.startsWith(BootConfig.getRedirectUri(getActivity()))) {
                Bundle bundle = parseUrl(url);
                if (bundle.containsKey(ACCESS_TOKEN_KEY)) {
                    UiUtils.hideSoftKeyBoard(getActivity(), mWebView.getWindowToken());
                    String accessToken = bundle.getString(ACCESS_TOKEN_KEY);
                    PebbleServer.onLogin(getActivity().getApplicationContext(), accessToken);
                    Toast.makeText(getActivity(), "Login Successful.", Toast.LENGTH_SHORT).show();
                    logLoginAnalyticsInfo();
                    // Leaves the login screen by simulating Back once the token has been passed
                    // on.
                    getActivity().onBackPressed();
                }
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            DebugUtils.dlog(TAG, "onPageFinished: url:" + url);
            // Skipped once the fragment is detached, because getView would no longer hold the
            // progress bar.
            if (isAdded()) {
                // Hide progress bar
                getView().findViewById(R.id.progressbar).setVisibility(View.GONE);
                super.onPageFinished(view, url);
            }
        }
    }

    /**
     * Strips the redirect URI plus '#', then splits the rest on '&' and '='. Example: with
     * redirect R, the URL R#access_token=abc&type=bearer gives {access_token: abc, type: bearer}.
     * A pair that doesn't split into exactly two parts is dropped.
     */
    private Bundle parseUrl(String url) {
        Bundle bundle = new Bundle();
        String[] keyValuePairs = url.replace(BootConfig.getRedirectUri(getActivity()) + "#", "").split("&");
        for (int i = 0; i < keyValuePairs.length; i++) {
            String[] keyvalue = keyValuePairs[i].split("=");
            if (keyvalue.length == 2) {
                bundle.putString(keyvalue[0], keyvalue[1]);
            }
        }
        return bundle;
    }

    @Override
    protected String getPageName() {
        return "Login";
    }
}
