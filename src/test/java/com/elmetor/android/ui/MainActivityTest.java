package com.elmetor.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Process;
import android.preference.CheckBoxPreference;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetor.android.R;
import com.elmetor.android.core.AppRestartIdiomActivity;
import com.elmetor.android.core.PebbleConnection;
import com.elmetor.android.redesign.ui.HomeActivity;
import com.elmetor.android.redesign.ui.LaunchActivity;
import com.elmetor.android.stubs.ImplicitServiceIntents;
import com.elmetor.android.stubs.StandInWatch;
import com.elmetor.android.testsupport.AppStorage;
import com.elmetor.android.testsupport.WatchTestSupport;
import com.elmetor.android.util.ByteUtils;
import com.elmetor.android.util.PebblePreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;

import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.Callable;

/** The older screens, opened as Android opens them, work against the stand-in watch. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ImplicitServiceIntents.class)
public class MainActivityTest {

    private static final UUID FACE = UUID.fromString("12345678-1234-1234-1234-123456789abc");

    @Before
    public void setUp() {
        AppStorage.fresh();
    }

    @After
    public void tearDown() {
        WatchTestSupport.tearDown();
    }

    @Test
    public void mainActivityConnectsListsAndDeletesWatchappsRunsEachDebugOptionAndRestarts() throws Exception {
        // Another bonded watch, so connecting asks which one.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice other = adapter.getRemoteDevice("00:18:33:AB:CD:EF");
        shadowOf(other).setName("Pebble CDEF");
        shadowOf(other).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(other));
        final StandInWatch watch = WatchTestSupport.attachWatch();
        StandInWatch.App face = new StandInWatch.App();
        face.installId = 1;
        face.bank = 0;
        face.uuid = FACE;
        face.name = "Old Face";
        face.company = "Maker";
        watch.apps.add(face);

        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();

        // My Watch: connect, choosing the watch in the picker.
        main.findViewById(R.id.buttonConnect).performClick();
        idle();
        AlertDialog picker = (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("devicePicker")).getDialog();
        ListView devices = (ListView) picker.findViewById(R.id.bondedDeviceList);
        int position = 0;
        while (!"Pebble 3456".equals(devices.getAdapter().getItem(position))) {
            position++;
        }
        devices.performItemClick(null, position, position);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        WatchTestSupport.deliverStartedServices();
        assertTrue(WatchTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return PebbleConnection.isConnected() && PebbleConnection.getLastConnectedDeviceVersion() != null
                        && "Pebble 3456".contentEquals(((TextView) main.findViewById(R.id.connectedPebbleName)).getText());
            }
        }));
        assertEquals(watch.getDevice(), PebbleConnection.getConnectedDevice());

        // Its versions, as the device info dialog shows them.
        DeviceInfoFragment.newInstance(PebbleConnection.getLastConnectedDeviceVersion()).show(main.getSupportFragmentManager(), "deviceInfo");
        idle();
        DeviceInfoFragment info = (DeviceInfoFragment) main.getSupportFragmentManager().findFragmentByTag("deviceInfo");
        ListView versions = (ListView) info.getView().findViewById(R.id.listView);
        View serialRow = versions.getAdapter().getView(4, null, versions);
        assertEquals("Q000000STAND", ((TextView) serialRow.findViewById(android.R.id.text2)).getText().toString());
        info.dismiss();

        // Watch Apps: the watch's app is listed; its delete button removes it from the watch.
        main.getActionBar().setSelectedNavigationItem(MainActivity.NAV_WATCH_APPS);
        idle();
        final ListView apps = (ListView) main.findViewById(R.id.lvWatchApps);
        assertTrue(WatchTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return apps.getChildCount() == 1;
            }
        }));
        assertEquals("Old Face", ((TextView) apps.getChildAt(0).findViewById(R.id.text_name)).getText().toString());
        apps.getChildAt(0).findViewById(R.id.button_delete).performClick();
        WatchTestSupport.deliverStartedServices();
        assertTrue(WatchTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return watch.findApp(FACE) == null;
            }
        }));

        // Debug Options: logs and stats come from the watch into the viewer; QC mode is switched off on it.
        main.getActionBar().setSelectedNavigationItem(MainActivity.NAV_DEBUG_OPTIONS);
        idle();
        main.findViewById(R.id.buttonDumpLogs).performClick();
        assertTrue(awaitViewer(main, "logViewer").contains("=== Generation: 0 ==="));
        main.findViewById(R.id.buttonDumpStats).performClick();
        assertTrue(awaitViewer(main, "statsViewer").contains("version_string,v2.2.0"));
        main.findViewById(R.id.buttonDisableQc).performClick();
        assertTrue(WatchTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (watch) {
                    return watch.factoryRegistry.containsKey("mfg_facmode");
                }
            }
        }));
        assertTrue(Arrays.equals(ByteUtils.int2bytes(0), watch.factoryRegistry.get("mfg_facmode")));

        // Restart App: goes through AppRestartIdiomActivity, which starts the launcher in a new process.
        main.getActionBar().setSelectedNavigationItem(MainActivity.NAV_FORCE_RESTARTAPP);
        idle();
        Intent restart = nextStarted(main, AppRestartIdiomActivity.class);
        AppRestartIdiomActivity restarter = Robolectric.buildActivity(AppRestartIdiomActivity.class, restart).create().get();
        assertEquals(LaunchActivity.class.getName(), shadowOf(restarter).getNextStartedActivity().getComponent().getClassName());
        assertTrue(restarter.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    /** The device info dialog that the system recreates, as on a rotation, has no versions and closes. */
    @Test
    public void recreatedDeviceInfoDialogCloses() throws Exception {
        WatchTestSupport.connectWatch();
        assertTrue(WatchTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return PebbleConnection.getLastConnectedDeviceVersion() != null;
            }
        }));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        DeviceInfoFragment.newInstance(PebbleConnection.getLastConnectedDeviceVersion()).show(main.get().getSupportFragmentManager(), "deviceInfo");
        idle();
        assertTrue(((DeviceInfoFragment) main.get().getSupportFragmentManager().findFragmentByTag("deviceInfo")).getDialog().isShowing());
        main.recreate();
        idle();
        assertNull(main.get().getSupportFragmentManager().findFragmentByTag("deviceInfo"));
    }

    @Test
    public void firmwareUpdateErrorDialogShowsItsMessageUntilOkay() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        FirmwareUpdateErrorDialog dialog = new FirmwareUpdateErrorDialog();
        dialog.setMessage("The watch refused the firmware");
        dialog.show(main.getSupportFragmentManager(), "fwError");
        idle();
        AlertDialog shown = (AlertDialog) dialog.getDialog();
        assertEquals("The watch refused the firmware", shadowOf(shown).getMessage().toString());
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(shown.isShowing());
    }

    @Test
    public void settingsActivityChangesThePreferencesTheAppReads() {
        assertTrue(PebblePreferences.pebblePreferences().shouldSendCalendarAlerts());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        CheckBoxPreference reminders = (CheckBoxPreference) settings.findPreference("pref_key_calendar_reminders");
        reminders.performClick(settings.getPreferenceScreen());
        assertFalse(PebblePreferences.pebblePreferences().shouldSendCalendarAlerts());
    }

    @Test
    public void installWatchappsHandsABundleFromTheStoreToUpdateActivity() {
        InstallWatchappsActivity install = Robolectric.buildActivity(InstallWatchappsActivity.class).setup().get();
        WebView page = (WebView) install.findViewById(R.id.webview);
        String bundle = "https://appstore-cdn.example/bundles/face.pbw";
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, bundle);
        Intent view = nextStarted(install, UpdateActivity.class);
        assertEquals(bundle, view.getDataString());

        UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class, view).create().get();
        Intent home = shadowOf(update).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(bundle, home.getParcelableExtra("com.elmetor.action.LOAD_URI").toString());
    }

    @Test
    public void openSourceLicensesShowsItsAssetPage() throws Exception {
        OpenSourceLicensesActivity licenses = Robolectric.buildActivity(OpenSourceLicensesActivity.class).setup().get();
        WebView page = (WebView) licenses.findViewById(R.id.openSourceWebView);
        String url = shadowOf(page).getLastLoadedUrl();
        assertEquals("file:///android_asset/opensource.html", url);
        assertNotNull(licenses.getAssets().open(url.substring("file:///android_asset/".length())));
    }

    private static String awaitViewer(final MainActivity main, final String tag) throws Exception {
        assertTrue(WatchTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.getSupportFragmentManager().findFragmentByTag(tag) != null;
            }
        }));
        idle();
        DialogFragment viewer = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
        String text = ((TextView) viewer.getDialog().findViewById(R.id.text_logBody)).getText().toString();
        viewer.dismiss();
        idle();
        return text;
    }

    /** The next activity the given one started of the given class, skipping others. */
    private static Intent nextStarted(Activity activity, Class<?> type) {
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " was started");
    }

    private static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}

