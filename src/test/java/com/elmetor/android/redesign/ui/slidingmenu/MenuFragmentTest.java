package com.elmetor.android.redesign.ui.slidingmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;

import com.elmetor.android.Constants;
import com.elmetor.android.R;
import com.elmetor.android.redesign.ui.AppStoreFragment;
import com.elmetor.android.redesign.ui.ConnectionManagerFragment;
import com.elmetor.android.redesign.ui.DeveloperFragment;
import com.elmetor.android.redesign.ui.HomeActivity;
import com.elmetor.android.redesign.ui.LogInFragment;
import com.elmetor.android.redesign.ui.SupportFragment;
import com.elmetor.android.redesign.ui.mypebble.MyPebbleFragment;
import com.elmetor.android.testsupport.AppStorage;
import com.elmetor.android.ui.NotificationDemoFragment;
import com.elmetor.android.ui.SettingsFragment;
import com.elmetor.android.util.PebblePreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The sliding menu opens from the action bar and each entry opens its page. */
@RunWith(RobolectricTestRunner.class)
public class MenuFragmentTest {

    @Before
    public void setUp() {
        AppStorage.fresh();
    }

    @Test
    public void menuOpensFromTheActionBarAndEachEntryOpensItsPage() {
        PebblePreferences.pebblePreferences().setBooleanData("pref_key_developer_connection_enable", true);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Object[][] entries = {
                { R.id.menu_watch_faces, AppStoreFragment.class },
                { R.id.menu_apps, AppStoreFragment.class },
                { R.id.menu_notifications, NotificationDemoFragment.class },
                { R.id.menu_settings, SettingsFragment.class },
                { R.id.menu_support, SupportFragment.class },
                { R.id.menu_signin, LogInFragment.class },
                { R.id.menu_dev_options, DeveloperFragment.class },
                { R.id.connected_status_container, ConnectionManagerFragment.class },
                { R.id.menu_my_pebble, MyPebbleFragment.class },
                { R.id.menu_checkupdate, MyPebbleFragment.class },
        };
        for (Object[] entry : entries) {
            home.getActionBar().getCustomView().performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertTrue(home.isMenuShowing());

            home.findViewById((Integer) entry[0]).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertFalse(home.isMenuShowing());
            Fragment page = home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            assertEquals(home.getResources().getResourceEntryName((Integer) entry[0]), entry[1], page.getClass());
            if ((Integer) entry[0] == R.id.menu_apps) {
                assertEquals(Constants.StoreType.WATCH_APPS, ((AppStoreFragment) page).mUsage);
            }
        }
        // Without a connected watch, checking for updates says so.
        assertEquals(home.getString(R.string.text_service_not_connected), ShadowToast.getTextOfLatestToast());
        // With the accessibility service off, its banner offers the settings.
        home.toggle();
        home.findViewById(R.id.accessibility_bar_container).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag("ok_cancel_dialog"));
    }
}
