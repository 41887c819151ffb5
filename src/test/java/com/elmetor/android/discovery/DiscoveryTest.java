package com.elmetor.android.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.elmetor.android.core.PebbleConnection;
import com.elmetor.android.discovery.bluetooth.BTDiscoveryControl;
import com.elmetor.android.stubs.StandInWatch;
import com.elmetor.android.testsupport.WatchTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        WatchTestSupport.tearDown();
    }

    @Test
    public void aWatchFoundByTheScanIsListed() throws Exception {
        StandInWatch watch = WatchTestSupport.attachWatch().unpair();

        BTDiscoveryControl.systemInstance().findPebbles();
        assertTrue(watch.announce(app));
        shadowOf(Looper.getMainLooper()).idle();

        PebbleDeviceSearchResults results = PebbleDeviceSearchResults.systemInstance();
        assertTrue(results.isPebbleByBtAddress(WatchTestSupport.WATCH_ADDRESS));
        assertEquals("Pebble 3456", results.pebbleDetailsByAddress(WatchTestSupport.WATCH_ADDRESS).displayNameInList());
    }

    @Test
    public void connectingToAnUnpairedWatchPairsItFirst() throws Exception {
        final StandInWatch watch = WatchTestSupport.attachWatch().unpair();

        WatchTestSupport.startService(new Intent("com.elmetor.action.CONNECT").putExtra("TARGET", watch.getDevice()));

        assertTrue(WatchTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return PebbleConnection.isConnected() && watch.timeSetSeconds >= 0;
            }
        }));
        assertEquals(BluetoothDevice.BOND_BONDED, watch.getDevice().getBondState());
    }

    @Test
    public void aFoundDeviceOfAnotherClassIsNotListed() {
        BluetoothDevice phone = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
        found.putExtra(BluetoothDevice.EXTRA_DEVICE, phone);
        // 0x020C: phone, smartphone
        found.putExtra(BluetoothDevice.EXTRA_CLASS, ReflectionHelpers.callConstructor(BluetoothClass.class,
                ReflectionHelpers.ClassParameter.from(int.class, 0x020C)));
        app.sendBroadcast(found);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(PebbleDeviceSearchResults.systemInstance().isPebbleByBtAddress("00:11:22:33:44:55"));
    }

    @Test
    public void thePhoneConfirmsAWatchsPairingRequest() throws Exception {
        StandInWatch watch = WatchTestSupport.attachWatch().unpair();

        watch.requestPairingConfirmation(app);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Boolean.TRUE, shadowOf(watch.getDevice()).getPairingConfirmation());
    }
}
