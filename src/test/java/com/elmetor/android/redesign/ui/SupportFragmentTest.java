package com.elmetor.android.redesign.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetor.android.R;
import com.elmetor.android.stubs.StandInWebServer;
import com.elmetor.android.testsupport.AppStorage;
import com.elmetor.android.testsupport.Screens;
import com.elmetor.android.testsupport.WatchTestSupport;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.zip.GZIPInputStream;

/** The support page's links come from the boot config, contact support builds the mail with logs, the version shows. */
@RunWith(RobolectricTestRunner.class)
public class SupportFragmentTest {

    private StandInWebServer mServer;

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
    public void linksMailAndVersion() throws Exception {
        WatchTestSupport.connectWatch();
        // The phone's storage is mounted, so the logs can be written for the mail.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final HomeActivity home = Screens.home();
        Screens.tapMenu(home, R.id.menu_support);
        SupportFragment support = Screens.shown(home, SupportFragment.class);

        assertEquals("Version 1.0",
                ((TextView) support.getView().findViewById(R.id.version_text)).getText().toString());

        ListView rows = (ListView) support.getView().findViewById(android.R.id.list);
        String[] pages = { "getting_started", "faq", "community", null, "suggest_something" };
        for (int i = 0; i < pages.length; i++) {
            if (pages[i] != null) {
                rows.performItemClick(null, i, i);
                Intent view = shadowOf(home).getNextStartedActivity();
                assertEquals(Intent.ACTION_VIEW, view.getAction());
                assertEquals(Uri.parse(mServer.baseUrl() + "/pages/support/" + pages[i]), view.getData());
            }
        }

        // Contact support, with the watch connected: a mail with the logs attached.
        rows.performItemClick(null, 3, 3);
        final Intent[] chooser = new Intent[1];
        assertTrue(WatchTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent started;
                while ((started = shadowOf(home).getNextStartedActivity()) != null) {
                    if (Intent.ACTION_CHOOSER.equals(started.getAction())) {
                        chooser[0] = started;
                    }
                }
                return chooser[0] != null;
            }
        }));
        Intent mail = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Support request - Pebble "));
        ArrayList<Uri> attached = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        String log = IOUtils.toString(new GZIPInputStream(new FileInputStream(new File(attached.get(0).getPath()))), "UTF-8");
        assertTrue(log.contains("# Device info:"));
        assertTrue(log.contains("# Device logs:"));
    }
}
