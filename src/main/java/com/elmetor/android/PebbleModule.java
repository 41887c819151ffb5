/*
 * Lazily creates and caches one static instance each of an event bus, a pretty-printing Gson, an
 * in-memory system log and a Bluetooth connection manager. The connection manager receives the
 * shared system log.
 */
package com.elmetor.android;

import android.content.Context;

import com.elmetor.android.comm.BluetoothConnectionManager;
import com.elmetor.android.comm.ConnectionManager;
import com.elmetor.android.core.PebbleInMemorySysLog;
import com.elmetor.android.core.PebbleSysLog;
import com.elmetor.android.util.PebblePreferences;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.otto.Bus;

public class PebbleModule {

    private static Bus mBus = null;
    private static Gson mGson = null;
    private static PebbleSysLog mPebbleSysLog = null;
    private static ConnectionManager mConnectionManager = null;

    /**
     * The private constructor leaves only the static providers.
     */
    private PebbleModule() {
    }

    public static Bus provideBus() {
        if (mBus == null) {
            mBus = new Bus();
        }
        return mBus;
    }

    public static Gson provideGson() {
        if (mGson == null) {
            mGson = new GsonBuilder().setPrettyPrinting().create();
        }
        return mGson;
    }

    public static PebbleSysLog providePebbleSysLog() {
        if (mPebbleSysLog == null) {
            mPebbleSysLog = new PebbleInMemorySysLog(100);
        }
        return mPebbleSysLog;
    }

    public static ConnectionManager provideBtConnectionManager(final Context ctxIn,
                                                               final PebblePreferences prefsIn) {
        // This check runs before the cache check, so a null context throws even when a manager is
        // already cached.
        if (ctxIn == null) {
            throw new NullPointerException("Cannot instantiate ConnectionManager with null context");
        }

        // Only the first successful call's context and preferences are used; later arguments are
        // ignored once the manager is cached.
        if (mConnectionManager == null) {
            mConnectionManager = new BluetoothConnectionManager(ctxIn, prefsIn, providePebbleSysLog());
        }

        return mConnectionManager;
    }
}
