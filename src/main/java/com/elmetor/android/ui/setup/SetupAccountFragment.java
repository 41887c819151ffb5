/*
 * Runs the account step of setup as two subscenes of one fragment: a selection screen where the
 * user picks a new or an existing account, and a WebView screen that loads the sign-up or sign-in
 * page for that choice. The choice is stored in mIsExistingUser before the host switches
 * subscenes, and onResume reads it to pick the URL. A custom WebViewClient watches for the
 * redirect URI, takes the access token from its fragment, hands it to onLogin and finishes the
 * scene with SUCCESS. On resume the scene also finishes at once if the user is already logged in,
 * or with ERROR_NO_INTERNET_CONNECTION if there is no data connection.
 */
package com.elmetor.android.ui.setup;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.elmetor.android.AppConfig;
import com.elmetor.android.R;
import com.elmetor.android.analytics.PebbleAnalyticsLoggers;
import com.elmetor.android.redesign.model.BootConfig;
import com.elmetor.android.ui.setup.model.SetupSceneState;
import com.elmetor.android.ui.setup.model.SetupSceneType;
import com.elmetor.android.util.DebugUtils;
import com.elmetor.android.util.HttpUtils;
import com.elmetor.android.util.PebbleServer;
import com.elmetor.android.util.UiUtils;
import com.elmetor.android.util.Utils;

public class SetupAccountFragment extends SetupBaseFragment implements SetupSceneLifecycle {

    /**
     * Fragment key whose presence in the redirect URL marks a successful login.
     */
    private static final String ACCESS_TOKEN_KEY = "access_token";

    private static final String PEBBLE_TANDC_URL;
    static {
        PEBBLE_TANDC_URL = "http://legal.example/pages/legal";

    }
    private WebView mWebView;

    private SetupSceneState.SceneResult mSceneResult;

    /**
     * Null until the user taps a selection, then true for an existing account and false for a new
     * one; loadWebview refuses to run while it is null.
     */
    private Boolean mIsExistingUser;

    public SetupAccountFragment() {
        super(R.layout.onboard_login_selection);
        mIsExistingUser = null;
        this.mSceneResult = SetupSceneState.SceneResult.INCOMPLETE;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // Only the views of the active subscene are set up; the WebView reference is taken here so
        // that onResume, which runs after view creation, can load it.
        switch (mCurrentlySelectedSubsceneId) {
            case R.layout.onboard_login_selection:
                rootView = this.onCreateLoginSelection(rootView);
                break;
            case R.layout.apps_fragment:
                this.loadWebViewOntoRootView(rootView);
                break;
            default:
                break;
        }

        return rootView;
    }

    //Set up callbacks and views for login selection screen
    private View onCreateLoginSelection(View rootView) {
        View newUserSelection = rootView.findViewById(R.id.newPebbleUserSelection);
        View existingUserSelection = rootView.findViewById(R.id.existingPebbleUserSelection);
        View loginClickTermsConditions = rootView.findViewById(R.id.loginClickTermsConditions);
        TextView tcv = (TextView) loginClickTermsConditions;

        tcv.setText(Html.fromHtml(getString(R.string.en_terms_and_conditions)));

        newUserSelection.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Collect analytics
                PebbleAnalyticsLoggers.logButtonTappedEvent("NewUser", "OnboardingAccountCreationDecision");
                DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Click");

                // Stored before the switch so the WebView subscene's onResume picks the sign-up
                // URL.
                mIsExistingUser = false;
                // Asks the host to show the WebView subscene with a delay of 500, the same value
                // used for every subscene switch in this fragment.
                getHostActivity().switchSceneViaTimer(R.layout.onboard_login_selection,
                                                      R.layout.apps_fragment,
                                                      500);
            }
        });

        existingUserSelection.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Collect analytics
                PebbleAnalyticsLoggers.logButtonTappedEvent("HaveAccount", "OnboardingAccountCreationDecision");
                DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Click");

                // Same switch as above, but this choice leads to the sign-in URL.
                mIsExistingUser = true;
                getHostActivity().switchSceneViaTimer(R.layout.onboard_login_selection,
                                                      R.layout.apps_fragment,
                                                      500);
            }
        });

        loginClickTermsConditions.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                PebbleAnalyticsLoggers.logButtonTappedEvent("TermsAndConditions", "OnboardingAccountCreationDecision");
                // Show T&C in a web browser

                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(BootConfig.getTermsAndConditionsUrl(getActivity())));
                // Opens the terms URL from BootConfig in an app that handles ACTION_VIEW.
                startActivity(browserIntent);
            }
        });

        this.configureLoginSelectionFonts(rootView);

        return rootView;
    }

    private void configureLoginSelectionFonts(View rootView) {
        // Each ID must resolve to a TextView in this layout, since every view found is cast and
        // styled without a null check.
        int[] textViewIds = {
                R.id.newPebbleUserSelection, R.id.existingPebbleUserSelection,
                R.id.textViewExistingPebbleUserSubtext
        };

        for (int textResourceId : textViewIds) {
            TextView text = (TextView) rootView.findViewById(textResourceId);
            text.setTypeface(UiUtils.getFontRegular(getActivity()));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!autoActionsDisabled()) {
            DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Resuming the login scene");
            // The checks run in order, so an already logged-in user gets SUCCESS even without a
            // data connection.
            if (this.isTargetAchieved()) {
                DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Target already achieved");
                mSceneResult = SetupSceneState.SceneResult.SUCCESS;
                finishScene();
            } else if (!isPreConditionMet()) {
                DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Precondition not met");
                mSceneResult = SetupSceneState.SceneResult.ERROR_NO_INTERNET_CONNECTION;
                finishScene();
            } else {
                // Only the WebView subscene needs work on resume; any other subscene ID is treated
                // as a programming error.
                switch (mCurrentlySelectedSubsceneId) {
                    case R.layout.onboard_login_selection:
                        break;
                    case R.layout.apps_fragment:
                        this.loadWebview();
                        break;
                    default:
                        throw new RuntimeException("Illegal scene selection");
                }
            }
        }
    }

    //Looks up the webview in the apps fragment layout
    private void loadWebViewOntoRootView(View rootView) {
        mWebView = (WebView) rootView.findViewById(R.id.webView);
    }

    private void loadWebview() {
        // Reaching the WebView subscene without a selection made on this instance throws here.
        if (this.mIsExistingUser == null) {
            throw new IllegalStateException();
        } else if (this.mIsExistingUser) {
            this.loadWebviewWithUrl(this.getSigninUrl());
        } else {
            this.loadWebviewWithUrl(this.getSignupUrl());
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void loadWebviewWithUrl(String url) {
        // Clears every cookie before loading, so the page starts without cookies from a previous
        // session.
        CookieManager.getInstance().removeAllCookie();
        final WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // With no cache, the sign-in or sign-up page is fetched fresh each time.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.setWebViewClient(new LoginWebViewClient());
        Utils.appendPebbleUserAgentStringToWebview(mWebView);
        mWebView.setBackgroundColor(getResources().getColor(R.color.black));
        mWebView.loadUrl(url);
        PebbleAnalyticsLoggers.logScreenOpenedEvent("Login");
    }

    // Parses the key=value pairs from the fragment of a redirect URL
    private Bundle parseUrl(String url) {
        // Strips the redirect URI and the '#' so that only the fragment remains; with redirect URI
        // R, the URL R#access_token=abc&x=1 gives access_token=abc and x=1.
        url = url.replace(BootConfig.getRedirectUri(getActivity()) + "#", "");
        Bundle bundle = new Bundle();
        for (String param : url.split("&")) {
            String[] pair = param.split("=");
            // Parts without exactly one '=', such as 'flag' or 'a=b=c', are dropped, and values
            // are stored as they are, with no URL decoding.
            if (pair.length == 2) {
                bundle.putString(pair[0], pair[1]);
            }
        }
        return bundle;
    }

    @Override
    protected String getPageName() {
        return "OnboardingAccountCreationDecision";
    }

    private String getSigninUrl() {
        return BootConfig.getSigninUrl(getActivity());
    }

    private String getSignupUrl() {
        return BootConfig.getSignupUrl(getActivity());
    }

    @Override
    protected boolean handleBackPress() {
        boolean handled = false;
        // Back counts as handled only on the WebView subscene: it first steps back through the
        // page history and, when there is none, returns to the login selection; on the selection
        // subscene false is returned so the press is handled elsewhere.
        if (mCurrentlySelectedSubsceneId == R.layout.apps_fragment) {
            if (mWebView != null && mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                SetupActivity activity = this.getHostActivity();
                if (activity != null) {
                    activity.switchSceneViaTimer(R.layout.onboard_login_selection,
                                                 R.layout.onboard_login_selection,
                                                 500);
                }
            }
            handled = true;
        }
        return handled;
    }

    @Override
    public boolean isTargetAchieved() {
        // Logged-in state from SetupUtils; when it is true on resume, the login pages are skipped.
        return SetupUtils.isLoggedIn();
    }

    @Override
    public boolean isPreConditionMet() {
        // A data connection is required, because the next subscene loads web pages.
        return HttpUtils.hasDataConnection(this.getHostActivity().getApplicationContext());
    }

    @Override
    public SetupSceneType getSceneId() {
        return SetupSceneType.ACCOUNT;
    }

    @Override
    public SetupSceneState.SceneResult getSceneResult() {
        return this.mSceneResult;
    }

    @Override
    public void finishScene() {
        DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD,
                                  "Finished scene with result:" + this.getSceneResult().toString());
        finishSceneWithResult(getSceneId(), getSceneResult());
    }

    private class LoginWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean handled = false;
            // isAdded guards the getActivity calls below; only URLs that start with the redirect
            // URI are intercepted.
            if (isAdded() && url.startsWith(BootConfig.getRedirectUri(getActivity()))) {
                Bundle bundle = parseUrl(url);
                if (bundle.containsKey(ACCESS_TOKEN_KEY)) {
                    UiUtils.hideSoftKeyBoard(getActivity(), mWebView.getWindowToken());
                    String accessToken = bundle.getString(ACCESS_TOKEN_KEY);
                    PebbleServer.onLogin(getActivity().getApplicationContext(), accessToken);
                    Toast.makeText(getActivity(), "Login Successful.", Toast.LENGTH_SHORT).show();

                    // Collect analytics
                    PebbleAnalyticsLoggers.logOnboardingLoginSucceededEvent(accessToken);
                    mSceneResult = SetupSceneState.SceneResult.SUCCESS;
                    finishScene();
                } else {
                    // A redirect without an access token is logged as a failed login, and the
                    // scene stays open.
                    PebbleAnalyticsLoggers.logOnboardingLoginFailedEvent();
                }
                // Returning true for every redirect URL stops the WebView from loading it, whether
                // or not a token was found.
                handled = true;
            } else {
                // Other URLs fall back to the default behavior, which lets the WebView load them
                // itself.
                handled = super.shouldOverrideUrlLoading(view, url);
            }
            return handled;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (isAdded()) {
                try {
                    // Hides the progress bar after each finished page; a missing root view or
                    // progress bar throws NullPointerException, which is logged and ignored.
                    getView().findViewById(R.id.progressbar).setVisibility(View.GONE);
                } catch (NullPointerException e) {
                    DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Could not toggle progressbar view");
                }
                super.onPageFinished(view, url);
            }
        }
    }
}
