/*
 * Keeps one Bluetooth RFCOMM link to one remote device. connect() starts a connector thread that
 * handles bonding and opens the socket, retrying with exponential backoff. On success it starts an
 * input thread and an output thread over the socket's streams. The input thread splits the byte
 * stream into length-prefixed frames and dispatches each frame to the handler registered for its
 * endpoint, while sendMessage() queues outgoing messages for the output thread. A long-lived
 * monitor thread blocks on a semaphore that a stream thread releases when the link drops
 * unexpectedly, and then reconnects to the last address unless disconnect() or the preferences say
 * otherwise; progress is recorded in the static PebbleConnection desired and actual states and
 * announced through broadcasts.
 */
package com.elmetor.android.comm;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.ParcelUuid;
import android.support.v4.content.LocalBroadcastManager;

import com.elmetor.android.AppConfig;
import com.elmetor.android.Constants;
import com.elmetor.android.PebbleApplication;
import com.elmetor.android.comm.message.PebbleMessage;
import com.elmetor.android.comm.message.PebbleResponse;
import com.elmetor.android.core.PebbleConnection;
import com.elmetor.android.core.PebbleMessageHandler;
import com.elmetor.android.core.PebbleService;
import com.elmetor.android.core.PebbleSysLog;
import com.elmetor.android.datalog.DataLogSessionManager;
import com.elmetor.android.discovery.bluetooth.BTEntity;
import com.elmetor.android.interfaces.IBluetoothDiscoveryListener;
import com.elmetor.android.interfaces.IBluetoothPairingStateListener;
import com.elmetor.android.model.OnboardingRecords;
import com.elmetor.android.receivers.BluetoothSystemReceiver;
import com.elmetor.android.util.BluetoothCompatibilityHacks;
import com.elmetor.android.util.DebugUtils;
import com.elmetor.android.util.PebblePreferences;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Each instance owns one monitor thread, started in the constructor and stopped by
 * stopConnectionManager(). The socket field and the three worker-thread fields are replaced for
 * every connection and cleared by stopAllCommunicationThreads().
 */
public class BluetoothConnectionManager implements ConnectionManager {

    /**
     * One counter supplies both manager ids and connector thread ids, so a number is never shared
     * between an instance and a thread in the logs.
     */
    private static final AtomicInteger UID_SEQUENCE = new AtomicInteger(0);

    /**
     * Socket of the current link; set only in handleConnectionEstablished and closed and cleared
     * by disconnect.
     */
    private BluetoothSocket mBluetoothSocket;

    private PebbleOutputThread mOutputThread;
    private PebbleInputThread mInputThread;
    private PebbleConnectorThread mConnectorThread;

    /**
     * One handler per protocol endpoint, so registering a second handler for the same endpoint
     * replaces the first. The input thread reads this map for every inbound frame.
     */
    private Map<Endpoint, PebbleMessageHandler> mResponseHandlers;

    /**
     * Called on connection established and on connection lost without a null check, so it must be
     * set before any connection can complete.
     */
    private ConnectionStateListener mConnectionStateListener;

    /**
     * Connection mutex. connect() takes it with compareAndSet, and only the end of the connector
     * thread's run() releases it, so connect() never starts a second attempt loop while one is
     * running.
     */
    private final AtomicBoolean mConnectionInProgress = new AtomicBoolean(false);
    /**
     * Starts with no permits. Each unexpected link loss releases one permit, and the monitor
     * thread consumes one permit per reconnection decision.
     */
    private final Semaphore mConnectionProblemSemaphore = new Semaphore(0);
    private Thread mNannyThread = null;
    /**
     * Set by stopConnectionManager() before the monitor is interrupted, so the monitor returns
     * instead of going back to acquire().
     */
    private boolean gotShutdownSignal = false;
    private final int mBCMUid;

    /**
     * Gate that lets at most one stream thread per link release the semaphore. It is set true when
     * the link comes up and cleared by getAndSet in handleConnectionLost, so the second thread to
     * exit finds it false.
     */
    private AtomicBoolean mAllowReleaseSemaphore = new AtomicBoolean(false);

    /**
     * Address of the last device passed to connect(). reconnect() reuses it, and the failure and
     * system broadcasts carry it.
     */
    private String mMostRecentPebble;

    private final Context mContext;
    private final PebblePreferences mPreferences;
    private final LocalBroadcastManager mLocalBroadcastManager;

    /**
     * Upper bound for the retry sleep in runAnyVersion: 15 minutes, which is 900000 ms.
     */
    private static final long MAX_RECONNECT_BACKOFF_INTERVAL_MS = TimeUnit.MINUTES.toMillis(15);

    public static final String[] KnownAddressPrefixes = { "D0:07:90", "00:18:33", "00:18:34", "D8:95:2F" };

    /**
     * Used when neither the caller nor the preferences give a non-negative retry count. With 100
     * the connector makes up to 101 attempts.
     */
    public static final int DEFAULT_NUMBER_OF_CONNECTION_RETRY_ATTEMPTS = 100;

    public static final int INTERVAL_BETWEEN_BT_DISCOVERY_ATTEMPTS = 3600000;

    /**
     * Capacity of the outbound queue. When 10 messages are waiting, sendMessage() returns false
     * instead of blocking.
     */
    private static final int MAX_OUTBOUND_QUEUE_SIZE = 10;

    /**
     * Longest single wait on the bond notifier while the device reports BOND_BONDING. The bond
     * state is read again after every wake or timeout.
     */
    private static final long BONDING_WAIT_TIME_MILLIS = 5000L;

    /**
     * Pause on API 19 and later after bonding completes and before the socket is opened.
     */
    private static final int KITKAT_PAIRED_CONNECT_DELAY_HACK_MILLIS = 500;

    /**
     * Pause after requesting pairing and before the pairing broadcast and the bond wait begin.
     */
    private static final long PAIRING_REQUEST_POST_INIT_DELAY_MILLIS = 500L;

    /**
     * The formatter and the date below are shared by every connector thread. getDebugInfo() locks
     * on the formatter before using them.
     */
    private static final SimpleDateFormat DEBUG_DATETIME_FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static final Date sDebugDate = new Date();
    /**
     * Holds weak references, so a finished connector thread can be garbage collected;
     * dumpDebugConnectorThreads() then prunes the cleared entries.
     */
    private static final Set<WeakReference<PebbleConnectorThread>> sDebugConnectorThreadSet = new HashSet<>();

    /**
     * Starts the monitor thread at once, so the semaphore is watched before any connection exists.
     * The matching shutdown call is stopConnectionManager().
     */
    public BluetoothConnectionManager(Context appContext, PebblePreferences preferences, PebbleSysLog pebbleSysLog) {

        mResponseHandlers = new HashMap<>();
        mBCMUid = UID_SEQUENCE.getAndIncrement();

        DebugUtils.debugLogDomain(AppConfig.DebugDomain.BT,
                String.format("<<< Created new BluetoothConnectionManager singleton instance (%d) <<<", mBCMUid));

        mPreferences = preferences;
        mConnectionInProgress.set(false);
        mContext = appContext;
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(appContext);
        mNannyThread = startConnectionNanny();
    }

    @Override
    protected void finalize() throws Throwable {
        DebugUtils.debugLogDomain(AppConfig.DebugDomain.BT,
                String.format("<<< Destroyed BluetoothConnectionManager singleton instance (%d) <<<", mBCMUid));
        super.finalize();
    }

    @Override
    public void stopConnectionManager() {
        DebugUtils.debugLogDomain(AppConfig.DebugDomain.BT,
                String.format("<<< Asked BluetoothConnectionManager (%d) to stop <<<", mBCMUid));
        // The flag must be set before the interrupt. The monitor, woken from acquire() by the
        // interrupt, reads this flag to decide whether to return or to wait again.
        gotShutdownSignal = true;

        if (mNannyThread != null) {
            mNannyThread.interrupt();
            mNannyThread = null;
        }

        // Tears down the current link. The monitor has already been interrupted, so no
        // reconnection follows.
        disconnect();
    }

    @Override
    synchronized public boolean registerHandler(PebbleMessageHandler handler) {
        // Keyed by the handler's own endpoint, so the last handler registered for an endpoint
        // wins. Always returns true.
        mResponseHandlers.put(handler.getEndpoint(), handler);
        DebugUtils.debugLogDomain(AppConfig.DebugDomain.BT,
                String.format("Registered a new protocol handler '%s'", String.valueOf(handler.getEndpoint())));
        return true;
    }

    @Override
    synchronized public boolean unregisterHandler(Endpoint endpoint) {
        // True only if a handler was registered for the endpoint. Removing an absent endpoint
        // returns false without logging.
        boolean result = mResponseHandlers.remove(endpoint) != null;
        if (result) {
            DebugUtils.debugLogDomain(AppConfig.DebugDomain.BT,
                    String.format("Unregistered new protocol handler '%s'", String.valueOf(endpoint)));
        }
        return result;
    }

    @Override
    synchronized public boolean unregisterHandler(PebbleMessageHandler handler) {
        return unregisterHandler(handler.getEndpoint());
    }

    @Override
    public boolean isConnected() {
        // Both stream threads exist only from handleConnectionEstablished until the next
        // stopAllCommunicationThreads. While a connector thread is still trying, this is false.
        return mOutputThread != null && mInputThread != null;
    }

    @Override
    public boolean connect(String deviceAddr) {
        DebugUtils.dlog("PblAndroid", "connect('" + deviceAddr + "')");
        // -1 means no override, so the retry count comes from the preferences or the default.
        return connect(deviceAddr, -1);
    }

    @Override
    public boolean connect(String deviceAddr, int nRetriesOverride) {
        boolean success = false;

        DebugUtils.dlog("PblAndroid", "connect('" + deviceAddr + "', " + nRetriesOverride
                + ")");

        dumpDebugConnectorThreads();

        final int nRetries;
        // Retry count precedence: a non-negative override, then a non-negative preference, then
        // DEFAULT_NUMBER_OF_CONNECTION_RETRY_ATTEMPTS. For example, connect(addr, 0) allows
        // exactly one attempt even if the preferences say 5.
        if (nRetriesOverride >= 0) {
            nRetries = nRetriesOverride;
        } else if (mPreferences.getMaxReconnectionAttempts() >= 0) {
            nRetries = mPreferences.getMaxReconnectionAttempts();
        } else {
            nRetries = DEFAULT_NUMBER_OF_CONNECTION_RETRY_ATTEMPTS;
        }

        DebugUtils
                .debugLogDomain(AppConfig.DebugDomain.BT,
                        String.format("Attempting to connect to '%s'"
                                + "; uid=%d maxAttempts=%d, backoffSeconds=%d", deviceAddr, mBCMUid, nRetries,
                                mPreferences.getInitialBackoffSeconds()));

        // Refuses a new connection while linked, while connecting, or while pairing is the desired
        // state. Instead it re-broadcasts the current state and a connected event, and returns
        // false.
        if (PebbleConnection.getActualConnectionState() == Constants.PebbleConnectionState.CONNECTED_AND_PAIRED
                || PebbleConnection.getActualConnectionState() == Constants.PebbleConnectionState.CONNECTING
                || PebbleConnection.getDesiredConnectionState() == Constants.PebbleConnectionState.DISCONNECTED_AND_PAIRING_REQUESTED) {
            DebugUtils
                    .elog("PblAndroid",
                            "Pebble is already connected/transaction is in progress; can't connect again. Connection state: "
                                    + PebbleConnection.connectionStateString());
            signalConnectionChanged();
            signalConnected();
        } else {
            DebugUtils.dlog("PblAndroid", "Connecting to " + deviceAddr);

            // Only the caller that flips the flag from false to true may start a connector thread.
            // The flag stays true until that thread's run() ends.
            boolean allowedToConnect = mConnectionInProgress.compareAndSet(false, true); // get
                                                                                         // the
                                                                                         // atomic
                                                                                         // lock
            if (!allowedToConnect) {
                DebugUtils
                        .elog("PblAndroid",
                                "Unable to acquire the connection mutex; another connection is already in progress");
            } else {

                // Desired state is set to connected before the thread starts. When a link is lost,
                // the monitor checks this state to decide whether to reconnect.
                PebbleConnection.setDesiredConnectionState(Constants.PebbleConnectionState.CONNECTED_AND_PAIRED);
                PebbleConnection.setActualConnectionState(Constants.PebbleConnectionState.CONNECTING);
                signalConnectionChanged(deviceAddr);
                mMostRecentPebble = deviceAddr;
                // The thread id comes from the same counter as the manager ids.
                mConnectorThread = new PebbleConnectorThread(deviceAddr, nRetries, UID_SEQUENCE.getAndIncrement());
                mConnectorThread.start();
                success = true;
            }
        }

        return success;
    }

    /**
     * Called from the monitor thread. disconnect(true) sets the actual state to disconnected, so
     * connect() passes its state guard. If the interrupted connector thread has not yet cleared
     * mConnectionInProgress, connect() logs and returns false, and no new attempt starts.
     */
    private void reconnect() {
        DebugUtils.dlog("PblAndroid", "reconnect()");
        disconnect(true);
        connect(mMostRecentPebble);
    }

    @Override
    public void disconnect() {
        DebugUtils.dlog("PblAndroid", "disconnect()");
        disconnect(true);
    }

    // NB: non-public
    private void disconnect(boolean signalConnectionChanged) {
        DebugUtils.dlog("PblAndroid", "disconnect(" + signalConnectionChanged + ")");
        // Desired state goes to disconnected before the threads stop and the socket closes.
        // Closing the socket can make the input thread's read fail and release the semaphore; the
        // monitor then sees this state and does not reconnect.
        PebbleConnection.setDesiredConnectionState(Constants.PebbleConnectionState.DISCONNECTED_AND_PAIRED);

        DebugUtils.wlog("PblAndroid",
                "(Received signal to tear down all active connections! uid = " + mBCMUid);

        // Stops the stream threads and interrupts any connector thread before the socket is
        // closed.
        stopAllCommunicationThreads();

        if (mBluetoothSocket != null) {
            try {
                mBluetoothSocket.close();
                // Cleared only after close() succeeds. If close throws, the field keeps the socket
                // and the next disconnect tries again.
                mBluetoothSocket = null;
                DebugUtils.dlog("PblAndroid", "Killed the bluetooth socket");
            } catch (IOException e) {
                DebugUtils.elog("PblAndroid", "Unable to tear down bluetooth socket", e);
            }
        }

        PebbleConnection.setActualConnectionState(Constants.PebbleConnectionState.DISCONNECTED_AND_PAIRED);

        // handleConnectionFailed passes false so that it can broadcast its own change event with
        // mMostRecentPebble instead of the connected device's address.
        if (signalConnectionChanged) {
            signalConnectionChanged();
        }

        // The system-wide disconnection broadcast is sent whatever the flag says.
        sendDisconnectionBroadcast();
    }

    /**
     * Only signals the threads; it does not wait for them to exit. The fields are nulled at once,
     * so isConnected() turns false immediately. The interrupted connector thread stops at its next
     * isInterrupted check, sleep or wait.
     */
    private void stopAllCommunicationThreads() {

        DebugUtils.wlog("PblAndroid",
                String.format("(%d) stopAllCommunicationThreads()", mBCMUid));

        if (mOutputThread != null) {
            mOutputThread.signalShutdown();
        }
        if (mInputThread != null) {
            mInputThread.signalShutdown();
        }

        if (mConnectorThread != null) {
            mConnectorThread.interrupt();
        }

        mOutputThread = null;
        mInputThread = null;
        mConnectorThread = null;

    }

    @Override
    public boolean sendMessage(PebbleMessage message) {
        if (!isConnected()) {
            return false;
        }
        // The message is mirrored to the developer connection manager before it is queued, so that
        // manager sees it even when the queue is full.
        PebbleService.getInstance().getDeveloperConnectionManager().handlePebbleProtocolFromPhone(message);
        // offer() into the bounded queue returns false when 10 messages are already waiting. A
        // true result means the message was queued, not that it was written to the socket.
        boolean result = mOutputThread.sendMessage(message);
        DebugUtils.debugLogDomain(AppConfig.DebugDomain.BT, "sendMessage [" + message.toString() + "]");
        return result;
    }

    @Override
    public void setConnectionStateListener(ConnectionStateListener connectionStateListener) {
        mConnectionStateListener = connectionStateListener;
    }

    /**
     * Used by the connector thread's abort path and by the monitor when reconnection is disabled.
     * It clears all link state with disconnect(false), then broadcasts a state change and a
     * failure, both carrying the last requested address.
     */
    private void handleConnectionFailed() {
        DebugUtils.wlog("PblAndroid", "handleConnectionFailed() Failed to connect to device");
        disconnect(false);
        signalConnectionChanged(mMostRecentPebble);
        signalConnectionFailed(mMostRecentPebble);
        sendDisconnectionBroadcast();
    }

    /**
     * Called by each stream thread as it exits. An interrupted exit is treated as a deliberate
     * shutdown and never triggers reconnection. Otherwise the atomic gate lets only the first
     * exiting thread of a link notify the listener and wake the monitor.
     */
    private void handleConnectionLost(boolean wasInterrupted) {

        DebugUtils.wlog("PblAndroid", "Connection lost; wasInterrupted="
                + String.valueOf(wasInterrupted));
        PebbleConnection.setActualConnectionState(Constants.PebbleConnectionState.DISCONNECTED_AND_PAIRED);
        if (!wasInterrupted) {
            if (mAllowReleaseSemaphore.getAndSet(false)) {
                DebugUtils.elog("PblAndroid", "Lost Bluetooth connection "
                        + mMostRecentPebble);
                mConnectionStateListener.onConnectionLost(this);
                mConnectionProblemSemaphore.release();
            }
        }
    }

    /**
     * These two intents go system-wide through Context.sendBroadcast, while the signal methods
     * below stay in-process through LocalBroadcastManager. Both intents carry the last requested
     * address under the extra "address".
     */
    private void sendConnectionBroadcast() {
        Intent connectionIntent = new Intent("com.elmetor.action.PEBBLE_CONNECTED");
        connectionIntent.putExtra("address", mMostRecentPebble);
        mContext.sendBroadcast(connectionIntent);
    }

    private void sendDisconnectionBroadcast() {
        Intent connectionIntent = new Intent("com.elmetor.action.PEBBLE_DISCONNECTED");
        connectionIntent.putExtra("address", mMostRecentPebble);
        mContext.sendBroadcast(connectionIntent);
    }

    /**
     * Runs for the life of the manager; each acquired permit stands for one lost link. A
     * deliberate disconnect only stops the threads, disabled reconnection becomes a failure
     * broadcast, shutdown ends the thread, and otherwise the last address is reconnected.
     */
    private Thread startConnectionNanny() {
        Thread nannyThread = new Thread("BtConnMonitor") {

            public void run() {
                do {
                    try {
                        // blocks while waiting for the phone to disconnect
                        mConnectionProblemSemaphore.acquire();

                        // if here, a connection problem must have occurred
                        // if this was caused by someone calling disconnect()
                        // then
                        // don't try to reconnect; just tear down the threads
                        // and exit
                        if (PebbleConnection.getDesiredConnectionState() != Constants.PebbleConnectionState.CONNECTED_AND_PAIRED) {
                            stopAllCommunicationThreads();
                            continue;
                        }

                        // With reconnection off, the loss becomes a failure broadcast, so
                        // listeners see the link end instead of waiting for a retry.
                        if (!mPreferences.shouldReconnect()) {
                            DebugUtils.wlog("PblAndroid", "Reconnection is disabled!");
                            stopAllCommunicationThreads();
                            handleConnectionFailed();
                            continue;
                        }

                        if (gotShutdownSignal) {

                            return;
                        }

                        DebugUtils.wlog("PblAndroid",
                                "Attempting to reconnect with device: " + mMostRecentPebble);
                        reconnect();

                    } catch (InterruptedException e) {
                        DebugUtils.wlog("PblAndroid",
                                "Connection nanny thread was interrupted");

                        // An interrupt that arrives outside shutdown is ignored, and the loop
                        // waits on the semaphore again.
                        if (gotShutdownSignal) {
                            return;
                        }

                    }
                } while (true);

            }
        };

        nannyThread.start();
        return nannyThread;
    }

    private void signalConnectionChanged() {
        signalConnectionChanged(null);
    }

    /**
     * States are sent as enum ordinals, so receivers must decode them with the same
     * Constants.PebbleConnectionState order. Reordering that enum changes the meaning of these
     * extras.
     */
    private void signalConnectionChanged(String deviceBtAddressToReport,
            Constants.PebbleConnectionState actualConnectionState,
            Constants.PebbleConnectionState desiredConnectionState) {
        DebugUtils.elog("PblAndroid", mMostRecentPebble + "ActualConnectionState="
                + actualConnectionState.getDisplayName() + ", DesiredConnectionState="
                + desiredConnectionState.getDisplayName());
        DebugUtils.debugLogDomain(AppConfig.DebugDomain.BT, actualConnectionState.toString());

        Intent intent = new Intent("com.elmetor.action.CONNECTION_CHANGED");
        intent.putExtra("com.elmetor.action.CONNECTION_CHANGED.actual_state", actualConnectionState.ordinal());
        intent.putExtra("com.elmetor.action.CONNECTION_CHANGED.desired_state", desiredConnectionState.ordinal());
        // Address precedence: the given address, else the connected device's address, else no
        // address extra at all.
        if (deviceBtAddressToReport == null) {
            if (PebbleConnection.getConnectedDevice() != null) {
                intent.putExtra("com.elmetor.action.CONNECTION_CHANGED.device_bt_address",
                        PebbleConnection.getConnectedDevice().getAddress());
            }
        } else {
            intent.putExtra("com.elmetor.action.CONNECTION_CHANGED.device_bt_address", deviceBtAddressToReport);
        }
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    private void signalConnectionChanged(String deviceBtAddressToReport) {
        signalConnectionChanged(deviceBtAddressToReport, PebbleConnection.getActualConnectionState(),
                PebbleConnection.getDesiredConnectionState());
    }

    private void signalConnected() {
        signalConnected(null);
    }

    private void signalConnected(String deviceBtAddressToReport) {
        Intent intent = new Intent("com.elmetor.action.CONNECTED");
        // Same address precedence as the state-change signal: the given address, else the
        // connected device's, else none.
        if (deviceBtAddressToReport == null) {
            if (PebbleConnection.getConnectedDevice() != null) {
                intent.putExtra("com.elmetor.action.CONNECTED.device_bt_address",
                        PebbleConnection.getConnectedDevice().getAddress());
            }
        } else {
            intent.putExtra("com.elmetor.action.CONNECTED.device_bt_address", deviceBtAddressToReport);
        }
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    private void signalConnectionFailed(String deviceBtAddressToReport) {
        Intent intent = new Intent("com.elmetor.action.CONNECTION_FAILED");
        // Unlike the other signals, a null address is sent as an empty string rather than left
        // out, so this extra is always present.
        if (deviceBtAddressToReport == null) {
            intent.putExtra("com.elmetor.action.CONNECTION_FAILED.device_bt_address", "");
        } else {
            intent.putExtra("com.elmetor.action.CONNECTION_FAILED.device_bt_address", deviceBtAddressToReport);
        }
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Announces a pending pairing by putting DISCONNECTED_AND_PAIRING_REQUESTED into the intent as
     * the desired state. The desired state stored in PebbleConnection is left unchanged.
     */
    private void signalInitPairing(String btAddressOfTarget) {
        signalConnectionChanged(btAddressOfTarget, PebbleConnection.getActualConnectionState(),
                Constants.PebbleConnectionState.DISCONNECTED_AND_PAIRING_REQUESTED);
    }

    /**
     * IDLE means the next byte starts a new frame header. WAIT_FOR_MORE_DATA means
     * mReassemblyBuffer holds a partial frame.
     */
    private enum SocketState {
        IDLE, WAIT_FOR_MORE_DATA
    }

    /**
     * Chooses the connection path in PebbleConnectorThread. API 17 and 18 (Android 4.2 and 4.3)
     * and API 19 and later manage bonding before connecting; earlier versions skip bonding and
     * cancel discovery instead.
     */
    private enum ANDROID_VERSION_CLASS {
        PRE_JELLYBEAN_4243, JELLYBEAN_4243, KITKAT_OR_LATER
    }

    /**
     * Runs one attempt sequence for one address. It listens for pairing callbacks while active,
     * bonds if needed and opens the socket with retries. It then either hands the socket to
     * handleConnectionEstablished or aborts through handleConnectionFailed, and it also receives
     * discovery callbacks for the adapter-restart state.
     */
    private class PebbleConnectorThread extends Thread implements IBluetoothDiscoveryListener,
            IBluetoothPairingStateListener {

        private final int mThreadUid;
        private final String mBtDeviceAddr;
        private final int mNRetries;

        /**
         * Set at the start of run() and read only by this thread afterwards.
         */
        private ANDROID_VERSION_CLASS mAndroidVersion;

        // workaround state: the Android 4.2 BT stack will sometimes crash.
        // we need to restart bluetooth, and trigger a BT discovery before
        // trying to connect again.
        private boolean mAttemptBtRestart = false;
        private long mLastBTDiscoveryTime = 0;

        private String mDebugState = "init";

        /**
         * Marker thrown by diagnoseConnectionFailure when the failing stack frame points at a bad
         * pairing. It is only reported, and the retry loop carries on.
         */
        class BadPairingException extends Exception {
        }

        public PebbleConnectorThread(String btDeviceAddr, int nRetries, int uid) {
            super("BtConnector_" + uid);
            mThreadUid = uid;
            mBtDeviceAddr = btDeviceAddr;
            mNRetries = nRetries;

            ilog("PebbleConnectorThread()");
            // Registered for dumpDebugConnectorThreads(). The weak reference does not keep a
            // finished thread alive.
            sDebugConnectorThreadSet.add(new WeakReference<>(this));
            setDebugState("constructed");
            mDebugCreationTimestampMillis = System.currentTimeMillis();
        }

        private void setDebugState(String state) {
            mDebugState = state;
            ilog("setDebugState: " + state);
        }

        public String getDebugInfo() {
            // Locks on the shared formatter because it and sDebugDate are mutable statics used by
            // every connector thread, and SimpleDateFormat keeps internal state between calls.
            synchronized (DEBUG_DATETIME_FORMATTER) {
                sDebugDate.setTime(mDebugCreationTimestampMillis);
                return getName() + ": interrupted = " + isInterrupted() + " created = "
                        + DEBUG_DATETIME_FORMATTER.format(sDebugDate) + " mDebugState = '" + mDebugState + "'";
            }
        }

        private String getMessageForLog(String msg) {
            // Prefixes every log line with this thread's uid, so lines from several connector
            // threads can be told apart.
            return "(" + mThreadUid + ") " + msg;
        }

        private void vlog(String msg, Throwable tr) {
            DebugUtils.vlog("PblAndroid", getMessageForLog(msg), tr);
        }

        private void ilog(String msg, Throwable tr) {
            DebugUtils.ilog("PblAndroid", getMessageForLog(msg), tr);
        }

        private void dlog(String msg, Throwable tr) {
            DebugUtils.dlog("PblAndroid", getMessageForLog(msg), tr);
        }

        private void wlog(String msg, Throwable tr) {
            DebugUtils.wlog("PblAndroid", getMessageForLog(msg), tr);
        }

        private void elog(String msg, Throwable tr) {
            DebugUtils.elog("PblAndroid", getMessageForLog(msg), tr);
        }

        private void vlog(String msg) {
            DebugUtils.vlog("PblAndroid", getMessageForLog(msg));
        }

        private void ilog(String msg) {
            DebugUtils.ilog("PblAndroid", getMessageForLog(msg));
        }

        private void dlog(String msg) {
            DebugUtils.dlog("PblAndroid", getMessageForLog(msg));
        }

        private void wlog(String msg) {
            DebugUtils.wlog("PblAndroid", getMessageForLog(msg));
        }

        private void elog(String msg) {
            DebugUtils.elog("PblAndroid", getMessageForLog(msg));
        }

        @Override
        public void interrupt() {
            // Keeps the standard interrupt behavior and only adds a log line. The attempt loop
            // notices the flag at its isInterrupted checks, sleeps and bond waits.
            super.interrupt();

            String msg = "ConnectorThread received interrupt signal";
            ilog(msg);
        }

        @Override
        public void run() {

            // The version class is computed once per thread; API 17 and 18 share one class.
            if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                mAndroidVersion = ANDROID_VERSION_CLASS.JELLYBEAN_4243;
            } else if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mAndroidVersion = ANDROID_VERSION_CLASS.JELLYBEAN_4243;
            } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                mAndroidVersion = ANDROID_VERSION_CLASS.KITKAT_OR_LATER;
            } else {
                mAndroidVersion = ANDROID_VERSION_CLASS.PRE_JELLYBEAN_4243;
            }

            // The pairing listener stays attached for the whole attempt so that bond callbacks can
            // wake manageBondingBlocking. It is removed before the mutex is released.
            BluetoothSystemReceiver.attachDirectRefPairingStateListener(this);

            runAnyVersion();

            BluetoothSystemReceiver.removeDirectRefPairingStateListener(this);

            // EXIT STATE
            // as soon as we move to ConnectorThreads "exit state", free the
            // connection mutex
            mConnectionInProgress.set(false);
            setDebugState("complete");
        }

        /**
         * Loops until connected, interrupted or out of attempts. Every return either establishes
         * the link or goes through abortConnectionThread, except the early return for an address
         * that cannot be resolved.
         */
        private void runAnyVersion() {

            setDebugState("runAnyVersion() for version class: " + mAndroidVersion);
            // The backoff starts at the preference value in seconds, converted to milliseconds.
            // For example, 2 seconds gives a first wait of 2000 ms.
            long nextRetryTime = mPreferences.getInitialBackoffSeconds() * 1000l;
            int nRetries = mNRetries;
            // Counts failed attempts; the loop allows nRetries + 1 attempts in all.
            int nAttempts = 0;

            BluetoothDevice btDevice = PebbleBluetoothAdapter.getRemoteDevice(mBtDeviceAddr);

            // An address the adapter cannot resolve ends the thread without a failure broadcast;
            // run() then only releases the mutex.
            if (btDevice == null) {
                wlog("Failed to obtain device with address: " + mBtDeviceAddr);
                setDebugState("no device");
                return;
            }

            // requestedBond keeps its value across loop iterations, so pairing is requested at
            // most once per thread. Finding the device unbonded again after that ends the attempt.
            boolean requestedBond = false;
            // Passed to every abortConnectionThread call; false on versions before 4.2.
            boolean resetState = true;

            if (mAndroidVersion == ANDROID_VERSION_CLASS.PRE_JELLYBEAN_4243) {
                resetState = false;
            }

            while (true) { // outer loop during which we attempt connection

                BluetoothSocket btSocket;

                setDebugState("connecting to device: " + mBtDeviceAddr);
                ilog("bondState = " + btDevice.getBondState() + " address = " + btDevice.getAddress() + " class = "
                        + btDevice.getBluetoothClass() + " name = " + btDevice.getName());

                btSocket = null;

                // Bond handling runs only on the 4.2/4.3 and API 19+ paths.
                if (mAndroidVersion == ANDROID_VERSION_CLASS.JELLYBEAN_4243
                        || mAndroidVersion == ANDROID_VERSION_CLASS.KITKAT_OR_LATER) {

                    // A bond that is already in progress is waited out without sending a new
                    // request.
                    if (btDevice.getBondState() == BluetoothDevice.BOND_BONDING) {
                        setDebugState("bonding");
                        boolean bonded = manageBondingBlocking(btDevice);
                        if (!bonded) {
                            abortConnectionThread(btSocket, resetState);
                            return;
                        }
                    } else if (btDevice.getBondState() == BluetoothDevice.BOND_NONE) {
                        setDebugState("not bonded");
                        if (requestedBond) {
                            abortConnectionThread(btSocket, resetState);
                            return;
                        }
                        requestedBond = true;

                        setDebugState("attempting to pair");
                        BluetoothCompatibilityHacks.pairDevice(btDevice);

                        try {
                            setDebugState("Initialised pairing, waiting " + PAIRING_REQUEST_POST_INIT_DELAY_MILLIS
                                    + " milliseconds continuing...");
                            Thread.sleep(PAIRING_REQUEST_POST_INIT_DELAY_MILLIS);
                        } catch (InterruptedException e) {
                            dlog("Interrupted while in post-bond-request delay; bailing out early");
                            abortConnectionThread(btSocket, resetState);
                            return;
                        }

                        // Broadcast only after the request is made, so listeners learn that
                        // pairing is pending for this address.
                        signalInitPairing(btDevice.getAddress());

                        boolean bonded = manageBondingBlocking(btDevice);
                        if (!bonded) {
                            abortConnectionThread(btSocket, resetState);
                            return;
                        }
                    }
                }

                try {

                    // A running discovery slows down connection attempts, so the older path
                    // cancels it first.
                    if (mAndroidVersion == ANDROID_VERSION_CLASS.PRE_JELLYBEAN_4243) {
                        setDebugState("cancelDiscovery");
                        PebbleBluetoothAdapter.cancelDiscovery();
                    }

                    setDebugState("createRfcommSocketToServiceRecord");
                    // This socket finds the channel by looking up Constants.SPP_UUID through SDP.
                    // connectWithCompatHackFallback may replace it with a raw-channel socket when
                    // that lookup fails.
                    btSocket = btDevice.createRfcommSocketToServiceRecord(Constants.SPP_UUID);

                    // Interrupt checks around the blocking connect let disconnect() stop the
                    // thread just before or just after a slow connect, without handing over a
                    // socket.
                    if (isInterrupted()) {
                        ilog("Caught 'interrupt' signal before connect");
                        abortConnectionThread(btSocket, resetState);
                        return;
                    }

                    // the fallback may replace the socket, so pass it by reference
                    AtomicReference<BluetoothSocket> socketReference = new AtomicReference<>(btSocket);
                    connectWithCompatHackFallback(btDevice, socketReference);
                    // now get it back
                    btSocket = socketReference.get();

                    // connectWithCompatHackFallback returns normally when it is interrupted after
                    // a failed first connect, leaving a closed socket. This check catches that
                    // case before it is treated as success.
                    if (isInterrupted()) {
                        ilog("Caught 'interrupt' signal after connect");
                        abortConnectionThread(btSocket, resetState);
                        return;
                    }

                    // Hands the socket to the stream threads. After this the thread ends and run()
                    // releases the mutex.
                    handleConnectionEstablished(btSocket);
                    // EXIT STATE OK
                    return;

                } catch (IOException e) {
                    wlog("Connect call failed on bluetooth socket", e);
                    setDebugState("IOException");

                    try {
                        // Only classifies and logs. A BadPairingException is reported through
                        // PebbleApplication, and then the normal retry path continues.
                        diagnoseConnectionFailure(e);
                    } catch (BadPairingException bpe) {
                        setDebugState("BadPairingException");
                        wlog("BadPairingException");
                        PebbleApplication.sendExceptionToHockeyApp(bpe);
                    }

                    if (btSocket != null) {
                        try {
                            btSocket.close();
                        } catch (IOException e2) {
                            wlog("Encountered an error while cleaning up a failed connection attempt", e2);
                        }
                    }

                    if (isInterrupted()) {
                        dlog("Connect attempt interrupted @ before backoff. Terminating connection loop.");
                        abortConnectionThread(btSocket, resetState);
                        return;
                    }

                    // last attempt failed
                    if (nAttempts++ >= nRetries) {
                        // EXIT STATE ERROR
                        dlog("Connect attempt failed, Exceeded max retries (" + nRetries
                                + "). Terminating connection loop.");
                        // The post-increment compares the old count. With nRetries = 2, the
                        // failures at counts 0 and 1 back off and retry, and the third failure, at
                        // count 2, ends here.
                        abortConnectionThread(btSocket, resetState);
                        return;
                    }

                    elog("Connection attempt failed " + mBtDeviceAddr);
                    try {
                        dlog("Connect attempt failed, waiting " + nextRetryTime + " milliseconds before retrying...");
                        setDebugState("backoff: " + nextRetryTime);
                        Thread.sleep(nextRetryTime);
                    } catch (InterruptedException e2) {
                        dlog("Interrupted while in connect exponential backoff; bailing out early");
                        abortConnectionThread(btSocket, resetState);
                        return;
                    }
                    // exponential backoff, capped
                    nextRetryTime *= 2;
                    // Doubles the wait up to the 15-minute cap, and a value of exactly 16000 ms
                    // becomes 32000. With a 1-second start the waits are 1000, 2000, 4000, 8000,
                    // then 32000, 64000 and so on up to 900000 ms.
                    nextRetryTime = Math.min(nextRetryTime, MAX_RECONNECT_BACKOFF_INTERVAL_MS);
                    if (nextRetryTime == 16000) {
                        nextRetryTime = 32000;
                    }
                }

            }
        }

        /**
         * Common exit for every failed path. It closes the socket if one exists and optionally
         * resets both stored states. handleConnectionFailed then runs disconnect(false), which
         * also sets both states to disconnected and sends the failure broadcasts.
         */
        private void abortConnectionThread(BluetoothSocket s, boolean resetState) {
            ilog("Cancel: attempting to close socket");
            setDebugState("abortConnectionThread closing socket");
            if (s != null) {
                try {
                    s.close();
                } catch (IOException e) {
                    wlog("Caught exception while tearing down the Bluetooth socket");
                }
            }
            if (resetState) {
                PebbleConnection.setDesiredConnectionState(Constants.PebbleConnectionState.DISCONNECTED_AND_PAIRED);
                PebbleConnection.setActualConnectionState(Constants.PebbleConnectionState.DISCONNECTED_AND_PAIRED);
            }
            handleConnectionFailed();
            setDebugState("abortConnectionThread complete");
        }

        /**
         * Classifies the failure by the method names in the top frames of the exception's stack. A
         * stack shorter than two frames makes the index fail inside the try, and that failure is
         * only logged.
         */
        private void diagnoseConnectionFailure(IOException e) throws BadPairingException {
            try {
                StackTraceElement[] exStack = e.getStackTrace();
                if (exStack[1].getMethodName().equals("waitSocketSignal")) {
                    dlog("> diagnoseConnectionFailure: dodgy pairing:\n", e);
                    throw new BadPairingException();
                } else if (exStack[1].getMethodName().equals("readInt")) {
                    dlog("> diagnoseConnectionFailure: device not available");
                } else if (exStack[0].getMethodName().equals("connectNative")) {
                    dlog("> diagnoseConnectionFailure: device not available (after SDP workaround)");
                } else {
                    dlog("> diagnoseConnectionFailure: unknown: -");
                    for (int i = 0; i < exStack.length; i++) {
                        dlog("> " + i + ": " + exStack[i].getMethodName() + " (" + exStack[i].getLineNumber() + ")");
                    }
                }
            } catch (BadPairingException bpe) {
                // Rethrown explicitly because the general Exception catch below would otherwise
                // swallow it.
                throw bpe;
            } catch (Exception ee) {
                dlog("> diagnoseConnectionFailure failed internally: ", e);
            }
        }

        /**
         * Tries the given socket first; if that fails, it closes it. On API 17, or when the
         * message reports failed service discovery, it retries once with a raw RFCOMM socket from
         * BluetoothCompatibilityHacks. The new socket is stored in socketRef only after its
         * connect succeeds.
         */
        private void connectWithCompatHackFallback(BluetoothDevice btDevice, AtomicReference<BluetoothSocket> socketRef)
                throws IOException {
            BluetoothSocket connectSocket = socketRef.get();
            try {
                setDebugState("cwchf socket.connect() btSocket.isConnected() = " + connectSocket.isConnected());
                connectSocket.connect();
            } catch (IOException e) {
                setDebugState("cwchf IOException: closing socket");
                connectSocket.close();
                setDebugState("cwchf closed");

                // When interrupted it returns without throwing, and the caller's isInterrupted
                // check after the call handles it.
                if (isInterrupted()) {
                    dlog("isInterrupted after 1st attempt in cwchf; returning", e);
                } else if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.JELLY_BEAN_MR1
                        || String.valueOf(e.getMessage()).startsWith("Service discovery failed")
                        || String.valueOf(e.getMessage()).startsWith("Unable to start Service Discovery")) {
                    // fall back to a raw RFCOMM connection, which doesn't
                    // use SDP
                    dlog("SDP Workaround?", e);
                    // String.valueOf turns a null message into the text "null", so the prefix
                    // tests cannot throw. The raw socket skips the SDP lookup that failed.
                    connectSocket = BluetoothCompatibilityHacks.createRawRfcommSocket(btDevice);

                    if (connectSocket != null) {
                        setDebugState("cwchf socket.connect() from IOE");
                        try {
                            connectSocket.connect();
                        } catch (IOException e2) {
                            connectSocket.close();
                            throw e2;
                        }

                        socketRef.set(connectSocket);
                    } else {
                        setDebugState("rethrow");
                        throw e;
                    }
                } else {
                    throw e;
                }
            } catch (NullPointerException npe) {

                // an NPE can be thrown inside the bluetooth stack
                elog("Failed to connect to socket with exception.", npe);
                // NullPointerExceptions from inside connect are turned into IOException, so the
                // retry loop in runAnyVersion treats them as an ordinary failed attempt.
                throw new IOException("Failed to connect to socket");
            }

        }

        void handleAndroid42BluetoothCrash(long nextRetryTime) {
            // the Android 4.2 BT stack will sometimes crash.
            // we need to restart bluetooth, and trigger a BT discovery before
            // trying to connect again.

            if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.JELLY_BEAN_MR1
                    && mPreferences.shouldRestartBluetoothOnAndroid42()) {
                long cur_time = System.currentTimeMillis();
                // only perform scanning if the retry delay is at least 30 seconds
                if (nextRetryTime >= 30000) {
                    // if 1 hour has elapsed since the last discovery, or if
                    // mLastBTDiscoveryTime is 0,
                    // then invoke discovery to restart the BT
                    if ((cur_time - mLastBTDiscoveryTime) >= INTERVAL_BETWEEN_BT_DISCOVERY_ATTEMPTS) {
                        wlog("Detecting if Android 4.2 BT stack is crashed.  Starting discovery to find a Pebble.");

                        mLastBTDiscoveryTime = cur_time;
                        BluetoothSystemReceiver.attachDirectRefDiscoveryListener(this);
                        PebbleBluetoothAdapter.startDiscovery();
                    }
                }
            }
        }

        @Override
        public void onEntDiscovered(BTEntity ent) {

            // Flags an adapter restart only when the discovered entity is this thread's device and
            // its reported RSSI is negative.
            if (ent.btAddressString().equals(mBtDeviceAddr)) {
                if (ent.getRssi() < 0) {
                    mAttemptBtRestart = true;
                    wlog("Will attempt BT restart because we discovered " + mBtDeviceAddr + " with RSSI: "
                            + (int) ent.getRssi());
                } else {
                    wlog("Skipping BT restart because we discovered " + mBtDeviceAddr + " with RSSI: "
                            + (int) ent.getRssi());
                }
            }
        }

        @Override
        public void onStartedBasicScan() {

        }

        @Override
        public void onFinishedBasicScan() {
            // Ends the discovery subscription and, if flagged, restarts the adapter once, clearing
            // the flag before the restart.
            BluetoothSystemReceiver.removeDirectRefDiscoveryListener(this);
            if (mAttemptBtRestart) {
                wlog("Restarting BT.");
                mAttemptBtRestart = false;
                PebbleBluetoothAdapter.disableEnableAdapter();
            }

        }

        /**
         * Runs on the connector thread, and the order matters. The socket and state are stored
         * first, and the release gate is set before the stream threads start. The broadcasts and
         * the listener call come after both threads are running.
         */
        private void handleConnectionEstablished(BluetoothSocket btSocket) {

            dlog("I connected!");
            PebbleConnection.setActualConnectionState(Constants.PebbleConnectionState.CONNECTED_AND_PAIRED);
            mBluetoothSocket = btSocket;
            // Remembers the device's address in preferences as the last connected device.
            mPreferences.setLastConnectedPebble(btSocket.getRemoteDevice().getAddress());

            // if we are Onboarding, then record a successful onboarding
            OnboardingRecords.onboardingRecords().amendWithPaired(btSocket.getRemoteDevice().getAddress());
            OnboardingRecords.onboardingRecords().amendWithConnected(btSocket.getRemoteDevice().getAddress());

            InputStream inputStream;
            try {
                inputStream = btSocket.getInputStream();
                mInputThread = new PebbleInputThread(inputStream);
            } catch (IOException e2) {
                elog("Unable to acquire input stream", e2);
            }

            OutputStream outputStream;
            try {
                outputStream = btSocket.getOutputStream();
                mOutputThread = new PebbleOutputThread(outputStream);
            } catch (IOException e2) {
                elog("Unable to acquire output stream", e2);
            }

            // Set before the threads start, so a stream thread that fails at once can still
            // release the semaphore and wake the monitor.
            mAllowReleaseSemaphore.set(true);

            mOutputThread.start();
            mInputThread.start();

            signalConnectionChanged(btSocket.getRemoteDevice().getAddress());
            signalConnected();

            // The listener runs on this connector thread, before run() releases the mutex.
            mConnectionStateListener.onConnectionEstablished(BluetoothConnectionManager.this);

            sendConnectionBroadcast();

            DataLogSessionManager.reportOpenSessionIds();
        }

        @Override
        public void onEntGotNewlyReportedUuid(BTEntity ent, ParcelUuid uuid) {

        }

        // IBluetoothPairingStateListener

        @Override
        public void onPairingInitiated(String btAddress) {

        }

        /**
         * The cancel, pair and unpair callbacks all just wake a bond wait for this address.
         * manageBondingBlocking then reads the real bond state itself.
         */
        @Override
        public void onPairingCancelled(String btAddress) {
            notifyBondingStateChange(btAddress);
        }

        @Override
        public void onPairedWith(String btAddress) {
            notifyBondingStateChange(btAddress);
        }

        @Override
        public void onUnPairedWith(String btAddress) {
            notifyBondingStateChange(btAddress);
        }

        /**
         * Blocks while the device is BOND_BONDING. It returns true once bonded, after a 500 ms
         * pause on API 19 and later, and false if the state falls back to BOND_NONE or the thread
         * is interrupted. Each wait lasts at most 5 s and ends early on a notify, so a missed
         * notification only delays the result.
         */
        private boolean manageBondingBlocking(BluetoothDevice btDevice) {

            boolean success = false;
            setDebugState("manageBondingBlocking()");

            long nextRetryTime = BONDING_WAIT_TIME_MILLIS; // 5 seconds
            do {
                // wait/handle actions
                if (isInterrupted()) {
                    dlog("interrupted");
                    break;
                }

                if (btDevice.getBondState() == BluetoothDevice.BOND_BONDING) {

                    try {
                        // wait until woken by a bond state change or the
                        // timeout elapses
                        synchronized (mBondNotifier) {
                            // wait() throws InterruptedException if the thread is interrupted
                            // while waiting, and that ends the bond wait with false.
                            mBondNotifier.wait(nextRetryTime);
                        }
                    } catch (InterruptedException e) {
                        dlog("interrupted during bond wait");
                        break;
                    }
                } else if (btDevice.getBondState() == BluetoothDevice.BOND_NONE) {
                    // if we arrive here, we're no longer in waitBonding
                    // if we originally made a request and transitioned to
                    // bonding,
                    // then we went unbonded
                    // this may be that the user cancelled the request

                    dlog("whileBonding: BOND_NONE");
                    return false;

                } else if (btDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                    // if we arrive here, we're bonded!
                    // on kitkat devices, we pause briefly first

                    dlog("whileBonding: BOND_BONDED");

                    if (mAndroidVersion == ANDROID_VERSION_CLASS.KITKAT_OR_LATER) {
                        try {
                            setDebugState("KitKat post-bond hack sleep...");
                            Thread.sleep(KITKAT_PAIRED_CONNECT_DELAY_HACK_MILLIS);
                        } catch (InterruptedException e) {
                            dlog("interrupted during KitKat post-bond wait");
                            break;
                        }
                    }

                    success = true;
                    break;
                }
            } while (true);

            return success;
        }

        private void notifyBondingStateChange(String btAddress) {
            // Events for other devices are ignored. notify() wakes the connector thread if it is
            // waiting in manageBondingBlocking.
            if (btAddress.equals(mBtDeviceAddr)) {
                dlog("notifyBondingStateChange() for this device");
                synchronized (mBondNotifier) {
                    mBondNotifier.notify();
                }
            }
        }

        /**
         * Monitor shared by manageBondingBlocking and notifyBondingStateChange. A notify with no
         * waiter is lost, which the timed wait covers.
         */
        private final Object mBondNotifier = new Object();

        /**
         * Set in the constructor and shown by getDebugInfo().
         */
        private long mDebugCreationTimestampMillis;

    }

    /**
     * Logs every connector thread that is still reachable and removes entries whose thread has
     * been garbage collected. connect() calls it before every attempt.
     */
    public static void dumpDebugConnectorThreads() {
        DebugUtils.ilog("PblAndroid", ">> Dumping all Connector threads..");
        synchronized (sDebugConnectorThreadSet) {
            for (Iterator<WeakReference<PebbleConnectorThread>> iter = sDebugConnectorThreadSet.iterator(); iter
                    .hasNext();) {
                WeakReference<PebbleConnectorThread> ref = iter.next();
                PebbleConnectorThread thread = ref.get();
                if (thread == null) {
                    DebugUtils.ilog("PblAndroid", ">>> gcd -> removed");
                    iter.remove();
                    continue;
                }
                DebugUtils.ilog("PblAndroid", ">>> " + thread.getDebugInfo());
            }
        }
        DebugUtils.ilog("PblAndroid", ">> end dump of Connector threads..");
    }

    /**
     * Frames the byte stream. Each frame is a 2-byte big-endian payload length, a 2-byte endpoint
     * id and the payload, so a frame is the payload length plus 4 bytes. Frames split across reads
     * are collected in mReassemblyBuffer, and several frames in one read are split off one by one.
     */
    private class PebbleInputThread extends PebbleStreamThread {
        /**
         * Largest frame that can be reassembled. Each read takes at most 4096 bytes, so a frame
         * may span several reads.
         */
        static private final int BUFFER_CAPACITY = 8096;
        private final InputStream mInputStream;
        private SocketState mState = SocketState.IDLE;
        /**
         * Bytes still missing from the frame in mReassemblyBuffer; meaningful only in
         * WAIT_FOR_MORE_DATA.
         */
        private int mRemainingMessageLength = 0;
        private final ByteBuffer mReassemblyBuffer;

        public PebbleInputThread(InputStream inputStream) {
            super("BtInput");
            mInputStream = inputStream;
            mReassemblyBuffer = ByteBuffer.allocate(BUFFER_CAPACITY);
        }

        private void onIdle(ByteBuffer in) {
            // Fewer than 2 bytes cannot hold the length field, so they are dropped.
            if (in.remaining() < 2) {
                in.position(in.limit());
            } else {
                // if we have enough data, read the length of the message
                // from the header and create a buffer of that size
                in.mark(); // save for later
                // Example: header bytes 00 05 give a payload length of 5 and a messageLength of 9,
                // counting the 4 header bytes. The mark/reset pair leaves the header in place for
                // getEndpoint.
                int messageLength = 4 + (in.getShort() & 0xffff); // unsigned
                in.reset();

                int inRemaining = in.remaining();
                if (messageLength < 1) {
                    // zero-length messages are weird
                    DebugUtils.wlog("PblAndroid", getName()
                            + ": Received zero-legth message");
                } else if (messageLength > BUFFER_CAPACITY) {
                    // nothing we can do, we don't have a buffer big
                    // enough
                    DebugUtils.wlog("PblAndroid", getName()
                            + ": Discarded over-sized message: " + String.valueOf(messageLength));
                    // Drops only what is left of this read.
                    in.position(in.limit());
                } else if (messageLength > inRemaining) {
                    // we have a partial message that needs reassembling
                    mRemainingMessageLength = messageLength - inRemaining;
                    // Example: a 9-byte frame with 6 bytes in this read stores those 6 bytes,
                    // limits the buffer to 9 and waits for 3 more.
                    mReassemblyBuffer.clear();
                    mReassemblyBuffer.limit(messageLength);
                    mReassemblyBuffer.put(in);
                    mState = SocketState.WAIT_FOR_MORE_DATA;
                } else {
                    // whole message received, send it off directly
                    ByteBuffer msgBuffer = in.duplicate();

                    // if we get multiple messages, we do a lot more
                    // work here
                    if (messageLength < inRemaining) {
                        // The duplicate is limited to this frame and the source moves past it, so
                        // the loop in run() parses the next frame from the same read.
                        msgBuffer.limit(msgBuffer.position() + messageLength);
                        in.position(msgBuffer.limit());
                    } else {
                        in.position(in.limit());
                    }
                    handle(msgBuffer);
                }
            }
        }

        /**
         * Takes only the missing bytes. Continuing the example, a 5-byte read gives min(5, 3) = 3
         * bytes, completes the 9-byte frame and leaves 2 bytes for onIdle. The buffer is rewound
         * to 0 before handle so that getEndpoint reads the header.
         */
        private void onMoreData(ByteBuffer in) {
            int amount_to_read = Math.min(in.remaining(), mRemainingMessageLength);
            byte[] data_read = new byte[amount_to_read];
            in.get(data_read);
            mReassemblyBuffer.put(data_read);
            mRemainingMessageLength -= amount_to_read;
            if (mRemainingMessageLength == 0) {
                mReassemblyBuffer.position(0);
                handle(mReassemblyBuffer);
                mState = SocketState.IDLE;
            }
        }

        /**
         * Reads until shutdown, end of stream or a stream error, then reports the loss. shouldDie
         * and the interrupt flag are checked only between reads, and an exit through a read error
         * reports wasInterrupted as false.
         */
        @Override
        public void run() {

            boolean wasInterrupted = false;

            READ_LOOP: while (shouldDie == false) {

                if (Thread.currentThread().isInterrupted() || shouldDie) {
                    DebugUtils.ilog("PblAndroid", getName() + ": interrupted");
                    wasInterrupted = true;
                    break READ_LOOP;
                }

                try {
                    byte[] buffer = new byte[4096];
                    // Read the incoming stream
                    int bytesReceived = mInputStream.read(buffer); // blocks
                    // End of stream becomes an IOException subclass, so it leaves the loop through
                    // the same catch as other stream errors.
                    if (bytesReceived == -1) {
                        // EOF on the inputstream
                        throw new RfcommStreamTerminatedException();
                    }
                    if (bytesReceived < 1) {
                        continue READ_LOOP; // not yet enough data for use
                    }

                    ByteBuffer in = ByteBuffer.wrap(buffer, 0, bytesReceived);

                    // The whole read is processed here; each state handler consumes bytes from in.
                    while (in.hasRemaining()) {
                        switch (mState) {
                            case IDLE:
                                onIdle(in);
                                break;
                            case WAIT_FOR_MORE_DATA:
                                onMoreData(in);
                                break;
                            default:
                                DebugUtils.elog("PblAndroid", getName()
                                        + ": I shouldn't have ever gotten here; I see problems!");
                        }
                    }

                } catch (IOException ioe) {
                    DebugUtils.elog("PblAndroid", getName()
                            + ": Caught an exception while waiting to read from the socket", ioe);
                    DebugUtils.wlog("PblAndroid", getName() + ": aaIaa: " + ioe);
                    break;
                } catch (NullPointerException npe) {
                    DebugUtils.elog("PblAndroid", getName()
                            + ": A NPE was thrown somewhere in the Android OS' bluetooth stack. Uh-oh.", npe);
                    DebugUtils.wlog("PblAndroid", getName() + ": bbIbb: " + npe);
                    break;
                }
            }

            DebugUtils.ilog("PblAndroid", getName() + ": PebbleInputThread ending..");

            // An interrupted exit never wakes the monitor; an exit through an error or end of
            // stream may.
            handleConnectionLost(wasInterrupted);
        }

        /**
         * The developer connection manager gets a duplicate, so its reads do not move buf's
         * position before getEndpoint parses the header. Frames for endpoints with no handler are
         * logged and dropped. Handlers run on this input thread.
         */
        private void handle(ByteBuffer buf) {
            PebbleService.getInstance().getDeveloperConnectionManager()
                    .handlePebbleProtocolFromWatch(buf.duplicate());
            PebbleResponse resp = getEndpoint(buf);
            if (mResponseHandlers.containsKey(resp.getProtocolEndpoint())) {
                PebbleMessageHandler pmh = mResponseHandlers.get(resp.getProtocolEndpoint());
                pmh.handleMessage(resp);
            } else {
                DebugUtils.dlog("PblAndroid",
                        String.format("No handler exists for endpoint %d", resp.getEndpointId()));
            }
        }

        /**
         * Consumes the 4 header bytes and slices the rest, up to the limit, as the body. The
         * length passed on is the payload length, without the header.
         */
        private PebbleResponse getEndpoint(ByteBuffer b) {
            if (b.capacity() < 4) {
                DebugUtils.elog("PblAndroid", "Malformed Pebble protocol message");
            }
            int messageLength = b.getShort() & 0xffff; // chomp
            int endpointId = b.getShort() & 0xffff;
            ByteBuffer body = b.slice();
            return new PebbleResponse(messageLength, endpointId, body);
        }
    }

    /**
     * Writes queued messages one at a time in queue order, flushing after each.
     */
    private class PebbleOutputThread extends PebbleStreamThread {
        private final OutputStream mOutputStream;
        private final BlockingQueue<PebbleMessage> outputMessageQueue;

        public PebbleOutputThread(OutputStream outputStream) {
            super("BtOutput");
            mOutputStream = outputStream;
            outputMessageQueue = new LinkedBlockingQueue<PebbleMessage>(MAX_OUTBOUND_QUEUE_SIZE);
        }

        public boolean sendMessage(PebbleMessage message) {
            // Does not block; returns false when the queue is full.
            return outputMessageQueue.offer(message);
        }

        public void run() {

            boolean wasInterrupted = false;

            // signalShutdown() interrupts take(), which is how this loop normally ends.
            WRITE_LOOP: while (shouldDie == false || Thread.currentThread().isInterrupted() == false) {

                try {
                    // blocks until something is ready
                    PebbleMessage message = outputMessageQueue.take();
                    mOutputStream.write(message.getBytes());
                    mOutputStream.flush();

                } catch (IOException ioe) {
                    DebugUtils.wlog("PblAndroid", getName()
                            + ": Unexpected IOException while sending message", ioe);
                    DebugUtils.wlog("PblAndroid", getName() + ": aaOaa: " + ioe);
                    break;
                } catch (InterruptedException e) {
                    DebugUtils.wlog("PblAndroid", getName()
                            + ": Interrupted while waiting for something to send", e);
                    DebugUtils.wlog("PblAndroid", getName() + ": bbObb: " + e);
                    wasInterrupted = true;
                    break;
                } catch (NullPointerException npe) {
                    DebugUtils.elog("PblAndroid", getName()
                            + ": A NPE was thrown somewhere in the Android OS' bluetooth stack. Uh-oh.", npe);
                    DebugUtils.wlog("PblAndroid", getName() + ": ccOcc: " + npe);
                    break;
                }
            }

            DebugUtils.ilog("PblAndroid", getName() + ": PebbleOutputThread ending..");

            // shouldDie is passed as well, so an exit after signalShutdown never wakes the
            // monitor, even if it came through a write error.
            handleConnectionLost(wasInterrupted || shouldDie);

        }
    }

    /**
     * Shutdown is both a flag and an interrupt. The loops read the flag, and the interrupt wakes a
     * thread blocked in take().
     */
    private abstract class PebbleStreamThread extends Thread {
        protected boolean shouldDie = false;

        public PebbleStreamThread(String threadName) {
            super(threadName);
        }

        public void signalShutdown() {
            DebugUtils.ilog("PblAndroid", getName() + ": signalShutdown()");
            shouldDie = true;
            interrupt();

        }
    }

    /**
     * Marks end of stream on the input, so it is handled like any other read failure.
     */
    private static class RfcommStreamTerminatedException extends IOException {
        private static final long serialVersionUID = 1L;

        public RfcommStreamTerminatedException() {
            super();
        }

        public RfcommStreamTerminatedException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }

        public RfcommStreamTerminatedException(String detailMessage) {
            super(detailMessage);
        }

        public RfcommStreamTerminatedException(Throwable throwable) {
            super(throwable);
        }
    }
}
