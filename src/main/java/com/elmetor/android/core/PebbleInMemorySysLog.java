/*
 * Keeps the most recent log lines in memory, newest first, capped at a fixed count.
 */
package com.elmetor.android.core;

import android.os.SystemClock;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;

public class PebbleInMemorySysLog implements PebbleSysLog {

    private final int mMaxSize;
    public final ArrayDeque<PebbleLogRecord> mMessages =
            new ArrayDeque<PebbleLogRecord>();

    public PebbleInMemorySysLog(int maxSize) {
        mMaxSize = maxSize;
    }

    @Override
    public synchronized void putMessage(String formatString, Object... args) {
        // Formatting happens before insertion, so a bad format string throws and adds nothing;
        // timestamps are milliseconds since boot.
        mMessages.addFirst(new PebbleLogRecord(String.format(formatString,
                args), SystemClock.elapsedRealtime()));

        // Trims the oldest record from the tail; e.g. with maxSize 3, the fourth put drops the
        // first. With maxSize 0, each new record is removed right after it is added.
        if (mMessages.size() > mMaxSize) {
            mMessages.removeLast();
        }
    }

    @Override
    public synchronized Collection<PebbleLogRecord> getMessages() {
        // A read-only copy of the deque, taken under the lock. Later puts and clears do not show
        // through it.
        return Collections.unmodifiableCollection(new ArrayDeque<PebbleLogRecord>(mMessages));
    }

    @Override
    public synchronized void clear() {
        mMessages.clear();
    }

}
