/*
 * Turns system Bluetooth broadcasts into callbacks on three static registries of weakly held
 * listeners (adapter state, discovery and pairing), and starts or stops PebbleService when the
 * adapter turns on or off. onReceive dispatches on the intent action. Discovery results and
 * pairing requests are passed through PebbleDeviceSearchResults, so only recognised watches reach
 * discovery listeners or get their pairing confirmed. The registries are static, so every receiver
 * instance and every caller of the attach and remove methods shares them. Each registry is guarded
 * by synchronizing on its own set, and its attach method purges cleared references every tenth
 * call.
 */
package com.elmetor.android.receivers;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.ParcelUuid;
import android.os.Parcelable;

import com.elmetor.android.AppConfig;
import com.elmetor.android.analytics.PebbleAnalyticsLoggers;
import com.elmetor.android.core.PebbleService;
import com.elmetor.android.discovery.PebbleDeviceSearchResults;
import com.elmetor.android.discovery.bluetooth.BTDiscoveryControl;
import com.elmetor.android.discovery.bluetooth.BTEntity;
import com.elmetor.android.interfaces.IBluetoothDiscoveryListener;
import com.elmetor.android.interfaces.IBluetoothPairingStateListener;
import com.elmetor.android.interfaces.IBluetoothStateListener;
import com.elmetor.android.util.ClassTricks;
import com.elmetor.android.util.ClassTricks.WeakEqualReference;
import com.elmetor.android.util.DebugUtils;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Each notify method snapshots its registry under the set's lock and then invokes callbacks
 * without holding it. A listener can therefore attach or remove listeners from inside a callback
 * without deadlocking or breaking the iteration.
 */
public class BluetoothSystemReceiver extends BroadcastReceiver {

	/**
	 * The number of attach calls (not listeners) after which a registry is swept for cleared weak
	 * references.
	 */
	protected static final int CleanupDirectRefDiscoveryInterval = 10;
	protected static final int CleanupDirectRefPairingInterval = 10;
	protected static final int CleanupDirectRefStateInterval = 10;

	/**
	 * Listeners are held through WeakEqualReference wrappers, so registering does not keep a
	 * listener alive. Once a listener is collected, its entry stays in the set until the next
	 * sweep.
	 */
	protected static HashSet<WeakEqualReference<IBluetoothStateListener>> directRefStateListeners = new HashSet<>();
	protected static HashSet<WeakEqualReference<IBluetoothDiscoveryListener>> directRefDiscoveryListeners = new HashSet<>();
	protected static HashSet<WeakEqualReference<IBluetoothPairingStateListener>> directRefPairingListeners = new HashSet<>();

	/**
	 * Attach calls counted since the last sweep of each registry; each cleanup method resets its
	 * counter to zero.
	 */
	protected static int cleanupDirectRefPairingIntervalCounter = 0;
	protected static int cleanupDirectRefStateIntervalCounter = 0;
	protected static int cleanupDirectRefDiscoveryIntervalCounter = 0;

	/**
	 * Every instance hands itself to the BTDiscoveryControl system instance on construction,
	 * including instances the platform creates to deliver a broadcast.
	 */
	public BluetoothSystemReceiver() {
		BTDiscoveryControl.systemInstance().connectBluetoothSystemReceiver(this);
	}

	/**
	 * Removes entries whose referent has been collected, using the iterator's remove so the set is
	 * changed safely while it is walked. The three cleanup methods are identical apart from the
	 * set and counter they touch.
	 */
	protected static void cleanupDirectRefPairingListeners() {
		synchronized (directRefPairingListeners) {
			Iterator<WeakEqualReference<IBluetoothPairingStateListener>> ri = directRefPairingListeners.iterator();
			while(ri.hasNext()) {
				WeakEqualReference<IBluetoothPairingStateListener> s = ri.next();

				if(s.get() == null) ri.remove();
			}

			cleanupDirectRefPairingIntervalCounter = 0;
		}
	}

	protected static void cleanupDirectRefStateListeners() {
		synchronized (directRefStateListeners) {
			Iterator<WeakEqualReference<IBluetoothStateListener>> ri = directRefStateListeners.iterator();
			while(ri.hasNext()) {
				WeakEqualReference<IBluetoothStateListener> s = ri.next();

				if(s.get() == null) ri.remove();
			}

			cleanupDirectRefStateIntervalCounter = 0;
		}
	}

	protected static void cleanupDirectRefDiscoveryListeners() {
		synchronized (directRefDiscoveryListeners) {
			Iterator<WeakEqualReference<IBluetoothDiscoveryListener>> ri = directRefDiscoveryListeners.iterator();
			while(ri.hasNext()) {
				WeakEqualReference<IBluetoothDiscoveryListener> s = ri.next();

				if(s.get() == null) ri.remove();
			}

			cleanupDirectRefDiscoveryIntervalCounter = 0;
		}
	}

	/**
	 * Null arrays, empty arrays and null elements are ignored. Adding a listener that is already
	 * registered leaves a single entry, as long as WeakEqualReference treats wrappers of the same
	 * listener as equal.
	 */
	public static void attachDirectRefStatefListener(IBluetoothStateListener... listeners) {
		if(listeners == null || listeners.length < 1) return;

		for(IBluetoothStateListener r : listeners) {
			if(r == null) continue;

			synchronized(directRefStateListeners) {
				directRefStateListeners.add(new WeakEqualReference<IBluetoothStateListener>(r));
			}
		}

		// The counter moves once per call, whatever the number of listeners passed. For example,
		// ten separate single-listener attaches reach 10, trigger a sweep and reset the counter to
		// 0.
		if(++cleanupDirectRefStateIntervalCounter >= CleanupDirectRefStateInterval) cleanupDirectRefStateListeners();
	}

	/**
	 * Removal builds a fresh wrapper for each listener and relies on WeakEqualReference equality
	 * to match the stored entry. Listeners that were never attached are silently skipped.
	 */
	public static void removeDirectRefStateListener(IBluetoothStateListener... listeners) {
		if(listeners == null || listeners.length < 1) return;

		for(IBluetoothStateListener l : listeners) {
			synchronized(directRefStateListeners) {
				if(l != null) directRefStateListeners.remove(new WeakEqualReference<IBluetoothStateListener>(l));
			}
		}
	}
	/**
	 * Works like the state-listener attach, with its own set, lock and sweep counter.
	 */
	public static void attachDirectRefDiscoveryListener(IBluetoothDiscoveryListener... listeners) {
		if(listeners == null || listeners.length < 1) return;

		for(IBluetoothDiscoveryListener r : listeners) {
			if(r == null) continue;

			synchronized(directRefDiscoveryListeners) {
				directRefDiscoveryListeners.add(new WeakEqualReference<IBluetoothDiscoveryListener>(r));
			}
		}

		if(++cleanupDirectRefDiscoveryIntervalCounter >= CleanupDirectRefDiscoveryInterval) cleanupDirectRefDiscoveryListeners();
	}

	/**
	 * Removal for discovery listeners, matched by wrapper equality as for state listeners.
	 */
	public static void removeDirectRefDiscoveryListener(IBluetoothDiscoveryListener... listeners) {
		if(listeners == null || listeners.length < 1) return;

		for(IBluetoothDiscoveryListener l : listeners) {
			synchronized(directRefDiscoveryListeners) {
				if(l != null) directRefDiscoveryListeners.remove(new WeakEqualReference<IBluetoothDiscoveryListener>(l));
			}
		}
	}

	/**
	 * Works like the other attach methods, counting toward the pairing registry's own sweep
	 * interval.
	 */
	public static void attachDirectRefPairingStateListener(IBluetoothPairingStateListener... listeners) {
		if(listeners == null || listeners.length < 1) return;

		for(IBluetoothPairingStateListener r : listeners) {
			if(r == null) continue;

			synchronized(directRefPairingListeners) {
				directRefPairingListeners.add(new WeakEqualReference<IBluetoothPairingStateListener>(r));
			}
		}

		if(++cleanupDirectRefPairingIntervalCounter >= CleanupDirectRefPairingInterval) cleanupDirectRefPairingListeners();
	}

	/**
	 * Removal for pairing listeners, matched by wrapper equality as for the other registries.
	 */
	public static void removeDirectRefPairingStateListener(IBluetoothPairingStateListener... listeners) {
		if(listeners == null || listeners.length < 1) return;

		for(IBluetoothPairingStateListener l : listeners) {
			synchronized(directRefPairingListeners) {
				if(l != null) directRefPairingListeners.remove(new WeakEqualReference<IBluetoothPairingStateListener>(l));
			}
		}
	}

	/**
	 * Maps an adapter state to one callback per live listener: STATE_OFF to bluetoothIsOff,
	 * STATE_ON to bluetoothIsOn, and the two TURNING states to the corresponding change callbacks.
	 * Any other value, such as BluetoothAdapter.ERROR, notifies nobody.
	 */
	protected void notifyDirectRefsOfNewState(int state) {

		HashSet<ClassTricks.WeakEqualReference<IBluetoothStateListener>> copiedListeners;
		synchronized(directRefStateListeners) {
			// HashSet.clone is a shallow copy: the snapshot shares the wrapper objects but not the
			// set, so later attaches and removals do not affect this round of callbacks.
			copiedListeners = (HashSet<ClassTricks.WeakEqualReference<IBluetoothStateListener>>)directRefStateListeners.clone();
		}

		if(state == BluetoothAdapter.STATE_OFF) {
			for(ClassTricks.WeakEqualReference<IBluetoothStateListener> listener : copiedListeners) {
				// Entries whose referent has been collected but not yet swept return null from get
				// and are skipped.
				if(listener == null) continue;

				IBluetoothStateListener r = listener.get();
				if(r != null) r.bluetoothIsOff();
			}
		} else if (state == BluetoothAdapter.STATE_ON) {
			for(ClassTricks.WeakEqualReference<IBluetoothStateListener> listener : copiedListeners) {
				if(listener == null) continue;

				IBluetoothStateListener r = listener.get();
				if(r != null) r.bluetoothIsOn();
			}
		} else if (state == BluetoothAdapter.STATE_TURNING_ON) {
			for(ClassTricks.WeakEqualReference<IBluetoothStateListener> listener : copiedListeners) {
				if(listener == null) continue;

				IBluetoothStateListener r = listener.get();
				if(r != null) r.bluetoothIsChangingStateOff2On();
			}
		} else if (state == BluetoothAdapter.STATE_TURNING_OFF) {
			for(ClassTricks.WeakEqualReference<IBluetoothStateListener> listener : copiedListeners) {
				if(listener == null) continue;

				IBluetoothStateListener r = listener.get();
				if(r != null) r.bluetoothIsChangingStateOn2Off();
			}
		}
	}

	/**
	 * Relayed from ACTION_DISCOVERY_STARTED. The finished variant below follows the same
	 * snapshot-then-call pattern.
	 */
	protected void notifyDirectRefsOfDiscoveryStart() {

		HashSet<ClassTricks.WeakEqualReference<IBluetoothDiscoveryListener>> copiedListeners;
		synchronized(directRefDiscoveryListeners) {
			copiedListeners = (HashSet<ClassTricks.WeakEqualReference<IBluetoothDiscoveryListener>>)directRefDiscoveryListeners.clone();
		}

		for(ClassTricks.WeakEqualReference<IBluetoothDiscoveryListener> listener : copiedListeners) {
			IBluetoothDiscoveryListener r = listener.get();
			if(r != null) r.onStartedBasicScan();
		}

	}

	protected void notifyDirectRefsOfDiscoveryFinished() {

		HashSet<ClassTricks.WeakEqualReference<IBluetoothDiscoveryListener>> copiedListeners;
		synchronized(directRefDiscoveryListeners) {
			copiedListeners = (HashSet<ClassTricks.WeakEqualReference<IBluetoothDiscoveryListener>>)directRefDiscoveryListeners.clone();
		}

		for(ClassTricks.WeakEqualReference<IBluetoothDiscoveryListener> listener : copiedListeners) {
			IBluetoothDiscoveryListener r = listener.get();
			if(r != null) r.onFinishedBasicScan();
		}

	}

	/**
	 * Called only after PebbleDeviceSearchResults has recognised the device as a watch. A single
	 * BTEntity is built and shared by every listener in this round.
	 */
	private void notifyDirectRefsOfNewDevice(BluetoothDevice newBtDevice, short rssi) {
		BTEntity btEnt = new BTEntity(newBtDevice, rssi);

		DebugUtils.debugLogDomain(AppConfig.DebugDomain.BT, "Executing new device callbacks");

		HashSet<ClassTricks.WeakEqualReference<IBluetoothDiscoveryListener>> copiedListeners;
		synchronized(directRefDiscoveryListeners) {
			copiedListeners = (HashSet<ClassTricks.WeakEqualReference<IBluetoothDiscoveryListener>>)directRefDiscoveryListeners.clone();
		}

		for(ClassTricks.WeakEqualReference<IBluetoothDiscoveryListener> listener : copiedListeners) {
			IBluetoothDiscoveryListener r = listener.get();
			if(r != null) {
				DebugUtils.debugLogDomain(AppConfig.DebugDomain.BT, "Notifying reference");
				r.onEntDiscovered(btEnt);
			}
		}
	}

	private void notifyDirectRefsOfUuidDiscoveryForDevice(BluetoothDevice subjectDevice, UuidResults deviceUuidResults) {
	}

	private void notifyDirectRefsOfUuidDiscoveryFinishedForDevice(BluetoothDevice subjectDevice) {
	}

	private void notifiyDirectRefsOfPairingInitiated(BluetoothDevice subjectDevice) {

		// A null device is reported to pairing listeners as an empty address string rather than
		// null. The other pairing notifiers do the same.
		String btAddress = (subjectDevice == null)? "" : subjectDevice.getAddress();

		HashSet<ClassTricks.WeakEqualReference<IBluetoothPairingStateListener>> copiedListeners;
		synchronized(directRefPairingListeners) {
			copiedListeners = (HashSet<ClassTricks.WeakEqualReference<IBluetoothPairingStateListener>>)directRefPairingListeners.clone();
		}

		for(ClassTricks.WeakEqualReference<IBluetoothPairingStateListener> listener : copiedListeners) {
			IBluetoothPairingStateListener r = listener.get();
			if(r != null) r.onPairingInitiated(btAddress);
		}
	}

	private void notifyDirectRefsOfPairingCancelled(BluetoothDevice subjectDevice) {

		String btAddress = (subjectDevice == null)? "" : subjectDevice.getAddress();

		HashSet<ClassTricks.WeakEqualReference<IBluetoothPairingStateListener>> copiedListeners;
		synchronized(directRefPairingListeners) {
			copiedListeners = (HashSet<ClassTricks.WeakEqualReference<IBluetoothPairingStateListener>>)directRefPairingListeners.clone();
		}

		for(ClassTricks.WeakEqualReference<IBluetoothPairingStateListener> listener : copiedListeners) {
			IBluetoothPairingStateListener r = listener.get();
			if(r != null) r.onPairingCancelled(btAddress);
		}
	}

	private void notifyDirectRefsOfPairingAccomplished(BluetoothDevice subjectDevice) {

		String btAddress = (subjectDevice == null)? "" : subjectDevice.getAddress();

		HashSet<ClassTricks.WeakEqualReference<IBluetoothPairingStateListener>> copiedListeners;
		synchronized(directRefPairingListeners) {
			copiedListeners = (HashSet<ClassTricks.WeakEqualReference<IBluetoothPairingStateListener>>)directRefPairingListeners.clone();
		}

		for(ClassTricks.WeakEqualReference<IBluetoothPairingStateListener> listener : copiedListeners) {
			IBluetoothPairingStateListener r = listener.get();
			if(r != null) r.onPairedWith(btAddress);
		}
	}

	private void notifyDirectRefsOfUnPairing(BluetoothDevice subjectDevice) {

		String btAddress = (subjectDevice == null)? "" : subjectDevice.getAddress();

		HashSet<ClassTricks.WeakEqualReference<IBluetoothPairingStateListener>> copiedListeners;
		synchronized(directRefPairingListeners) {
			copiedListeners = (HashSet<ClassTricks.WeakEqualReference<IBluetoothPairingStateListener>>)directRefPairingListeners.clone();
		}

		for(ClassTricks.WeakEqualReference<IBluetoothPairingStateListener> listener : copiedListeners) {
			IBluetoothPairingStateListener r = listener.get();
			if(r != null) r.onUnPairedWith(btAddress);
		}
	}

	/**
	 * Dispatches on the action string, taking the first matching branch. The ACTION_UUID branch is
	 * reached only when no earlier action matched and the platform is API 15 or newer.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
			final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

			// Listeners are told of the new state before the service is started or stopped below.
			notifyDirectRefsOfNewState(state);

			// Only the settled states act on PebbleService: STATE_OFF stops it and STATE_ON starts
			// it. Transitional states and the ERROR default fall through with no service change.
			switch(state) {
			case BluetoothAdapter.STATE_OFF:
				DebugUtils.ilog("PblAndroid", "Bluetooth turned off; killing PebbleService");

				Intent i1 = new Intent(context, PebbleService.class);
				context.stopService(i1);

				break;
			case BluetoothAdapter.STATE_ON:
				DebugUtils.ilog("PblAndroid", "Bluetooth turned on; starting PebbleService");

				Intent i2 = new Intent(context, PebbleService.class);
				context.startService(i2);

				break;
			case BluetoothAdapter.STATE_TURNING_OFF:
				break;
			case BluetoothAdapter.STATE_TURNING_ON:
				break;
			default:
				break;
			}
		}
		else if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
			// Both bond extras default to BOND_NONE when absent, so an intent missing both lands
			// in the unknown-combination branch below.
			final int previousBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_NONE);
			final int currentBondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE); 
			final BluetoothDevice subjectBtDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

			DebugUtils.wlog("PblAndroid", "ACTION_BOND_STATE_CHANGED: current state = " + currentBondState + " prev state = " + previousBondState + " for device " + ((subjectBtDevice == null)? "(null)" : subjectBtDevice.getAddress()));

			// The checks run in order. BONDING means pairing started, whatever the previous state,
			// and BONDED means pairing completed. NONE is split by the previous state: after
			// BONDING it is a cancellation, and after BONDED it is an unpairing.
			if(currentBondState == BluetoothDevice.BOND_BONDING) { // --> BOND_BONDING
				this.notifiyDirectRefsOfPairingInitiated(subjectBtDevice);
			} else if(currentBondState == BluetoothDevice.BOND_BONDED) { //--> BOND_BONDED
				this.notifyDirectRefsOfPairingAccomplished(subjectBtDevice);				
			} else if(currentBondState == BluetoothDevice.BOND_NONE && previousBondState == BluetoothDevice.BOND_BONDING) { // --> BOND_NONE (while the last state was BOND_BONDING suggests a cancelled pairing request)
				this.notifyDirectRefsOfPairingCancelled(subjectBtDevice);
			} else if(currentBondState == BluetoothDevice.BOND_NONE && previousBondState == BluetoothDevice.BOND_BONDED) { // --> BOND_NONE (suggests a deliberate un-pairing request)
				this.notifyDirectRefsOfUnPairing(subjectBtDevice);
			} else {
				// Reached, for example, for NONE after NONE; it is only logged and no listener is
				// notified.
				DebugUtils.wlog("PblAndroid", "ACTION_BOND_STATE_CHANGED: unknown combination of current state = " + currentBondState + " prev state = " + previousBondState + " for device " + ((subjectBtDevice == null)? "(null)" : subjectBtDevice.getAddress()));
			}

		} 
		else if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
			final BluetoothDevice subjectBtDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

			DebugUtils.wlog("PblAndroid", "ACTION_ACL_CONNECTED  for device " + ((subjectBtDevice == null)? "(null)" : subjectBtDevice.getAddress()));

		}  
		else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
			final BluetoothDevice subjectBtDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

			DebugUtils.wlog("PblAndroid", "ACTION_ACL_DISCONNECTED  for device " + ((subjectBtDevice == null)? "(null)" : subjectBtDevice.getAddress()));
		}
		else if(action.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {

			notifyDirectRefsOfDiscoveryStart();
		}
		else if(action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
			notifyDirectRefsOfDiscoveryFinished();

		}
		else if (action.equals(BluetoothDevice.ACTION_FOUND)) {
			final BluetoothDevice newBtDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			final BluetoothClass newBtDeviceClass = intent.getParcelableExtra(BluetoothDevice.EXTRA_CLASS);
			final String newBtDeviceName = intent.getStringExtra(BluetoothDevice.EXTRA_NAME);
			// A missing RSSI extra yields 0, which is boxed here and unboxed again when the device
			// is passed to notifyDirectRefsOfNewDevice.
			final Short newBtDeviceRSSI = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, (short)0);

			DebugUtils.debugLogDomain(AppConfig.DebugDomain.BT, "Bluetooth device found; going to see if it is a wearable wristwatch");
			// Discovery listeners only ever hear about devices that this call accepts; every other
			// found device is logged and dropped.
			boolean watchDiscovered = PebbleDeviceSearchResults.tryIdentifyPebbleFromSimpleDiscoveryResults(newBtDevice, newBtDeviceClass, newBtDeviceName, newBtDeviceRSSI);

			if(watchDiscovered) {
				DebugUtils.debugLogDomain(AppConfig.DebugDomain.BT, "Yup, it's a watch.");
				notifyDirectRefsOfNewDevice(newBtDevice, newBtDeviceRSSI);
			} else {
				DebugUtils.debugLogDomain(AppConfig.DebugDomain.BT, "Nope, it's a not a watch");
			}
		} else if(action.equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			BluetoothClass btDeviceClass = device.getBluetoothClass();

			DebugUtils.dlog("PblAndroid", "ACTION_PAIRING_REQUEST: " + device.getName());

			// Pairing requests carry no name or RSSI here, so identification uses only the device
			// and its Bluetooth class.
			boolean watchDiscovered = PebbleDeviceSearchResults.tryIdentifyPebbleFromSimpleDiscoveryResults(device, btDeviceClass, null, null);

			if(watchDiscovered) {
				// Auto-confirm the pairing request for recognised watches via reflection
				try {
					// setPairingConfirmation is looked up and invoked reflectively. Any failure,
					// such as the method not being found or the invocation throwing, is caught,
					// logged and sent to analytics; the pairing request then proceeds without
					// confirmation.
					Method m = device.getClass().getMethod("setPairingConfirmation", boolean.class);					
					m.invoke(device, true);
				} catch (Exception e) {
					DebugUtils.wlog("PblAndroid", "error reflecting ", e);
					PebbleAnalyticsLoggers.logMobileAppDebugEvent(e, "setPairingConfirmation");
				}
			}
		} else if(Build.VERSION.SDK_INT >= 15 && checkIfUuidResults(intent)) {
			final BluetoothDevice subjectDevice = intent.getParcelableExtra (BluetoothDevice.EXTRA_DEVICE);
			UuidResults deviceUuidResults = this.onReceiveUuid(intent);

			if(deviceUuidResults != null) {
				notifyDirectRefsOfUuidDiscoveryForDevice(subjectDevice, deviceUuidResults);
				// onReceiveUuid returns null when the intent has no device or address, and then
				// neither notifier runs.
				if(deviceUuidResults.noMoreResults()) notifyDirectRefsOfUuidDiscoveryFinishedForDevice(subjectDevice);
			}
		}
	}

	/**
	 * True only for BluetoothDevice.ACTION_UUID. Comparing from the constant side means a null
	 * action returns false instead of throwing.
	 */
	@TargetApi(14)
	protected boolean checkIfUuidResults(Intent triggeringIntent) {
		String action =  triggeringIntent.getAction();

		return (BluetoothDevice.ACTION_UUID.equals(action));			
	}

	/**
	 * Builds one UuidResults for an ACTION_UUID intent and returns null when the device or its
	 * address is missing. The result starts with mNoMoreResults true from the default constructor,
	 * and nothing here clears it, so results returned here always report no more results.
	 */
	@TargetApi(14)
	protected UuidResults onReceiveUuid(Intent triggeringIntent) {

		UuidResults results = new UuidResults();

		try {

			final BluetoothDevice device = 		triggeringIntent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			final Parcelable[] uncastUuidsOfDevice = triggeringIntent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID);

			final String btAddress = (device == null)? null : device.getAddress();

			// The address is checked separately because a non-null device can still give a null
			// address here.
			if(device == null) results = null;
			else if(btAddress == null) results = null;
			else {
				DebugUtils.wlog(this.getClass().getSimpleName(), "BluetoothDevice.ACTION_UUID for " + btAddress);

				// A null UUID array adds nothing, leaving an empty result flagged as finished.
				if(uncastUuidsOfDevice == null) {
					DebugUtils.wlog(this.getClass().getSimpleName(), "BluetoothDevice.ACTION_UUID: Uuid LIST is NULL...this usually signals the end of SDP discovery");

				}
				else {

					int i = 0;
					for(Parcelable uncastUuidOfDevice : uncastUuidsOfDevice) {							
						final ParcelUuid pcUuid = (ParcelUuid) uncastUuidOfDevice;

						// A null entry marks the end but does not stop the loop; UUIDs after it
						// are still accumulated. For example, [A, null, B] yields {A, B} with no
						// more results set.
						if(pcUuid == null) {
							DebugUtils.wlog(this.getClass().getSimpleName(), "BluetoothDevice.ACTION_UUID:  a Uuid inside the list is NULL...this usually signals the end of SDP discovery");
							results.setNoMoreResults();
						} else {						
							// The index counts only non-null UUIDs, so in the example above B is
							// logged as index 1.
							DebugUtils.wlog(this.getClass().getSimpleName(), "BluetoothDevice.ACTION_UUID: new UUID [" + i++ + "]: " + pcUuid.toString());
							results.accumulateNewResult(pcUuid);
						}
					}
				}
			}

		} catch(Exception e) {
			DebugUtils.elog(this.getClass().getSimpleName(), "Exception: " + e.getLocalizedMessage());
			results.setNoMoreResults();
		}

		return results;
	}

	/**
	 * Accumulates UUIDs as strings in a set, so duplicates collapse. It also carries a flag
	 * telling whether more results are expected for the device.
	 */
	private static class UuidResults {

		public HashSet<String>		mUuids = new HashSet<>();
		public boolean 				mNoMoreResults;

		public UuidResults() {
			// Only this constructor sets the flag to true. The other constructors start from the
			// field default of false.
			mNoMoreResults = true;
		}

		/**
		 * Copies every string into the set and takes the flag exactly as given.
		 */
		public UuidResults(String[] uuids, Boolean noMoreResults) {

			Collections.addAll(mUuids, uuids);
			mNoMoreResults = noMoreResults;
		}

		/**
		 * The flag is overwritten only when a non-null value is supplied; otherwise it stays at
		 * the field default of false. Each UUID is converted through accumulateNewResult.
		 */
		public UuidResults(ParcelUuid[] uuids, Boolean noMoreResults) {
			for(ParcelUuid uuid : uuids) accumulateNewResult(uuid);

			if(noMoreResults != null) mNoMoreResults = noMoreResults;
		}


		public void accumulateNewResult(String uuid) { accumulateNewResult(uuid, null); }
		/**
		 * A null flag leaves the current value untouched, which lets the single-argument overloads
		 * add a UUID without changing the flag.
		 */
		public void accumulateNewResult(String uuid, Boolean noMoreResults) {
			mUuids.add(uuid);

			if(noMoreResults != null) mNoMoreResults = noMoreResults;
		}

		public void accumulateNewResult(ParcelUuid uuid) { accumulateNewResult(uuid, null); }
		public void accumulateNewResult(ParcelUuid uuid, Boolean noMoreResults) {
			// Stores the UUID in java.util.UUID's standard string form, so ParcelUuid and string
			// inputs share one set.
			accumulateNewResult(uuid.getUuid().toString(), noMoreResults);
		}			

		/**
		 * Returns a new array each time, so callers cannot change the set through it. The order
		 * follows HashSet iteration, not insertion.
		 */
		public String[] uuids() { return (mUuids == null)? new String[] { } : mUuids.toArray(new String[] { }); }

		public boolean noMoreResults() { return mNoMoreResults; }
		public void setNoMoreResults() { mNoMoreResults = true; }
		public void clearNoMoreResults() { mNoMoreResults = false; }
	}

}
