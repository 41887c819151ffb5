/*
 * Shows a full-screen splash layout at startup and closes it once two conditions both hold: a 2 s
 * minimum display has passed and the boot configuration callback has run. If that does not happen
 * first, it closes unconditionally after 5 s. Two java.util.Timer threads and the config callback
 * coordinate through the flags below, and every finish() is posted through mHandler to the main
 * thread. init() applies default preferences and optionally starts a debug helper. When the watch
 * service has an active connection, it also forwards any message reported by WhatsUpMessageHelper
 * as an SMS-style notification.
 */
package com.elmetor.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Window;
import android.view.WindowManager;

import com.elmetor.android.PebbleApplication;
import com.elmetor.android.R;
import com.elmetor.android.analytics.PebbleAnalytics;
import com.elmetor.android.comm.message.NotificationMessageFactory;
import com.elmetor.android.comm.message.PebbleMessage;
import com.elmetor.android.core.PebbleService;
import com.elmetor.android.util.AccessibilityUtils;
import com.elmetor.android.util.DebugUtils;
import com.elmetor.android.util.DeepLinkUtils;
import com.elmetor.android.util.PebblePreferences;
import com.elmetor.android.util.WhatsUpMessageHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This Activity is used for splash screen launched at app startup.
 */
public class SplashActivity extends Activity {
    static final long MIN_SPLASH_TIMEOUT_MS = 1000 * 2;
    // Max wait time for the splash screen.
    static final long MAX_SPLASH_TIMEOUT_MS = 1000 * 5;
    private Timer mMinTimer;
    private Timer mMaxTimer;
    /**
     * Set on the minimum timer thread; the config callback's posted runnable reads it to decide
     * whether to finish immediately.
     */
    private boolean mIsMinTimerComplete = false;
    /**
     * Set on the main thread when the config runnable runs; the minimum timer posts finish only if
     * this is already true.
     */
    private boolean mIsBootConfigFetched = false;
    /**
     * Cleared in onDestroy so a late config callback does not post work for a destroyed activity.
     */
    private boolean mIsActivityCreated = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the main thread.
     */
    private Handler mHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.splash_screen);
        mIsActivityCreated = true;
        mMinTimer = new Timer();
        mMinTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                // Uses the same monitor as the config callback in init().
                synchronized (SplashActivity.this) {
                    if (mIsBootConfigFetched) {
                        // This method has to be executed on the UI thread.
                        mHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                finish();
                            }

                        });
                    }
                    mIsMinTimerComplete = true;
                }
            }

        }, MIN_SPLASH_TIMEOUT_MS);

        mMaxTimer = new Timer();
        // Posts finish after 5 s regardless of the flags, so the splash still closes if the config
        // callback never runs.
        mMaxTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                // This method has to be executed on the UI thread.
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        finish();
                    }

                });
            }
        }, MAX_SPLASH_TIMEOUT_MS);
        init();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mIsActivityCreated = false;
        // Cancelling both timers stops pending tasks from posting finish after destruction; the
        // null checks cover a second call.
        if (mMinTimer != null) {
            mMinTimer.cancel();
            mMinTimer = null;
        }
        if (mMaxTimer != null) {
            mMaxTimer.cancel();
            mMaxTimer = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Disallow back button. User has to wait till activity automatically closes.
    }

    private void init() {
        // With readAgain set to true, defaults from the preferences XML are applied on every
        // start, but only for keys that have no stored value.
        PreferenceManager.setDefaultValues(getApplicationContext(), R.xml.preferences, true);
        AccessibilityUtils.isPebbleAccessibilityEnabled(SplashActivity.this);
        // try checking for our debugging prefs to see if our pref value
        // has changed and start debugging if the pref has indicated
        PebblePreferences pbPrefs = PebblePreferences.pebblePreferences();
        boolean dbgPbl = pbPrefs.getBooleanData(
                "android.debugging.pebblecmdr", false);

        if (dbgPbl) {
            // start the PebbleCmdr instance creation
            PebbleApplication.getPebbleCmdrInstanceCreate();
        }
        // The listener fetches the service again and null-checks it because it may run later,
        // after the connection state has changed.
        if (PebbleService.getInstance() != null && PebbleService.getInstance().hasActiveConnection()) {
            WhatsUpMessageHelper.checkForWhatsUpMessage(new WhatsUpMessageHelper.WhatsUpMessageListener() {
                @Override
                public void onWhatsUpMessageAvailable(String message) {
                    DebugUtils.dlog("PblAndroid", "onWhatsUpUpdateAvailable::message::"+message);
                    String receivedAt = SimpleDateFormat.getDateTimeInstance().format(new Date());
                    PebbleMessage itemMessage = NotificationMessageFactory.getSmsNotificationMessage("Pebble App", message, receivedAt);
                    PebbleService service = PebbleService.getInstance();
                    if (service != null) {
                        service.sendMessage(itemMessage);
                    }
                }
            });
        }
        DeepLinkUtils.loadBootConfigurationFromServer(getApplicationContext(), new Runnable() {

            @Override
            public void run() {
                // This runs on the callback's thread before the activity-state check, so analytics
                // is initialized even if the splash is already gone.
                PebbleAnalytics.initialize(getApplicationContext(), true);
                synchronized (SplashActivity.this) {
                    if (mIsActivityCreated) {
                        // This method has to be executed on the UI thread.
                        mHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                // Example: if the config arrives at 800 ms, this skips finish and
                                // sets the flag, and the timer then finishes at 2000 ms. If the
                                // config arrives at 3000 ms, the timer has already marked itself
                                // complete, so finish happens here.
                                if (mIsMinTimerComplete) {
                                    finish();
                                }
                                mIsBootConfigFetched = true;
                            }
                        });
                    }
                }
            }
        });
        DebugUtils.cleanupFileUsage();
    }

}
