package com.elmetor.android.testsupport;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.elmetor.android.R;
import com.elmetor.android.analytics.PebbleAnalytics;
import com.elmetor.android.redesign.ui.HomeActivity;
import com.elmetor.android.stubs.StandInWebServer;
import com.elmetor.android.util.DeepLinkUtils;
import com.elmetor.android.util.WebservicesConstants;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

/** The home screen, its sliding menu and the pages it shows, for tests of the app's screens. */
public final class Screens {

    private static ActivityController<HomeActivity> sHome;

    private Screens() {
    }

    /** Starts the stand-in web server; the app loads its boot config and starts its analytics, as the splash does. */
    public static StandInWebServer serverWithBootConfig() throws Exception {
        StandInWebServer server = new StandInWebServer().start();
        WebservicesConstants.saveBootConfigUrl(server.bootConfigUrl());
        final AtomicBoolean loaded = new AtomicBoolean();
        DeepLinkUtils.loadBootConfigurationFromServer(RuntimeEnvironment.getApplication(), new Runnable() {
            @Override
            public void run() {
                PebbleAnalytics.initialize(RuntimeEnvironment.getApplication(), true);
                loaded.set(true);
            }
        });
        assertTrue(WatchTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return loaded.get();
            }
        }));
        return server;
    }

    /** HomeActivity as the launch flow leaves it, on My Pebble. Call {@link #tearDown()} from @After. */
    public static HomeActivity home() {
        sHome = Robolectric.buildActivity(HomeActivity.class, new Intent()).setup();
        idle();
        return sHome.get();
    }

    /** Ends the HomeActivity that home() started, so what it holds in static fields is released. */
    public static void tearDown() {
        if (sHome != null) {
            sHome.pause().stop().destroy();
            sHome = null;
        }
    }

    /** Taps a row of the sliding menu. */
    public static void tapMenu(Activity activity, int rowId) {
        assertTrue(activity.findViewById(rowId).performClick());
        idle();
    }

    /** The page the activity shows, which must be of the type. */
    public static <T extends Fragment> T shown(FragmentActivity activity, Class<T> type) {
        activity.getSupportFragmentManager().executePendingTransactions();
        idle();
        Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(String.valueOf(page), type.isInstance(page));
        return type.cast(page);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
