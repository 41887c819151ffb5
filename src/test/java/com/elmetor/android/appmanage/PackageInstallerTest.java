package com.elmetor.android.appmanage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import com.elmetor.android.model.PebbleBundleFile;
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

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/** A sideloaded bundle given to PackageInstaller as MyPebbleFragment does ends up running on the watch. */
@RunWith(RobolectricTestRunner.class)
public class PackageInstallerTest {

    private final List<PackageInstaller.InstallStatusMilestoneE> mMilestones = new CopyOnWriteArrayList<PackageInstaller.InstallStatusMilestoneE>();
    private final List<PebbleBundleFile> mParsed = new CopyOnWriteArrayList<PebbleBundleFile>();

    private final PackageInstaller.InstallStatusSinkI mSink = new PackageInstaller.InstallStatusSinkI() {
        public void installQueued(Uri bundleUri, long serial) {}
        public void installStarted(Uri bundleUri, long serial) {}
        public void bundleFileParsed(PebbleBundleFile bundleFile) { mParsed.add(bundleFile); }
        public void installProgress(Uri bundleUri, long serial, int progressV, int progressMax,
                PackageInstaller.InstallStatusMilestoneE milestone, int errorCode) { mMilestones.add(milestone); }
    };

    @Before
    public void setUp() {
        AppStorage.fresh();
    }

    @After
    public void tearDown() {
        WatchTestSupport.tearDown();
    }

    @Test
    public void aSideloadedContentUriIsInstalledAndStarted() throws Exception {
        final StandInWatch watch = WatchTestSupport.connectWatch();
        final UUID uuid = UUID.randomUUID();
        // What a file manager hands over: a content URI the app reads through its resolver.
        Uri uri = Uri.parse("content://downloads.provider/sideload/1");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri,
                new ByteArrayInputStream(new Bundles.App(uuid, "Sideload").withJs().build()));

        PackageInstaller installer = PackageInstaller.instance();
        installer.registerForInstallStatus(mSink);
        assertTrue(installer.install(uri, PackageInstaller.InstallOriginatedE.LaunchLink).qSuccess());

        assertTrue(WatchTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mMilestones.contains(PackageInstaller.InstallStatusMilestoneE.Normal) && uuid.equals(watch.runningApp);
            }
        }));
        assertEquals(1, mParsed.size());
        assertNotNull(watch.findApp(uuid));
    }

    /** Install and uninstall tell a missing item apart from a busy installer. */
    @Test
    public void aCallWithoutItsItemOrDuringAnotherOperationSaysWhichFailed() throws Exception {
        WatchTestSupport.connectWatch();
        PackageInstaller installer = PackageInstaller.instance();
        assertEquals(PackageInstaller.InstallInitResult.InstallInitResultE.BadParameters, installer.install(null).installOperationResult);
        assertEquals(PackageInstaller.UninstallInitResult.UninstallInitResultE.BadParameters,
                installer.uninstall(null, false).uninstallOperationResult);

        Uri uri = Uri.parse("content://downloads.provider/sideload/2");
        installer.currentOpExclusiveSet(PackageInstaller.CurrentInstallOperation.operatingOn(uri), false);
        try {
            assertEquals(PackageInstaller.InstallInitResult.InstallInitResultE.Conflicting, installer.install(uri).installOperationResult);
            assertEquals(PackageInstaller.UninstallInitResult.UninstallInitResultE.Conflicting,
                    installer.uninstall(UUID.randomUUID(), false).uninstallOperationResult);
        } finally {
            installer.currentOpExclusiveClear();
        }
    }
}
