package com.elmetor.android.redesign.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetor.android.R;
import com.elmetor.android.core.PebbleConnection;
import com.elmetor.android.stubs.ImplicitServiceIntents;
import com.elmetor.android.stubs.StandInWatch;
import com.elmetor.android.testsupport.AppStorage;
import com.elmetor.android.testsupport.Screens;
import com.elmetor.android.testsupport.WatchTestSupport;
import com.elmetor.android.util.PebblePreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

/** The connection manager lists the bonded and the found watches and connects and disconnects one. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ImplicitServiceIntents.class)
public class ConnectionManagerFragmentTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private StandInWatch mFound;
    private ListView mList;

    @Before
    public void setUp() {
        AppStorage.fresh();
    }

    @After
    public void tearDown() {
        Screens.tearDown();
        WatchTestSupport.tearDown();
        if (mFound != null) {
            mFound.detach();
        }
    }

    @Test
    public void listsBondedAndFoundWatchesAndConnectsAndDisconnects() throws Exception {
        // A watch in range but not paired; Robolectric keeps one socket, the last attached watch's.
        mFound = new StandInWatch("00:18:33:65:43:21", "Pebble 4321");
        mFound.attach();
        mFound.unpair();
        final StandInWatch bonded = WatchTestSupport.attachWatch();
        // The user disconnected last time, so the app does not connect by itself.
        PebblePreferences.pebblePreferences().setDontAutoConnect(true);

        HomeActivity home = Screens.home();
        Screens.tapMenu(home, R.id.connected_status_container);
        ConnectionManagerFragment manager = Screens.shown(home, ConnectionManagerFragment.class);
        mList = (ListView) manager.getView().findViewById(R.id.list);
        View search = manager.getView().findViewById(R.id.btn_discover);
        search.performClick();
        assertTrue(mFound.announce(mApp));
        Screens.idle();
        // The scan ends.
        mApp.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        Screens.idle();
        assertTrue(search.isEnabled());

        assertEquals(2, mList.getAdapter().getCount());
        assertEquals(home.getString(R.string.text_disconnected), status(row("PEBBLE 3456")));
        assertEquals(home.getString(R.string.text_new_pebble), status(row("PEBBLE 4321")));

        tap(row("PEBBLE 3456"));
        WatchTestSupport.deliverStartedServices();
        assertTrue(WatchTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return PebbleConnection.isConnected() && bonded.isConnected();
            }
        }));
        Screens.idle();
        assertEquals(home.getString(R.string.text_connected), status(row("PEBBLE 3456")));

        tap(row("PEBBLE 3456"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        WatchTestSupport.deliverStartedServices();
        assertTrue(WatchTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return PebbleConnection.isDisconnected();
            }
        }));
        Screens.idle();
        assertEquals(home.getString(R.string.text_disconnected), status(row("PEBBLE 3456")));
        assertTrue(PebblePreferences.pebblePreferences().getDontAutoConnect());
    }

    /** The position of the watch's row. */
    private int row(String name) {
        for (int i = 0; i < mList.getAdapter().getCount(); i++) {
            if (name.equals(text(i, R.id.pebble_name))) {
                return i;
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    private String status(int position) {
        return text(position, R.id.pebble_connection_status);
    }

    private String text(int position, int id) {
        View item = mList.getAdapter().getView(position, null, mList);
        return ((TextView) item.findViewById(id)).getText().toString();
    }

    private void tap(int position) {
        mList.performItemClick(mList.getAdapter().getView(position, null, mList), position, position);
        Screens.idle();
    }
}
