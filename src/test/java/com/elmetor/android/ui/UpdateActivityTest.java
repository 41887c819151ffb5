package com.elmetor.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.elmetor.android.appmanage.PackageInstaller;
import com.elmetor.android.model.PebbleBundleFile;
import com.elmetor.android.redesign.ui.HomeActivity;
import com.elmetor.android.testsupport.AppStorage;
import com.elmetor.android.testsupport.Bundles;
import com.elmetor.android.testsupport.WatchTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/** J3: a VIEW intent with a .pbw or .pbz reaches PackageInstaller through UpdateActivity and My Pebble. */
@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {

    /** Bundle URIs whose install PackageInstaller started. */
    private final List<Uri> mStarted = new CopyOnWriteArrayList<Uri>();

    private final PackageInstaller.InstallStatusSinkI mSink = new PackageInstaller.InstallStatusSinkI() {
        public void installQueued(Uri bundleUri, long serial) {}
        public void installStarted(Uri bundleUri, long serial) { mStarted.add(bundleUri); }
        public void bundleFileParsed(PebbleBundleFile bundleFile) {}
        public void installProgress(Uri bundleUri, long serial, int progressV, int progressMax,
                PackageInstaller.InstallStatusMilestoneE milestone, int errorCode) {}
    };

    private ActivityController<HomeActivity> mHome;

    @Before
    public void setUp() {
        AppStorage.fresh();
    }

    @After
    public void tearDown() {
        if (mHome != null) {
            mHome.pause().stop().destroy();
        }
        WatchTestSupport.tearDown();
    }

    @Test
    public void viewIntentOfABundleIsOfferedAndInstalled() throws Exception {
        WatchTestSupport.connectWatch();
        final PackageInstaller installer = PackageInstaller.instance();
        installer.registerForInstallStatus(mSink);
        // As in a downloads folder: the manifest's path patterns don't match a path with a dot before the extension.
        File downloads = Files.createTempDirectory("downloads").toFile();
        Uri pbw = download(downloads, "sideload.pbw", new Bundles.App(UUID.randomUUID(), "Sideload").build());
        Uri pbz = download(downloads, "sideload.pbz", Bundles.pbz("v1_5", false));

        // The .pbw starts HomeActivity with My Pebble; the .pbz reaches the running one through onNewIntent.
        mHome = Robolectric.buildActivity(HomeActivity.class, viaUpdateActivity(pbw)).setup();
        confirmAndAwaitInstall(pbw);
        waitUntilIdle(installer);
        Intent again = viaUpdateActivity(pbz);
        mHome.pause().newIntent(again).resume();
        confirmAndAwaitInstall(pbz);
    }

    private static Uri download(File folder, String name, byte[] bundle) throws Exception {
        File file = new File(folder, name);
        Files.write(file.toPath(), bundle);
        return Uri.fromFile(file);
    }

    /** Android resolves the VIEW intent through the manifest and UpdateActivity passes it on. */
    private static Intent viaUpdateActivity(Uri bundle) {
        Intent view = new Intent(Intent.ACTION_VIEW, bundle);
        String target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.name;
        assertEquals(UpdateActivity.class.getName(), target);
        UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class, view).create().get();
        assertTrue(update.isFinishing());
        Intent next = shadowOf(update).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    private void confirmAndAwaitInstall(final Uri bundle) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(offer.isShowing());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(WatchTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mStarted.contains(bundle);
            }
        }));
    }

    private static void waitUntilIdle(final PackageInstaller installer) throws Exception {
        assertTrue(WatchTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !installer.qCurrentlyOperating();
            }
        }));
    }
}
