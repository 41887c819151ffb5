package com.elmetor.android.core;

/**
 * One line of the in-app log: the formatted message and the SystemClock.elapsedRealtime() at
 * which it was put.
 */
public class PebbleLogRecord {

    public final String message;
    public final long elapsedRealtime;

    public PebbleLogRecord(String message, long elapsedRealtime) {
        this.message = message;
        this.elapsedRealtime = elapsedRealtime;
    }
}
