package com.elmetor.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.elmetor.android.Constants;
import com.elmetor.android.Feature;
import com.elmetor.android.Features;
import com.elmetor.android.R;
import com.elmetor.android.core.PebbleService;
import com.elmetor.android.redesign.ui.HomeActivity;
import com.elmetor.android.stubs.StandInWebServer;
import com.elmetor.android.testsupport.AppStorage;
import com.elmetor.android.testsupport.Screens;
import com.elmetor.android.testsupport.WatchTestSupport;
import com.elmetor.android.util.PebblePreferences;
import com.elmetor.android.util.Utils;

import io.keen.client.android.KeenClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Each setting flipped on the settings page changes what the code that uses it reads. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    private StandInWebServer mServer;
    private SettingsFragment mSettings;

    @Before
    public void setUp() throws Exception {
        AppStorage.fresh();
        mServer = Screens.serverWithBootConfig();
    }

    @After
    public void tearDown() {
        Screens.tearDown();
        WatchTestSupport.tearDown();
        mServer.stop();
    }

    @Test
    public void preferencesFlippedOnTheScreenReachTheCode() throws Exception {
        WatchTestSupport.connectWatch();
        // A phone with one music player installed.
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf(pm).addResolveInfoForIntent(new Intent(Intent.ACTION_MEDIA_BUTTON), player("com.example.player", "Player"));
        PebblePreferences prefs = PebblePreferences.pebblePreferences();

        HomeActivity home = Screens.home();
        Screens.tapMenu(home, R.id.menu_settings);
        mSettings = Screens.shown(home, SettingsFragment.class);
        PreferenceScreen root = mSettings.getPreferenceScreen();
        ListView list = (ListView) mSettings.getView().findViewById(android.R.id.list);

        click(root, list, "pref_key_sms_notifications");
        assertFalse(prefs.shouldSendSMSNotifications());

        click(root, list, "pref_key_music_target");
        choose("Player");
        assertEquals("com.example.player", prefs.getPreferredMusicPlayer());

        Uri elsewhere = Uri.parse("http://elsewhere.example/app.pbw");
        assertFalse(Utils.isTrusted(elsewhere));
        click(root, list, "pref_key_install_untrusted");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        assertTrue(Utils.isTrusted(elsewhere));

        click(root, list, "pref_key_analytics_optin");
        assertEquals(Feature.OFF, Features.getWatchAnalytics());
        assertFalse(KeenClient.client().isActive());

        // The nested developer settings page.
        PreferenceScreen developer = nestedScreen(root, R.string.pref_title_developer_settings);
        click(root, list, developer);
        ListView developerList = (ListView) developer.getDialog().findViewById(android.R.id.list);
        click(developer, developerList, "pref_key_release_channel");
        choose(home.getResources().getStringArray(R.array.release_channel_names)[indexOf(
                home.getResources().getStringArray(R.array.release_channel_values), Constants.ReleaseType.BETA.path)]);
        assertEquals(Constants.ReleaseType.BETA, prefs.getReleaseChannel());

        click(developer, developerList, "pref_key_developer_connection_enable");
        assertTrue(prefs.getDeveloperConnectionEnabled());
        assertTrue(PebbleService.getInstance().getDeveloperConnectionManager().isEnabled());
        click(developer, developerList, "pref_key_developer_connection_enable");
        assertFalse(prefs.getDeveloperConnectionEnabled());
        assertFalse(PebbleService.getInstance().getDeveloperConnectionManager().isEnabled());
    }

    private void click(PreferenceScreen screen, ListView list, String key) {
        click(screen, list, mSettings.findPreference(key));
    }

    /** Taps the preference's row, as the user does. */
    private static void click(PreferenceScreen screen, ListView list, Preference preference) {
        ListAdapter rows = screen.getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) == preference) {
                list.performItemClick(rows.getView(i, null, list), i + list.getHeaderViewsCount(), rows.getItemId(i));
                Screens.idle();
                return;
            }
        }
        throw new AssertionError(preference + " is not on the page");
    }

    /** Picks an entry in the list dialog that a ListPreference opened. */
    private static void choose(String entry) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(dialog).getItems();
        shadowOf(dialog).clickOnItem(indexOf(items, entry));
        Screens.idle();
    }

    private static int indexOf(CharSequence[] values, String value) {
        for (int i = 0; i < values.length; i++) {
            if (value.contentEquals(values[i])) {
                return i;
            }
        }
        throw new AssertionError(value + " is not offered");
    }

    private static PreferenceScreen nestedScreen(PreferenceScreen root, int titleId) {
        String title = root.getContext().getString(titleId);
        ListAdapter rows = root.getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) instanceof PreferenceScreen && title.equals(((Preference) rows.getItem(i)).getTitle())) {
                return (PreferenceScreen) rows.getItem(i);
            }
        }
        throw new AssertionError(title + " is not on the page");
    }

    private static ResolveInfo player(String packageName, String label) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".MediaButtonReceiver";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        info.activityInfo.applicationInfo.nonLocalizedLabel = label;
        return info;
    }
}
