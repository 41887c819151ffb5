/*
 * Implementations keep formatted records that callers can read back and clear.
 */
package com.elmetor.android.core;

import java.util.Collection;

/// A simple in-app syslog.
public interface PebbleSysLog {

    public void putMessage(String format, Object... args);

    public Collection<PebbleLogRecord> getMessages();

    public void clear();
}
