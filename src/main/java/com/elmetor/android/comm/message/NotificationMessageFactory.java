/*
 * Builds notification and phone-call messages for the watch. The notification builders target
 * Endpoint.NOTIFICATION and open with a byte that differs per kind (0x00, 0x01, 0x02). They append
 * strings through ByteUtils.writePascalString, including a timestamp formatted at call time, then
 * log Unicode statistics of their text to analytics. The phone-control builders target the
 * PHONE_CONTROL endpoint code and open with a PhoneControlCommand byte followed by the caller's
 * cookie, plus the number and caller id for an incoming call. No state is kept between calls.
 */
package com.elmetor.android.comm.message;

import com.elmetor.android.analytics.PebbleAnalyticsLoggers;
import com.elmetor.android.comm.Endpoint;
import com.elmetor.android.comm.PebbleProtocol.PhoneControlCommand;
import com.elmetor.android.util.ByteUtils;
import com.elmetor.android.util.UnicodeStats;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class NotificationMessageFactory {

    private NotificationMessageFactory() {}

    public static PebbleMessage getEmailNotificationMessage(String sender, String subject, String message) {
        // Format the current time as a string
        Calendar cal = Calendar.getInstance();
        // The default SimpleDateFormat uses the default locale's short date and time pattern, so
        // the text varies by device. It reflects when the message is built, not when the email
        // arrived.
        SimpleDateFormat sdf = new SimpleDateFormat();
        String timestamp = sdf.format(cal.getTime());

        PebbleMessage emailMessage = new PebbleMessage(Endpoint.NOTIFICATION);
        emailMessage.addBytes(Byte.valueOf((byte) 0x00));
        // Strings go out as sender, message, timestamp, subject, and this order sets the field
        // order on the wire.
        ByteUtils.writePascalString(emailMessage, sender);
        ByteUtils.writePascalString(emailMessage, message);
        ByteUtils.writePascalString(emailMessage, timestamp);
        ByteUtils.writePascalString(emailMessage, subject);

        // Analytics run after the message is built and cover sender, message and subject but not
        // the timestamp.
        PebbleAnalyticsLoggers.logUnicodeStatsForNotification(new UnicodeStats(sender, message, subject));
        return emailMessage;
    }

    public static PebbleMessage getSmsNotificationMessage(String sender, String body, String tstamp) {
        Calendar cal = Calendar.getInstance();
        // As in the email builder, the timestamp is the current time in the default pattern.
        SimpleDateFormat sdf = new SimpleDateFormat();
        String timestamp = sdf.format(cal.getTime());

        PebbleMessage smsMessage = new PebbleMessage(Endpoint.NOTIFICATION);
        smsMessage.addBytes(Byte.valueOf((byte) 0x01));
        ByteUtils.writePascalString(smsMessage, sender);
        ByteUtils.writePascalString(smsMessage, body);
        ByteUtils.writePascalString(smsMessage, timestamp);

        PebbleAnalyticsLoggers.logUnicodeStatsForNotification(new UnicodeStats(sender, body));
        return smsMessage;
    }

    public static PebbleMessage getFacebookNotificationMessage(String sender, String body) {
        // Format the current time as a string
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat();
        String timestamp = sdf.format(cal.getTime());

        PebbleMessage fbMessage = new PebbleMessage(Endpoint.NOTIFICATION);
        // The leading 0x02 is the only byte that sets this layout apart from the SMS one.
        fbMessage.addBytes(Byte.valueOf((byte) 0x02));
        ByteUtils.writePascalString(fbMessage, sender);
        ByteUtils.writePascalString(fbMessage, body);
        ByteUtils.writePascalString(fbMessage, timestamp);

        PebbleAnalyticsLoggers.logUnicodeStatsForNotification(new UnicodeStats(sender, body));

        return fbMessage;
    }

    public static PebbleMessage getIncomingCallNotificationMessage(String phoneNumber, String callerId, byte[] cookie) {
        // This builder passes the endpoint's numeric code from getCode rather than the Endpoint
        // itself.
        PebbleMessage incomingCallMessage = new PebbleMessage(Endpoint.PHONE_CONTROL.getCode());
        incomingCallMessage.addBytes(Byte.valueOf(PhoneControlCommand.INCOMING_CALL.getCommand()));
        // The cookie is written as given, with no length check, before the number and caller id.
        incomingCallMessage.addBytes(cookie);
        ByteUtils.writePascalString(incomingCallMessage, phoneNumber);
        ByteUtils.writePascalString(incomingCallMessage, callerId);
        return incomingCallMessage;
    }

    public static PebbleMessage getRingNotificationMessage(byte[] cookie) {
        PebbleMessage ringMessage = new PebbleMessage(Endpoint.PHONE_CONTROL.getCode());
        ringMessage.addBytes(Byte.valueOf(PhoneControlCommand.RING.getCommand()));
        ringMessage.addBytes(cookie);
        return ringMessage;
    }

    public static PebbleMessage getCallStartNotificationMessage(byte[] cookie) {
        PebbleMessage startMsg = new PebbleMessage(Endpoint.PHONE_CONTROL.getCode());
        startMsg.addBytes(Byte.valueOf(PhoneControlCommand.START.getCommand()));
        startMsg.addBytes(cookie);
        return startMsg;
    }

    /**
     * Unlike the other call messages, this one accepts a null cookie.
     */
    public static PebbleMessage getCallEndNotificationMessage(byte[] cookie) {
        PebbleMessage endMsg = new PebbleMessage(Endpoint.PHONE_CONTROL.getCode());
        endMsg.addBytes(Byte.valueOf(PhoneControlCommand.END.getCommand()));
        // Without a cookie, send four zero bytes in its place
        if (cookie != null) {
            endMsg.addBytes(cookie);
        } else {
            endMsg.addBytes((new byte[] {
                    0x00, 0x00, 0x00, 0x00
            }));
        }
        return endMsg;
    }
}
