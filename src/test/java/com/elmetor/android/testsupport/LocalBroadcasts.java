package com.elmetor.android.testsupport;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/** Records the app's local broadcasts of the given actions, as a screen that listens would get them. */
public final class LocalBroadcasts extends BroadcastReceiver {

    public final List<Intent> received = new CopyOnWriteArrayList<Intent>();

    public static LocalBroadcasts listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcasts receiver = new LocalBroadcasts();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
        return receiver;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /** Waits (running the main looper) for the first broadcast of the action and returns it. */
    public Intent await(final String action) throws Exception {
        WatchTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return first(action) != null;
            }
        });
        Intent intent = first(action);
        if (intent == null) {
            throw new AssertionError("no " + action + " broadcast; got " + received);
        }
        return intent;
    }

    public Intent first(String action) {
        for (Intent intent : received) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }
}
