package com.elmetor.android.redesign.ui.mypebble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetor.android.R;
import com.elmetor.android.core.PebbleConnection;
import com.elmetor.android.redesign.ui.HomeActivity;
import com.elmetor.android.redesign.ui.LogInFragment;
import com.elmetor.android.stubs.StandInWatch;
import com.elmetor.android.stubs.StandInWebServer;
import com.elmetor.android.testsupport.AppStorage;
import com.elmetor.android.testsupport.WatchTestSupport;
import com.elmetor.android.util.DeepLinkUtils;
import com.elmetor.android.util.LoadUnloadDialogFragment;
import com.elmetor.android.util.PebbleColour;
import com.elmetor.android.util.PebblePreferences;
import com.elmetor.android.util.WebservicesConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;
import java.util.concurrent.Callable;

/** The home page shows the connected watch, its apps and the locker; the dialog acts on the watch. */
@RunWith(RobolectricTestRunner.class)
public class MyPebbleFragmentTest {

    private static final UUID ON_WATCH = UUID.fromString("11111111-2222-3333-4444-555555555555");
    private static final UUID IN_LOCKER = UUID.fromString("66666666-7777-8888-9999-000000000000");

    private final Application mApp = RuntimeEnvironment.getApplication();
    private StandInWebServer mServer;

    @Before
    public void setUp() throws Exception {
        // Android calls the carousel's selection listener after layout, with the selected view;
        // Robolectric's spinner shadow otherwise calls it at once with none.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        AppStorage.fresh();
        mServer = new StandInWebServer().start();
    }

    @After
    public void tearDown() {
        WatchTestSupport.tearDown();
        mServer.stop();
    }

    @Test
    public void homePageShowsTheWatchItsAppsAndTheLockerAndDeletesAnAppFromWatchAndLocker() throws Exception {
        // A signed-in account whose locker holds both apps; the boot config comes from the server.
        mServer.addApp("face", ON_WATCH.toString(), "Face On Watch", "Maker", "watchface", new byte[0]);
        mServer.addApp("game", IN_LOCKER.toString(), "Locker Game", "Maker", "watchapp", new byte[0]);
        mServer.locker.add("face");
        mServer.locker.add("game");
        PebblePreferences.pebblePreferences().setAccessToken(mServer.signIn("user@example.com"));
        WebservicesConstants.saveBootConfigUrl(mServer.bootConfigUrl());
        final boolean[] bootConfigLoaded = { false };
        DeepLinkUtils.loadBootConfigurationFromServer(mApp, new Runnable() {
            @Override
            public void run() {
                bootConfigLoaded[0] = true;
            }
        });

        // A red watch with one app installed, connected through the service.
        final StandInWatch watch = WatchTestSupport.attachWatch().setColour(PebbleColour.COLOUR_RED.getIntValue());
        StandInWatch.App installed = new StandInWatch.App();
        installed.installId = 1;
        installed.uuid = ON_WATCH;
        installed.name = "Face On Watch";
        installed.company = "Maker";
        installed.versionMajor = 1;
        watch.apps.add(installed);
        WatchTestSupport.startService(new Intent("com.elmetor.action.CONNECT").putExtra("TARGET", watch.getDevice()));
        assertTrue(WatchTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return bootConfigLoaded[0] && PebbleConnection.isConnected()
                        && PebblePreferences.pebblePreferences().getPebbleColour(watch.getDevice().getAddress()) == PebbleColour.COLOUR_RED;
            }
        }));

        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertTrue(WatchTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "FACE ON WATCH".equals(text(home, R.id.txt_watchapp_title))
                        && findText(home.findViewById(R.id.watchfaces_pager), "LOCKER GAME");
            }
        }));
        ImageView watchImage = (ImageView) home.findViewById(R.id.watch_image);
        assertEquals(PebbleColour.getIconImageResource(PebbleColour.COLOUR_RED), shadowOf(watchImage.getBackground()).getCreatedFromResId());
        assertTrue(text(home, R.id.txt_slots_usage).contains("1"));
        // The locker grid lists only what is not on the watch.
        assertTrue(!findText(home.findViewById(R.id.watchfaces_pager), "FACE ON WATCH"));

        // Tap the app on the watch; in its dialog, delete takes two taps.
        while (shadowOf(mApp).getNextStartedService() != null) {
            // services started before the tap are not part of this
        }
        Gallery carousel = (Gallery) home.findViewById(R.id.installed_apps_carousel);
        carousel.performItemClick(carousel.getSelectedView(), 0, 0);
        WatchTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return home.getSupportFragmentManager().findFragmentByTag("load_unload_dialog") != null;
            }
        });
        LoadUnloadDialogFragment dialog = (LoadUnloadDialogFragment) home.getSupportFragmentManager().findFragmentByTag("load_unload_dialog");
        View delete = dialog.getView().findViewById(R.id.delete_icon);
        delete.performClick();
        delete.performClick();
        WatchTestSupport.startService(shadowOf(mApp).getNextStartedService());

        assertTrue(WatchTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (watch) {
                    synchronized (mServer) {
                        return watch.findApp(ON_WATCH) == null && !mServer.locker.contains("face");
                    }
                }
            }
        }));
        assertTrue(mServer.locker.contains("game"));
    }

    @Test
    public void signedOutTheLockerGivesWayToASignInLinkThatOpensSignIn() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        TextView message = (TextView) home.findViewById(R.id.txt_conn_msg);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.locker_container).getVisibility());
        assertEquals(home.getString(R.string.text_login_msg), message.getText().toString());
        message.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof LogInFragment);
    }

    private static String text(HomeActivity home, int id) {
        return String.valueOf(((TextView) home.findViewById(id)).getText());
    }

    private static boolean findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (findText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
