package com.elmetor.android.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;

/**
 * Restarts the app: clears the task, starts the launcher activity again and ends this process, so
 * the new start runs in a fresh process from the splash screen on.
 */
public class AppRestartIdiomActivity extends Activity {

    public static void restart(Activity activity) {
        Intent intent = new Intent(activity, AppRestartIdiomActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The system starts a new process for this once the current one is gone.
        startActivity(launchIntent);
        finish();
        Process.killProcess(Process.myPid());
    }
}
