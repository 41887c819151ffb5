/*
 * Decodes one log entry from a buffer and renders it as a single text line. getLogMessage reads
 * the fixed fields and two strings, and the constructor stores them. getFormattedMessage, which
 * toString also uses, turns the level into a one-letter code and the timestamp into a UTC
 * date-time. The date formatter is static and shared by all instances.
 */
package com.elmetor.android.comm.message;

import com.elmetor.android.util.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class LogMessageResponse {
    /**
     * Only these six level values get a letter; any other level, e.g. 150, prints as "?".
     */
    private static final int LOG_LEVEL_ALWAYS = 0;
    private static final int LOG_LEVEL_ERROR = 1;
    private static final int LOG_LEVEL_WARNING = 50;
    private static final int LOG_LEVEL_INFO = 100;
    private static final int LOG_LEVEL_DEBUG = 200;
    private static final int LOG_LEVEL_DEBUG_VERBOSE = 255;

    public final long timestamp_seconds;
    public final int level;
    public final String filename;
    public final int lineNumber;
    public final String message;

    public LogMessageResponse(long t_s, int level, String filename, int linenum, String message) {
        timestamp_seconds = t_s;
        this.level = level;
        this.filename = filename;
        lineNumber = linenum;
        this.message = message;
    }

    /**
     * Shared static formatter; formatTimestamp sets its time zone to UTC on every call before
     * formatting.
     */
    private final static SimpleDateFormat dateTimeFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private static String formatTimestamp(long t_seconds) {
        // Seconds are scaled to milliseconds for Date, so 86400 formats as 1970-01-02 00:00:00.
        Date timeStampDate = new Date(t_seconds * 1000);
        dateTimeFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateTimeFormatter.format(timeStampDate);
    }

    public String toString() {
        return getFormattedMessage();
    }

    private String logLevelToString(int logLevel) {
        String s;
        switch (logLevel) {
            case LOG_LEVEL_ALWAYS:
                s = "*";
                break;
            case LOG_LEVEL_ERROR:
                s = "E";
                break;
            case LOG_LEVEL_WARNING:
                s = "W";
                break;
            case LOG_LEVEL_INFO:
                s = "I";
                break;
            case LOG_LEVEL_DEBUG:
                s = "D";
                break;
            case LOG_LEVEL_DEBUG_VERBOSE:
                s = "V";
                break;
            default:
                s = "?";
                break;
        }
        return s;
    }

    public String getFormattedMessage() {
        // For level 50 this yields, e.g., "W 1970-01-02 00:00:00 main.c:42> low battery".
        return String.format("%s %s %s:%s> %s", logLevelToString(level), formatTimestamp(timestamp_seconds), filename,
                lineNumber, message);
    }

    /**
     * Reads 8 bytes of fixed fields, a 16-byte file name and then msgLength message bytes,
     * advancing the buffer past all of them.
     */
    public static LogMessageResponse getLogMessage(ByteBuffer buf, int responseLength) {
        final CharsetDecoder asciiDecoder = Charset.forName("US-ASCII").newDecoder();

        // The buffer is encoded as follows:
        // [uint32_t timestamp (in seconds)][uint8_t level][uint8_t message length][uint16_t line number]
        // [zero padded filename]['\0' terminated string message]

        long timestamp_s = buf.getInt();
        // Masking reads these fields as unsigned, so a level byte of 0xC8 gives 200 ("D") rather
        // than -56, and a line number of 0xFFFF gives 65535.
        int logLevel = buf.get() & 0xFF;
        int msgLength = buf.get() & 0xFF;
        int lineNumber = buf.getShort() & 0xFFFF;

        String filename = ByteUtils.getStringFromBuffer(buf, 16);

        String message = ByteUtils.getStringFromBuffer(buf, msgLength);

        return new LogMessageResponse(timestamp_s, logLevel, filename, lineNumber, message);
    }
}
