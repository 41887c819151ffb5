package com.elmetor.android.redesign.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.elmetor.android.R;
import com.elmetor.android.stubs.AppStart;
import com.elmetor.android.stubs.StandInWebServer;
import com.elmetor.android.testsupport.AppStorage;
import com.elmetor.android.testsupport.Screens;
import com.elmetor.android.testsupport.WatchTestSupport;
import com.elmetor.android.ui.setup.SetupActivity;
import com.elmetor.android.util.PebblePreferences;
import com.elmetor.android.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

/** Signing in on the page stores the token and loads users/me; signing out clears them. */
@RunWith(RobolectricTestRunner.class)
public class LogInFragmentTest {

    private final AppStart mFlow = new AppStart();
    private StandInWebServer mServer;

    @Before
    public void setUp() throws Exception {
        AppStorage.fresh();
        mServer = Screens.serverWithBootConfig();
    }

    @After
    public void tearDown() {
        mFlow.close();
        Screens.tearDown();
        WatchTestSupport.tearDown();
        mServer.stop();
    }

    @Test
    public void aRedirectWithoutATokenIsKeptFromThePageAndSignsNobodyIn() throws Exception {
        HomeActivity home = Screens.home();
        Screens.tapMenu(home, R.id.menu_signin);
        WebView page = (WebView) Screens.shown(home, LogInFragment.class).getView().findViewById(R.id.webView);

        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, mServer.redirectUri() + "#error=access_denied"));
        assertFalse(Utils.isLoggedIn());
        assertEquals(mServer.signInUrl(), shadowOf(page).getLastLoadedUrl());
        Screens.shown(home, LogInFragment.class);
    }

    @Test
    public void signInStoresTheTokenAndAccountAndSignOutClearsThem() throws Exception {
        HomeActivity home = Screens.home();
        Screens.tapMenu(home, R.id.menu_signin);
        LogInFragment signIn = Screens.shown(home, LogInFragment.class);
        WebView page = (WebView) signIn.getView().findViewById(R.id.webView);
        assertEquals(mServer.signInUrl(), shadowOf(page).getLastLoadedUrl());

        // The user submits the form; the server sends the browser to the redirect URI with the token.
        HttpURLConnection form = (HttpURLConnection) new URL(mServer.signInUrl() + "&email=user%40test.example").openConnection();
        form.setInstanceFollowRedirects(false);
        assertEquals(302, form.getResponseCode());
        String redirect = form.getHeaderField("Location");
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect));

        final PebblePreferences prefs = PebblePreferences.pebblePreferences();
        assertEquals(Uri.parse(redirect.replace('#', '?')).getQueryParameter("access_token"), prefs.getAccessToken());
        assertTrue(WatchTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "user@test.example".equals(prefs.getAccountUserUid());
            }
        }));
        assertEquals("1", prefs.getAccountUserId());

        // Signing out is the pebble://logout-user link, which then asks for a sign-in again.
        mFlow.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("pebble://logout-user")));
        assertTrue(mFlow.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mFlow.foreground() instanceof SetupActivity;
            }
        }, 20000));
        assertFalse(Utils.isLoggedIn());
        assertEquals("", prefs.getAccountUserId());
        assertEquals("", prefs.getAccountUserUid());
    }
}
