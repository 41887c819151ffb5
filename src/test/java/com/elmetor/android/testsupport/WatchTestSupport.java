package com.elmetor.android.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;

import com.elmetor.android.PebbleModule;
import com.elmetor.android.comm.ConnectionManager;
import com.elmetor.android.comm.Endpoint;
import com.elmetor.android.core.PebbleConnection;
import com.elmetor.android.core.PebbleService;
import com.elmetor.android.stubs.StandInWatch;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

/**
 * Shared setup for tests that run the app's PebbleService against the stand-in watch.
 * Call {@link #tearDown()} from @After: the app keeps its connection manager, data-log manager and
 * service in static fields, which outlive a Robolectric test.
 */
public final class WatchTestSupport {

    public static final String WATCH_ADDRESS = "00:18:33:12:34:56";
    public static final long TIMEOUT_MS = 15000;

    private static ServiceController<PebbleService> sService;
    private static StandInWatch sWatch;

    private WatchTestSupport() {
    }

    /** Attaches a stand-in watch as a bonded device of the adapter. */
    public static StandInWatch attachWatch() throws Exception {
        if (sService == null) {
            // Left over from a test that did not tear down.
            resetStatics();
        }
        sWatch = new StandInWatch(WATCH_ADDRESS, "Pebble 3456");
        sWatch.attach();
        return sWatch;
    }

    /** Delivers an intent to PebbleService as Android does: created on the first start, then onStartCommand. */
    public static PebbleService startService(Intent intent) {
        if (sService == null) {
            sService = Robolectric.buildService(PebbleService.class, intent).create();
        }
        sService.withIntent(intent).startCommand(0, 1);
        return sService.get();
    }

    /**
     * Attaches a stand-in watch, sends the service its CONNECT intent naming it, and waits until
     * the handshake has run (connected, time set, data-log report received).
     */
    public static StandInWatch connectWatch() throws Exception {
        final StandInWatch watch = attachWatch();
        deliverStartedServices();
        startService(new Intent("com.elmetor.action.CONNECT").putExtra("TARGET", watch.getDevice()));
        boolean connected = waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return PebbleConnection.isConnected() && watch.timeSetSeconds >= 0
                        && !watch.received(Endpoint.DATA_LOG).isEmpty();
            }
        });
        if (!connected) {
            synchronized (watch) {
                throw new AssertionError("the app did not connect to the stand-in watch: " + watch.log);
            }
        }
        return watch;
    }

    /**
     * Delivers to PebbleService the intents the app started services with since the last call
     * (Robolectric only records them), resolving implicit ones through the manifest.
     */
    public static void deliverStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
            if (info != null && PebbleService.class.getName().equals(info.serviceInfo.name)) {
                startService(intent);
            }
        }
    }

    /** Runs the main looper until the condition holds or TIMEOUT_MS passes; returns whether it holds. */
    public static boolean waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    /** Stops the service, the connection manager and the data-log worker, and detaches the watch. */
    public static void tearDown() {
        if (sService != null) {
            sService.destroy();
            sService = null;
        }
        resetStatics();
        if (sWatch != null) {
            sWatch.detach();
            sWatch = null;
        }
    }

    private static void resetStatics() {
        ConnectionManager manager = ReflectionHelpers.getStaticField(PebbleModule.class, "mConnectionManager");
        if (manager != null) {
            manager.stopConnectionManager();
            ReflectionHelpers.setStaticField(PebbleModule.class, "mConnectionManager", null);
        }
        try {
            Class<?> dataLog = Class.forName("com.elmetor.android.datalog.DataLogSessionManagerImpl");
            Object impl = ReflectionHelpers.getStaticField(dataLog, "sInstance");
            if (impl != null) {
                ((Handler) ReflectionHelpers.callInstanceMethod(impl, "getHandler")).getLooper().quit();
                ReflectionHelpers.setStaticField(dataLog, "sInstance", null);
            }
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
