package com.elmetor.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;

import com.elmetor.android.testsupport.WatchTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PebbleProviderTest {

    private static final Uri STATE = Uri.parse("content://com.elmetor.android.provider/state");

    @After
    public void tearDown() {
        WatchTestSupport.tearDown();
    }

    @Test
    public void theStateQueryReportsTheConnectedWatch() throws Exception {
        WatchTestSupport.connectWatch();

        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(STATE, null, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getInt(c.getColumnIndex("isConnected")));
        assertEquals(1, c.getInt(c.getColumnIndex("supportsAppMessages")));
        assertEquals(1, c.getInt(c.getColumnIndex("supportsDataLogging")));
        assertEquals(2, c.getInt(c.getColumnIndex("versionMajor")));
        assertEquals(2, c.getInt(c.getColumnIndex("versionMinor")));
        assertEquals("v2.2.0", c.getString(c.getColumnIndex("versionTag")));
        c.close();
    }

    @Test
    public void withoutAWatchTheStateIsDisconnectedAndOtherPathsAreUnknown() {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(STATE, null, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(0, c.getInt(c.getColumnIndex("isConnected")));
        assertEquals(0, c.getInt(c.getColumnIndex("supportsDataLogging")));
        assertEquals("", c.getString(c.getColumnIndex("versionTag")));
        c.close();

        assertNull(RuntimeEnvironment.getApplication().getContentResolver()
                .query(Uri.parse("content://com.elmetor.android.provider/other"), null, null, null, null));
    }
}
