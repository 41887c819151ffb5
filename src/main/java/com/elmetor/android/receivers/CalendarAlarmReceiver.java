/*
 * Forwards due calendar reminders to the watch. On each broadcast, when the calendar-alert
 * preference is on, handleReceive queries the calendar provider for pending alerts and looks up
 * each alert's event. It builds a title and a multi-line body from the event and hands them to
 * sendNotificationToWatch. A static LRU cache of event ids, shared by every instance in the
 * process, keeps an event from being sent twice across broadcasts.
 */
package com.elmetor.android.receivers;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.support.v4.util.LruCache;

import com.elmetor.android.Constants;
import com.elmetor.android.comm.message.NotificationMessageFactory;
import com.elmetor.android.core.PebbleService;
import com.elmetor.android.util.DebugUtils;

import java.util.Date;

public class CalendarAlarmReceiver extends AbstractPebbleReceiver
{
    /**
     * Event ids already sent; only the presence of a key matters, and the Boolean value is never
     * read. The cache holds at most 512 entries and evicts the oldest ids first. It starts empty
     * again after the process restarts, so an event still inside its alert window can then be sent
     * again.
     */
    private static final LruCache<Long, Boolean> processed = new LruCache<>(512);

    @Override
    public void handleReceive(final Context context, final Intent intent)
    {
        // A null context is only logged; nothing else happens.
        if (null == context) {
            DebugUtils.wlog(CalendarAlarmReceiver.class.getSimpleName(), "Context is null!");
        } else {
            // mPreferences comes from the base receiver; when alerts are turned off the broadcast
            // is ignored.
            if (mPreferences.shouldSendCalendarAlerts()) {
                // One timestamp serves as both bounds of the query, so the two comparisons agree.
                // Rows are ordered by alarmTime, so older reminders are handled first.
                long currentTime = System.currentTimeMillis();
                Cursor alarmCursor;
                try {
                    // Calendar alerts that are due now and whose event has not ended yet
                    alarmCursor = context.getContentResolver().query(
                            Uri.parse("content://com.android.calendar/calendar_alerts"),
                            new String[]{"event_id", "alarmTime"},
                            "(state = 0 OR state = 1) AND alarmTime <= ? AND end > ?",
                            new String[]{Long.toString(currentTime), Long.toString(currentTime)},
                            "alarmTime");
                } catch (RuntimeException e) {
                    // Any runtime exception from the provider query, for example a
                    // SecurityException when calendar access is missing, ends the broadcast with
                    // nothing sent.
                    DebugUtils.elog("PblAndroid", "Failed to create calendar alarm cursor", e);
                    return;
                }
                if (null != alarmCursor) {
                    while (alarmCursor.moveToNext()) {
                        // Column 0 is event_id, so the cache key and the event URI below use the
                        // same id; several alerts for one event collapse into one notification.
                        long eventKey = alarmCursor.getLong(0);
                        DebugUtils.dlog("PblAndroid", String.valueOf(eventKey));

                        // Be sure to deliver this event only once. The id is marked when the
                        // event is sent, so an event that is not sent is tried again later.
                        if (processed.get(eventKey) != null) continue;

                        Uri eventUri = ContentUris.withAppendedId(
                                Uri.parse("content://com.android.calendar/events"),
                                alarmCursor.getLong(0));

                        Cursor eventCursor = context.getContentResolver().query(eventUri,
                                new String[] {
                                        CalendarContract.Events.TITLE,
                                        CalendarContract.Events.DESCRIPTION,
                                        CalendarContract.Events.EVENT_LOCATION,
                                        CalendarContract.Events.DTSTART,
                                        CalendarContract.Events.DTEND,
                                        CalendarContract.Events.ALL_DAY,
                                        CalendarContract.Events._ID
                                }, null, null, null);


                        // A null event cursor is only logged, and the loop moves on to the next
                        // alert.
                        if (null != eventCursor) {
                            String title = null;
                            String body = null;
                            // With no row, title and body stay null, which makes the check below
                            // fail and ends the broadcast.
                            if (eventCursor.moveToNext()) {
                                title = eventCursor.getString(0);
                                String description = eventCursor.getString(1);
                                String location = eventCursor.getString(2);
                                Date fromDate = new Date(eventCursor.getLong(3));
                                Date toDate = new Date(eventCursor.getLong(4));
                                boolean allDay = eventCursor.getInt(5) > 0;
                                long myEventID = eventCursor.getLong(6);

                                // Date and time formats follow the device's locale and 12/24-hour
                                // settings, giving strings shaped like "<date> @ <time>".
                                java.text.DateFormat dateFrmt = android.text.format.DateFormat.
                                        getDateFormat(context);
                                java.text.DateFormat timeFrmt = android.text.format.DateFormat.
                                        getTimeFormat(context);
                                String fromDateTime = dateFrmt.format(fromDate) + " @ " +
                                        timeFrmt.format(fromDate);
                                String toDateTime = dateFrmt.format(toDate) + " @ " +
                                        timeFrmt.format(toDate);

                                // Check if fields are empty and substitute as needed
                                boolean nullTitle = eventCursor.isNull(0);
                                boolean nullDescr = eventCursor.isNull(1);
                                boolean nullLoc = eventCursor.isNull(2);
                                boolean nullStart = eventCursor.isNull(3);
                                boolean nullEnd = eventCursor.isNull(4);

                                if (nullTitle) {
                                    title = "Reminder";
                                }
                                if (nullDescr) {
                                    description = " ";
                                }
                                if (nullLoc) {
                                    location = " ";
                                }
                                if (nullStart) {
                                    fromDateTime = " ";
                                }
                                if (nullEnd) {
                                    toDateTime = " ";
                                }
                                // Example with location "Room 4" and no description: "From:
                                // <start>\nTo: <end>\nLocation: Room 4\nDetails:  ", one field per
                                // line.
                                body = "From: " + fromDateTime + "\n" + "To: " + toDateTime + "\n"
                                        + "Location: " + location + "\n" + "Details: " + description;
                            }
                            // If this check fails, both cursors are closed and any remaining
                            // alerts in this broadcast are not processed. The current event stays
                            // unmarked, so a later broadcast sends it.
                            if (checkPebbleServiceAlive(context) && title != null &&
                                    body != null) {
                                // The event cursor is closed before the watch call so it is not
                                // held open during sending. The id is cached first, so a repeat
                                // alert for the same event later in this loop is skipped.
                                eventCursor.close();
                                processed.put(eventKey, true);
                                sendNotificationToWatch(context, title, body);
                            } else {
                                // Both cursors are closed here because the method returns without
                                // reaching the close after the loop.
                                eventCursor.close();
                                alarmCursor.close();
                                return;
                            }
                        } else {
                            DebugUtils.wlog("PblAndroid", "Failed to look-up calendar event");
                        }
                    }
                    // Reached only once every alert row has been read.
                    alarmCursor.close();
                } else {
                    DebugUtils.wlog(CalendarAlarmReceiver.class.getSimpleName(), "Alarm cursor is null!");
                }
            }
        }
    }

    /**
     * Sends the reminder as an SMS-type notification; the third argument is the literal
     * "Timestamp", not a time value. The base-class service check runs again here, and when it
     * fails nothing is sent.
     */
    private void sendNotificationToWatch(final Context context, String title,
                                         final String body)
    {
        if (checkPebbleServiceAlive(context)) {
            PebbleService.getInstance().sendNotification(Constants.NotificationType.SMS,
                    NotificationMessageFactory.getSmsNotificationMessage(title, body, "Timestamp"));
        }
    }


}
