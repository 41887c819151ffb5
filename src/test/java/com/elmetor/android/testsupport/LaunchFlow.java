package com.elmetor.android.testsupport;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.elmetor.android.stubs.AppStart;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * AppStart's flow, with a running singleTask activity given a new intent as Android gives it:
 * paused before onNewIntent and resumed after (restarted first if it was below others). AppStart
 * only calls onNewIntent, so LaunchActivity restarting itself after a deep link, or HomeActivity
 * brought back with a store or support request, would not run their onResume.
 */
public class LaunchFlow extends AppStart {

    @Override
    public void launch(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<ActivityController<? extends Activity>> stack = ReflectionHelpers.getField(this, "mStack");
        ComponentName target = intent.getComponent() != null ? intent.getComponent() : intent.resolveActivity(app.getPackageManager());
        ActivityController<? extends Activity> running = null;
        if (target != null && app.getPackageManager().getActivityInfo(target, 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
            for (ActivityController<? extends Activity> controller : stack) {
                if (controller.get().getComponentName().equals(target)) {
                    running = controller;
                }
            }
        }
        boolean onTop = running != null && running == stack.get(stack.size() - 1);
        if (onTop) {
            running.pause();
        }
        super.launch(intent);
        if (running != null) {
            if (!onTop) {
                running.restart();
            }
            running.resume();
        }
    }

    /**
     * Ends the activities still running, top first, as when the task is closed: their onPause and
     * onDestroy reset what they hold in static fields, which outlive a Robolectric test.
     */
    public void close() {
        List<ActivityController<? extends Activity>> stack = ReflectionHelpers.getField(this, "mStack");
        while (!stack.isEmpty()) {
            ActivityController<? extends Activity> top = stack.remove(stack.size() - 1);
            top.pause().stop().destroy();
        }
    }
}
