package com.elmetor.android.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.elmetor.android.appmanage.PackageInstaller;
import com.elmetor.android.core.PebbleConnection;
import com.elmetor.android.redesign.ui.HomeActivity;
import com.elmetor.android.stubs.AppStart;
import com.elmetor.android.stubs.ImplicitServiceIntents;
import com.elmetor.android.stubs.StandInWatch;
import com.elmetor.android.testsupport.AppStorage;
import com.elmetor.android.testsupport.Bundles;
import com.elmetor.android.testsupport.WatchTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * A VIEW intent with a .pbw or .pbz, resolved through the manifest as Android does, reaches
 * PackageInstaller through UpdateActivity and My Pebble.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ImplicitServiceIntents.class)
public class UpdateActivityTest {

    private final AppStart mFlow = new AppStart();

    @Before
    public void setUp() {
        AppStorage.fresh();
    }

    @After
    public void tearDown() {
        mFlow.close();
        WatchTestSupport.tearDown();
    }

    @Test
    public void viewIntentOfABundleIsOfferedAndInstalledOnceTheWatchConnects() throws Exception {
        // Paired but not connected: HomeActivity has the service connect it.
        final StandInWatch watch = WatchTestSupport.attachWatch();
        // As in a downloads folder: the manifest's path patterns don't match a path with a dot before the extension.
        File downloads = Files.createTempDirectory("downloads").toFile();
        final UUID uuid = UUID.randomUUID();
        Uri pbw = download(downloads, "sideload.pbw", new Bundles.App(uuid, "Sideload").build());
        Uri pbz = download(downloads, "sideload.pbz", Bundles.pbz("v1_5", false));

        // The .pbw starts HomeActivity with My Pebble; the .pbz reaches the running, stopped one through onNewIntent.
        mFlow.launch(new Intent(Intent.ACTION_VIEW, pbw));
        confirmOffer();
        assertTrue(mFlow.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return watch.findApp(uuid) != null && !PackageInstaller.instance().qCurrentlyOperating();
            }
        }, WatchTestSupport.TIMEOUT_MS));
        // The user switches to a file manager, so HomeActivity is stopped when the .pbz is opened there.
        ComponentName files = new ComponentName("org.example.files", Activity.class.getName());
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(files);
        mFlow.launch(new Intent().setComponent(files));
        mFlow.launch(new Intent(Intent.ACTION_VIEW, pbz));
        confirmOffer();
        assertTrue(mFlow.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (watch) {
                    return watch.systemObjects.containsKey(1); // the firmware
                }
            }
        }, WatchTestSupport.TIMEOUT_MS));
    }

    private static Uri download(File folder, String name, byte[] bundle) throws Exception {
        File file = new File(folder, name);
        Files.write(file.toPath(), bundle);
        return Uri.fromFile(file);
    }

    /** Runs the flow until My Pebble, in front, offers the install and the watch is connected, and accepts it. */
    private void confirmOffer() throws Exception {
        final AlertDialog[] offer = new AlertDialog[1];
        assertTrue(mFlow.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                offer[0] = ShadowAlertDialog.getLatestAlertDialog();
                return mFlow.foreground() instanceof HomeActivity && offer[0] != null && offer[0].isShowing()
                        && PebbleConnection.isConnected();
            }
        }, WatchTestSupport.TIMEOUT_MS));
        assertFalse(mFlow.foreground().isFinishing());
        offer[0].getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowAlertDialog.reset();
    }
}
