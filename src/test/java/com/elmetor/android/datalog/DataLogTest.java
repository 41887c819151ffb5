package com.elmetor.android.datalog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.elmetor.android.datalog.model.DataLogSession;
import com.elmetor.android.stubs.StandInWatch;
import com.elmetor.android.testsupport.WatchTestSupport;
import com.google.common.primitives.UnsignedInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class DataLogTest {

    private static final UUID APP = UUID.fromString("0b0e1a2c-3d4e-5f60-7182-93a4b5c6d7e8");

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> mRecords = new CopyOnWriteArrayList<Intent>();
    private final List<Intent> mFinished = new CopyOnWriteArrayList<Intent>();

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ("com.elmetor.action.dl.RECEIVE_DATA".equals(intent.getAction()) ? mRecords : mFinished).add(intent);
        }
    };

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter("com.elmetor.action.dl.RECEIVE_DATA");
        filter.addAction("com.elmetor.action.dl.FINISH_SESSION");
        app.registerReceiver(mReceiver, filter);
    }

    @After
    public void tearDown() {
        WatchTestSupport.tearDown();
    }

    @Test
    public void recordsFromTheWatchAreBroadcastKeptAndDroppedWhenAcked() throws Exception {
        final StandInWatch watch = WatchTestSupport.connectWatch();

        watch.openDataLog(7, APP, 42, 0, 4);
        watch.sendDataLog(7, new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 });
        watch.closeDataLog(7);
        assertTrue(waitFor(2, mRecords));

        assertEquals(Boolean.TRUE, watch.dataLogReplies.get(7));
        assertEquals(APP, mRecords.get(0).getSerializableExtra("uuid"));
        assertArrayEquals(new byte[] { 1, 2, 3, 4 }, Base64.decode(mRecords.get(0).getStringExtra("pbl_data_object"), 0));
        assertArrayEquals(new byte[] { 5, 6, 7, 8 }, Base64.decode(mRecords.get(1).getStringExtra("pbl_data_object"), 0));
        assertEquals(2, storedRecords());
        assertEquals(0, mFinished.size());

        for (Intent record : mRecords) {
            ack(record);
        }
        assertTrue(waitFor(1, mFinished));
        assertEquals(APP, mFinished.get(0).getSerializableExtra("uuid"));
        assertEquals(0, storedRecords());
    }

    @Test
    public void unackedNumbersKeepTheirValueAndSessionOverARestart() throws Exception {
        StandInWatch watch = WatchTestSupport.connectWatch();
        watch.openDataLog(9, APP, 42, DataLogSession.DataType.UINT.ORDINAL, 4);
        watch.sendDataLog(9, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(1000).putInt(200).array());
        assertTrue(waitFor(2, mRecords));
        Object logUuid = mRecords.get(0).getSerializableExtra("data_log_uuid");

        // The app's process ends with both records unacked and starts again; the logging app asks for its data.
        WatchTestSupport.tearDown();
        mRecords.clear();
        WatchTestSupport.connectWatch();
        app.sendBroadcast(new Intent("com.elmetor.action.dl.REQUEST_DATA").putExtra("uuid", APP));
        shadowOf(Looper.getMainLooper()).idle();
        WatchTestSupport.deliverStartedServices();

        assertTrue(waitFor(2, mRecords));
        assertEquals(UnsignedInteger.valueOf(1000), mRecords.get(0).getSerializableExtra("pbl_data_object"));
        assertEquals(UnsignedInteger.valueOf(200), mRecords.get(1).getSerializableExtra("pbl_data_object"));
        assertEquals(logUuid, mRecords.get(1).getSerializableExtra("data_log_uuid"));
    }

    @Test
    public void theLegacyManagerHandsOutOneRecordPerAck() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_old_datalogging", true).commit();
        final StandInWatch watch = WatchTestSupport.connectWatch();

        watch.openDataLog(8, APP, 42, 0, 4);
        watch.sendDataLog(8, new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 });
        watch.closeDataLog(8);
        ack(waitForRecord(new byte[] { 1, 2, 3, 4 }));
        assertEquals(0, storedRecords());
        assertEquals(1, app.getFilesDir().list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith("-md");
            }
        }).length);

        ack(waitForRecord(new byte[] { 5, 6, 7, 8 }));
        assertTrue(waitFor(1, mFinished));
        assertEquals(Boolean.TRUE, watch.dataLogReplies.get(8));
    }

    private Intent waitForRecord(final byte[] data) throws Exception {
        final Intent[] found = new Intent[1];
        WatchTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Intent record : mRecords) {
                    if (Arrays.equals(data, Base64.decode(record.getStringExtra("pbl_data_object"), 0))) {
                        found[0] = record;
                    }
                }
                return found[0] != null;
            }
        });
        assertNotNull(found[0]);
        return found[0];
    }

    /** What an app does with a record it has taken: the ACK broadcast, which the app's receiver forwards to the service. */
    private void ack(Intent record) {
        Intent ack = new Intent("com.elmetor.action.dl.ACK_DATA");
        ack.putExtra("data_log_uuid", record.getSerializableExtra("data_log_uuid"));
        ack.putExtra("pbl_data_id", record.getIntExtra("pbl_data_id", -1));
        app.sendBroadcast(ack);
        shadowOf(Looper.getMainLooper()).idle();
        WatchTestSupport.deliverStartedServices();
    }

    private long storedRecords() {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("datalogging").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            return DatabaseUtils.queryNumEntries(db, "session_record");
        } finally {
            db.close();
        }
    }

    private static boolean waitFor(final int count, final List<Intent> list) throws Exception {
        return WatchTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.size() >= count;
            }
        });
    }
}
