package com.elmetor.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.webkit.WebView;

import com.elmetor.android.Constants;
import com.elmetor.android.R;
import com.elmetor.android.redesign.model.BootConfig;
import com.elmetor.android.redesign.ui.AppStoreFragment;
import com.elmetor.android.redesign.ui.HomeActivity;
import com.elmetor.android.redesign.ui.SupportFragment;
import com.elmetor.android.stubs.AppStart;
import com.elmetor.android.stubs.StandInWebServer;
import com.elmetor.android.testsupport.AppStorage;
import com.elmetor.android.testsupport.Screens;
import com.elmetor.android.testsupport.WatchTestSupport;
import com.elmetor.android.ui.setup.SetupActivity;
import com.elmetor.android.ui.setup.SetupUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLEncoder;
import java.util.concurrent.Callable;

/** Each pebble:// link, given to LaunchActivity as Android gives it, does what DeepLinkUtils says. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkUtilsTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final AppStart mFlow = new AppStart();
    private StandInWebServer mServer;

    @Before
    public void setUp() throws Exception {
        AppStorage.fresh();
        mServer = new StandInWebServer().start();
    }

    @After
    public void tearDown() {
        mFlow.close();
        WatchTestSupport.tearDown();
        mServer.stop();
    }

    @Test
    public void eachDeepLinkDoesItsWork() throws Exception {
        PebblePreferences.pebblePreferences().setAccessToken("signed-in");

        // A new user skips the setup and lands on My Pebble.
        assertNotNull(SetupUtils.getSetupCommand());
        open("pebble://skip-onboarding", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                assertFalse(mFlow.foreground() instanceof SetupActivity);
                return mFlow.foreground() instanceof HomeActivity;
            }
        });
        assertNull(SetupUtils.getSetupCommand());

        // The app restarts on the given boot config; as it names another server, the user is signed out.
        open("pebble://custom-boot-config-url/" + URLEncoder.encode(mServer.bootConfigUrl(), "UTF-8"), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return (mServer.baseUrl() + "/api/v1/users/me/apps").equals(BootConfig.getLockerUrl(mApp));
            }
        });
        assertFalse(Utils.isLoggedIn());

        open("pebble://appstore/a1", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return page() instanceof AppStoreFragment;
            }
        });
        WebView store = (WebView) page().getView().findViewById(R.id.webView);
        assertEquals(WebservicesConstants.getStoreUrl(mApp, Constants.StoreType.APPLICATION, "a1"), shadowOf(store).getLastLoadedUrl());

        final Intent[] chooser = new Intent[1];
        open("pebble://support-email", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The mail is looked for before the flow would hand it to Android.
                Screens.idle();
                Intent started = shadowOf(mFlow.foreground()).peekNextStartedActivity();
                if (started != null && Intent.ACTION_CHOOSER.equals(started.getAction())) {
                    chooser[0] = started;
                }
                return chooser[0] != null;
            }
        });
        assertTrue(page() instanceof SupportFragment);
        Intent mail = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
    }

    /** The link is opened as Android opens it: the manifest's VIEW/BROWSABLE filter names LaunchActivity. */
    private void open(String link, Callable<Boolean> done) throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        mFlow.launch(view);
        assertTrue(link, mFlow.runUntil(done, 30000));
    }

    /** The page HomeActivity shows, if it is in front. */
    private Fragment page() {
        Activity front = mFlow.foreground();
        return front instanceof HomeActivity
                ? ((HomeActivity) front).getSupportFragmentManager().findFragmentById(R.id.content_frame) : null;
    }
}
