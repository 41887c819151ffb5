package com.elmetor.android.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;

import com.elmetor.android.stubs.ImplicitServiceIntents;
import com.elmetor.android.stubs.StandInWatch;
import com.elmetor.android.testsupport.WatchTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ImplicitServiceIntents.class)
public class CalendarAlarmReceiverTest {

    /** The phone's calendar: its alerts and events tables, queried as the app asks. */
    public static class Calendar extends ContentProvider {
        private SQLiteDatabase mDb;

        @Override
        public boolean onCreate() {
            mDb = SQLiteDatabase.create(null);
            mDb.execSQL("CREATE TABLE calendar_alerts (event_id INTEGER, alarmTime INTEGER, end INTEGER, state INTEGER)");
            mDb.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, title TEXT, description TEXT, eventLocation TEXT,"
                    + " dtstart INTEGER, dtend INTEGER, allDay INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            List<String> path = uri.getPathSegments();
            if (path.size() > 1) {
                return mDb.query(path.get(0), projection, "_id = ?", new String[] { path.get(1) }, null, null, sortOrder);
            }
            return mDb.query(path.get(0), projection, selection, selectionArgs, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, mDb.insert(uri.getLastPathSegment(), null, values));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @After
    public void tearDown() {
        WatchTestSupport.tearDown();
    }

    @Test
    public void aDueReminderReachesTheWatch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(Calendar.class, "com.android.calendar");
        long now = System.currentTimeMillis();
        ContentValues event = new ContentValues();
        event.put("_id", 501);
        event.put("title", "Dentist");
        event.put("description", "Bring the form");
        event.put("eventLocation", "High Street");
        event.put("dtstart", now + 600000);
        event.put("dtend", now + 3600000);
        event.put("allDay", 0);
        app.getContentResolver().insert(Uri.parse("content://com.android.calendar/events"), event);
        ContentValues alert = new ContentValues();
        alert.put("event_id", 501);
        alert.put("alarmTime", now - 1000);
        alert.put("end", now + 3600000);
        alert.put("state", 1);
        app.getContentResolver().insert(Uri.parse("content://com.android.calendar/calendar_alerts"), alert);

        // Named explicitly: Robolectric registers manifest receivers by their actions only, so the
        // calendar's content: data would not match.
        Intent reminder = new Intent("android.intent.action.EVENT_REMINDER", Uri.parse("content://com.android.calendar/" + (now - 1000)))
                .setClass(app, CalendarAlarmReceiver.class);
        // Without a watch the reminder waits; the next broadcast, with the watch there, sends it.
        app.sendBroadcast(reminder);
        shadowOf(Looper.getMainLooper()).idle();
        final StandInWatch watch = WatchTestSupport.connectWatch();
        app.sendBroadcast(reminder);
        assertTrue(WatchTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (watch) {
                    return !watch.notifications.isEmpty();
                }
            }
        }));

        synchronized (watch) {
            assertEquals(1, watch.notifications.size());
            List<String> shown = watch.notifications.get(0);
            assertEquals("sms", shown.get(0));
            assertEquals("Dentist", shown.get(1));
            assertTrue(shown.get(2).contains("Location: High Street\nDetails: Bring the form"));
        }
    }
}
