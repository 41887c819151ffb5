package com.elmetor.android;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.PowerManager;

import com.elmetor.android.analytics.PebbleAnalytics;
import com.elmetor.android.analytics.PebbleAnalyticsLoggers;
import com.elmetor.android.core.PebbleService;
import com.elmetor.android.ui.webapps.WebappRunHost;
import com.elmetor.android.util.DebugUtils;
import com.elmetor.android.util.remotecmdr.HttpServerInstance;
import com.elmetor.android.util.remotecmdr.HttpServerTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The application: holds the app context, the shared executors, the screen and foreground state,
 * the list of running no-UI webapps and the debug HTTP server ("commander").
 */
public class PebbleApplication extends Application {

    /**
     * Works on the no-UI webapp list while the application holds its lock.
     */
    public interface IWebappRunHostListOperator {
        Object operatingUnderLock(final List<WebappRunHost> criticalWebappRunHostList,
                                  final Object... optContextDataVararg);
    }

    // Cached pools: tasks on these may block waiting for other tasks on the same pool.
    private static final ExecutorService sMainWorkerThreadsExecutorService = Executors.newCachedThreadPool();
    private static final ExecutorService sAuxWorkerThreadsExecutorService = Executors.newCachedThreadPool();
    private static final ExecutorService sHttpRequestsExecutorService = Executors.newCachedThreadPool();
    // The commander's accept loop runs for the life of the process on its own thread.
    private static final ExecutorService sPebbleCmdrExecutorService = Executors.newSingleThreadExecutor();

    private static PebbleApplication sSelfReference = null;
    private static HttpServerInstance sPebbleCmdrInstance = null;
    private static int sStartedActivitiesCount = 0;

    private final List<WebappRunHost> mNoUiWebappRunHostList = new ArrayList<WebappRunHost>();

    private volatile boolean mScreenOn = true;

    private final BroadcastReceiver mScreenStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                mScreenOn = true;
            } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                mScreenOn = false;
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        sSelfReference = this;

        // Screen on/off can only be received by a receiver registered at run time.
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            mScreenOn = powerManager.isScreenOn();
        }
        IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(mScreenStateReceiver, screenFilter);

        // The service is sticky; started with no action it reconnects to the last known watch.
        startService(new Intent(this, PebbleService.class));
    }

    public static Context getAppContext() {
        return sSelfReference;
    }

    public static PebbleApplication currentSelfReference() {
        return sSelfReference;
    }

    /**
     * @return the version name from the package, or null if it cannot be read
     */
    public String getFriendlyVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            DebugUtils.logException(e);
            return null;
        }
    }

    public boolean isScreenOn() {
        return mScreenOn;
    }

    /**
     * Called from each activity's onStart; the first started activity brings the app to the
     * foreground.
     */
    public static synchronized void onActivityOnStart() {
        sStartedActivitiesCount++;
        if (sStartedActivitiesCount == 1) {
            PebbleAnalyticsLoggers.logMobileAppForegroundedEvent();
        }
    }

    /**
     * Called from each activity's onStop; when the last one stops the app goes to the background
     * and the buffered analytics are uploaded.
     */
    public static synchronized void onActivityOnStop() {
        if (sStartedActivitiesCount > 0) {
            sStartedActivitiesCount--;
            if (sStartedActivitiesCount == 0) {
                PebbleAnalyticsLoggers.logMobileAppBackgroundedEvent();
                PebbleAnalytics.uploadAnalytics();
            }
        }
    }

    public static ExecutorService MainWorkerThreadsExecutorService() {
        return sMainWorkerThreadsExecutorService;
    }

    public static ExecutorService AuxWorkerThreadsExecutorService() {
        return sAuxWorkerThreadsExecutorService;
    }

    public static ExecutorService HttpRequestsExecutorService() {
        return sHttpRequestsExecutorService;
    }

    /**
     * Crash reporting is not wired in; the exception is logged.
     */
    public static void sendExceptionToHockeyApp(Throwable t) {
        DebugUtils.elog("PblAndroid", "Reported exception", t);
    }

    /**
     * Starts the debug HTTP server (port 8129) on the first call; later calls return the same
     * instance.
     */
    public static synchronized HttpServerInstance getPebbleCmdrInstanceCreate() {
        if (sPebbleCmdrInstance == null) {
            HttpServerInstance instance = new HttpServerInstance();
            sPebbleCmdrExecutorService.execute(new HttpServerTask(instance));
            instance.startExecuting();
            sPebbleCmdrInstance = instance;
            DebugUtils.ilog("PblAndroid", "Commander started: " + instance.key());
        }
        return sPebbleCmdrInstance;
    }

    public void noUiAppsListLockedAccess(IWebappRunHostListOperator operator,
                                         Object... optContextDataVararg) {
        noUiAppsListLockedAccessWithResult(operator, optContextDataVararg);
    }

    public Object noUiAppsListLockedAccessWithResult(IWebappRunHostListOperator operator,
                                                     Object... optContextDataVararg) {
        synchronized (mNoUiWebappRunHostList) {
            return operator.operatingUnderLock(mNoUiWebappRunHostList, optContextDataVararg);
        }
    }
}
