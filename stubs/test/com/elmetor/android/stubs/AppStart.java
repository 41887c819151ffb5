/*
 * Starts the app under Robolectric the way Android does (run support, not a test):
 * the stand-in watch and the stand-in web server start, the app is pointed at the server through
 * pref_key_boot_url and the firmware, stats and what's-up URL settings, the service the application starts is created, and the activity the
 * manifest's MAIN/LAUNCHER intent names is launched. Activities the app starts are created in
 * turn, finished ones hand their result back to their caller, until nothing moves any more.
 * Then it prints the foreground activity and the texts on screen and writes target/app-start.png.
 *
 * Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.elmetor.android.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.elmetor.android.redesign.ui.slidingmenu.SlidingMenu;
import com.elmetor.android.util.WebservicesConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ImplicitServiceIntents.class)
public class AppStart {

    /** How long the flow may stand still before the screen is taken (the splash waits 2 s). */
    private static final long QUIET_MILLIS = 6000;
    /** The main looper's clock moves on with the real one, so delayed work and layout passes run. */
    private static final long TICK_MILLIS = 50;

    private final List<ActivityController<? extends Activity>> mStack = new ArrayList<ActivityController<? extends Activity>>();
    private final Map<Class<?>, Service> mServices = new HashMap<Class<?>, Service>();

    @Test
    public void start() throws Exception {
        // Android calls a spinner's selection listener after layout, with the selected view;
        // Robolectric's spinner shadow otherwise calls it at once with none.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        Application app = RuntimeEnvironment.getApplication();
        StandInWebServer server = new StandInWebServer().start();
        StandInWatch watch = new StandInWatch("00:17:E9:12:34:56", "Watch 3456");
        watch.attach();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_key_boot_url", server.bootConfigUrl())
                .putString(WebservicesConstants.PREF_KEY_FIRMWARE_URL, server.baseUrl())
                .putString(WebservicesConstants.PREF_KEY_DEBUG_STATS_URL, server.baseUrl() + "/stats.json")
                .putString(WebservicesConstants.PREF_KEY_WHATS_UP_URL, server.baseUrl() + "/whats_up.json").commit();
        System.out.println("stand-in web server: " + server.baseUrl() + ", stand-in watch: " + watch.getDevice().getAddress());

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("launcher: " + launch.getComponent().getClassName());
        launch(launch);
        runUntilQuiet();

        Activity top = foreground();
        System.out.println("foreground activity: " + top.getClass().getName());
        // The foreground activity's window and the windows over it (dialogs, overlays).
        List<View> windows = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        View decor = top.getWindow().getDecorView();
        windows = windows.subList(windows.indexOf(decor), windows.size());
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        for (View root : windows) {
            if (root.isShown()) {
                printTexts(root);
                // Windows smaller than the screen (dialogs) are drawn centred, as they are shown.
                canvas.save();
                canvas.translate((decor.getWidth() - root.getWidth()) / 2f, (decor.getHeight() - root.getHeight()) / 2f);
                root.draw(canvas);
                canvas.restore();
            }
        }
        File png = new File("target/app-start.png");
        png.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screen: " + png.getAbsolutePath());
        watch.detach();
        server.stop();
    }

    /** The activity on top of the stack; null when none is left. */
    public Activity foreground() {
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).get();
    }

    /** Runs the main looper and the activity stack until nothing has happened for QUIET_MILLIS. */
    public void runUntilQuiet() throws Exception {
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < QUIET_MILLIS) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TICK_MILLIS));
            if (step()) {
                quietSince = System.currentTimeMillis();
            } else {
                Thread.sleep(TICK_MILLIS);
            }
        }
    }

    /** Runs the main looper and the activity stack until the condition holds; false after timeoutMillis. */
    public boolean runUntil(Callable<Boolean> condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TICK_MILLIS));
            if (!step()) {
                Thread.sleep(TICK_MILLIS);
            }
        }
        return true;
    }

    /** One change of the activity stack or the services, as Android would make it; false if none. */
    private boolean step() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent service = shadowOf(app).getNextStartedService();
        if (service != null) {
            startService(service);
            return true;
        }
        if (mStack.isEmpty()) {
            return false;
        }
        ActivityController<? extends Activity> top = mStack.get(mStack.size() - 1);
        ShadowActivity.IntentForResult started = shadowOf(top.get()).getNextStartedActivityForResult();
        if (started != null) {
            launch(started.intent);
            return true;
        }
        for (int i = 0; i < mStack.size() - 1; i++) {
            if (mStack.get(i).get().isFinishing()) {
                mStack.remove(i).destroy();
                return true;
            }
        }
        if (top.get().isFinishing()) {
            mStack.remove(top);
            top.pause();
            if (!mStack.isEmpty()) {
                ActivityController<? extends Activity> caller = mStack.get(mStack.size() - 1);
                caller.restart();
                ShadowActivity shadowTop = shadowOf(top.get());
                shadowOf(caller.get()).receiveResult(top.getIntent(), shadowTop.getResultCode(), shadowTop.getResultIntent());
                caller.resume();
            }
            top.stop().destroy();
            return true;
        }
        return false;
    }

    private void startService(Intent intent) {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
        if (info == null) {
            System.out.println("no service for " + intent);
            return;
        }
        try {
            Class<? extends Service> type = Class.forName(info.serviceInfo.name).asSubclass(Service.class);
            Service service = mServices.get(type);
            if (service == null) {
                service = Robolectric.buildService(type, intent).create().get();
                mServices.put(type, service);
            }
            service.onStartCommand(intent, 0, mServices.size());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Starts an activity as Android does: the one below pauses, and stops unless the new one finished
     * in its onCreate. A singleTask one already running is brought to the front and gets the intent:
     * paused if it was resumed, or restarted and started if it was stopped, then onNewIntent, and resumed after.
     */
    public void launch(Intent intent) throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = pm.resolveActivity(intent, 0);
            if (info == null) {
                System.out.println("no activity for " + intent);
                return;
            }
            component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        ActivityInfo activityInfo = pm.getActivityInfo(component, 0);
        Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
        if (activityInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
            for (int i = 0; i < mStack.size(); i++) {
                ActivityController<? extends Activity> running = mStack.get(i);
                if (running.get().getClass() == type) {
                    if (running.get().isResumed()) {
                        running.pause();
                    }
                    while (mStack.size() > i + 1) {
                        ActivityController<? extends Activity> above = mStack.remove(mStack.size() - 1);
                        if (above.get().isResumed()) {
                            above.pause();
                        }
                        above.stop().destroy();
                    }
                    // A stopped one is restarted before it gets the intent; restart() does nothing to a paused one.
                    running.restart().newIntent(intent).resume();
                    return;
                }
            }
        }
        ActivityController<? extends Activity> below = mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
        if (below != null && below.get().isResumed()) {
            below.pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        mStack.add(controller);
        controller.setup();
        if (below != null && !below.get().isFinishing() && !controller.get().isFinishing()) {
            below.stop();
        }
    }

    /**
     * Ends the activities still running, top first, as when the task is closed: their onPause and
     * onDestroy reset what they hold in static fields, which outlive a Robolectric test.
     */
    public void close() {
        while (!mStack.isEmpty()) {
            ActivityController<? extends Activity> top = mStack.remove(mStack.size() - 1);
            if (top.get().isResumed()) {
                top.pause();
            }
            top.stop().destroy();
        }
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        // Views scrolled off the screen (other pages of a pager) are not on it.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0 && view.getGlobalVisibleRect(new Rect())) {
            System.out.println("  text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // A closed sliding menu lies under the content: only the content (its last child) shows.
            boolean menuClosed = view instanceof SlidingMenu && !((SlidingMenu) view).isMenuShowing();
            for (int i = menuClosed ? group.getChildCount() - 1 : 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
