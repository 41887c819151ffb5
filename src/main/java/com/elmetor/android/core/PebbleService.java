/*
 * Runs as a long-lived started Android service that owns the watch connection. onCreate builds the
 * connection manager, registers one handler per watch endpoint and wires the local and global
 * broadcast receivers; onDestroy undoes all of that. Commands arrive as intents through
 * onStartCommand and become protocol messages sent through sendMessage. Messages from the watch
 * are dispatched by endpoint to the handlers in registerSystemHandlers, which reply to the watch
 * or rebroadcast what they read as intents. Connection callbacks run the handshake and drive the
 * foreground notification, and long jobs run one at a time on a single-thread executor, each
 * cancelled by a timer if it outlives its timeout.
 */
package com.elmetor.android.core;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.elmetor.android.AppConfig;
import com.elmetor.android.Constants;
import com.elmetor.android.PebbleApplication;
import com.elmetor.android.PebbleModule;
import com.elmetor.android.R;
import com.elmetor.android.comm.BundleTransferTask;
import com.elmetor.android.comm.ConnectionManager;
import com.elmetor.android.comm.Endpoint;
import com.elmetor.android.comm.PebbleCommands;
import com.elmetor.android.comm.PebbleProtocol;
import com.elmetor.android.comm.dev.DeveloperConnectionManager;
import com.elmetor.android.comm.message.AppMessages;
import com.elmetor.android.comm.message.DebugStatsMessageResponse;
import com.elmetor.android.comm.message.LogMessageResponse;
import com.elmetor.android.comm.message.MessageFactory;
import com.elmetor.android.comm.message.NotificationMessageFactory;
import com.elmetor.android.comm.message.PebbleMessage;
import com.elmetor.android.comm.message.PebbleResponse;
import com.elmetor.android.comm.message.PhoneVersionReply;
import com.elmetor.android.comm.message.RegistryColourResponse;
import com.elmetor.android.comm.message.VersionsResponse;
import com.elmetor.android.datalog.DataLogMessageHandler;
import com.elmetor.android.datalog.DataLogSessionManager;
import com.elmetor.android.datalog.legacy.OldDataLogSessionManager;
import com.elmetor.android.events.ConnectionStartedEvent;
import com.elmetor.android.model.CheckFirmwareUpdateResult;
import com.elmetor.android.model.FirmwareUpdateManifest;
import com.elmetor.android.model.LastConnectedPebble;
import com.elmetor.android.model.PebbleBitmap;
import com.elmetor.android.notifications.PebbleAppParcel;
import com.elmetor.android.notifications.PebbleCustomizeApp;
import com.elmetor.android.notifications.PhoneCallStateMachine;
import com.elmetor.android.notifications.SmsNotification;
import com.elmetor.android.receivers.AppLifecycleBroadcastReceiver;
import com.elmetor.android.receivers.AppMessageBroadcastReceiver;
import com.elmetor.android.receivers.MusicNowPlayingReceiver;
import com.elmetor.android.redesign.ui.LaunchActivity;
import com.elmetor.android.ui.webapps.JsKit;
import com.elmetor.android.util.BluetoothCompatibilityHacks;
import com.elmetor.android.util.ByteUtils;
import com.elmetor.android.util.DebugUtils;
import com.elmetor.android.util.HttpUtils;
import com.elmetor.android.util.MusicUtils;
import com.elmetor.android.util.PebblePreferences;
import com.elmetor.android.util.PebbleUtils;
import com.elmetor.android.util.async.PebbleFuture;
import com.elmetor.android.util.collections.BinaryPebbleDictionary;
import com.elmetor.android.util.collections.JsonPebbleDictionary;
import com.elmetor.android.util.collections.PebbleDictionary;
import com.google.common.base.Strings;
import com.google.common.primitives.UnsignedInteger;
import com.squareup.otto.Bus;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;

/**
 * Implements the connection-state listener so that the connection manager created in onCreate
 * calls back into onConnectionEstablished and onConnectionLost.
 */
public class PebbleService extends Service implements ConnectionManager.ConnectionStateListener {

    /**
     * Preference wrapper created in onCreate and shared with the connection manager, the bundle
     * transfer task and the firmware check task.
     */
    private PebblePreferences mPreferences;
    /**
     * Created in onCreate. Every outgoing message and every endpoint handler goes through it, so
     * most methods here need onCreate to have run first.
     */
    private ConnectionManager mConnectionManager;
    /**
     * Enabled in onCreate only when the developer-connection preference is on, and always disabled
     * in onDestroy.
     */
    private DeveloperConnectionManager mDeveloperConnectionManager;
    private MusicUtils mMusicUtils;
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null before creation and
     * after destruction. The broadcast helpers also use it as their context.
     */
    private static PebbleService instance = null;
    private PowerManager mPowerManager;
    /**
     * The service registers itself on this bus in onCreate and posts ConnectionStartedEvent
     * whenever a connect attempt begins.
     */
    private Bus bus = PebbleModule.provideBus();
    private PebbleSysLog sysLog = PebbleModule.providePebbleSysLog();
    /**
     * Futures of tasks submitted through submitTaskWithTimeout, kept so that cancelAllTasks,
     * cancelTask or the timeout timer can cancel them.
     */
    private LinkedList<Future<?>> mActiveTasks = new LinkedList<Future<?>>();
    /**
     * Has a single worker thread, so submitted tasks run one at a time in submission order, and a
     * queued task waits for the one ahead of it.
     */
    private ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    /**
     * Created in onCreate, so it is bound to the looper of the thread that runs onCreate, which
     * for a service is the main thread.
     */
    protected Handler mActivityHandler;

    /**
     * Drops the foreground state and its notification when a connection attempt is reported as
     * failed. It is registered with the local broadcast manager in onCreate.
     */
    private BroadcastReceiver mConnectionFailedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            stopForeground(true);
        }
    };

    /**
     * One id is shared by every foreground notification, so each showNotification call replaces
     * the previous one and teardownConnection can cancel it.
     */
    private static final int NOTIFICATION_ID = 4243;

    /**
     * Read from default shared preferences on every call, so changing the preference reroutes ack
     * and request intents between the two data-logging managers without a restart. Returns false
     * when the key is absent.
     */
    public boolean useOldDataLogging() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_old_datalogging", false);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mPreferences = new PebblePreferences(this);
        // The connection manager must exist before the listener and handlers are attached below,
        // and before any intent reaches onStartCommand.
        mConnectionManager = PebbleModule.provideBtConnectionManager(this, mPreferences);
        mMusicUtils = new MusicUtils(this);
        mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

        // The listener and all endpoint handlers are attached before any connection can be made,
        // so the first messages from the watch already find a handler.
        mConnectionManager.setConnectionStateListener(this);
        registerSystemHandlers(mConnectionManager);

        // Because the receiver must be a singleton and we use the app's context, register the AppLifeCycle broadcast
        // receiver's single instance.
        IntentFilter lifecycleFilter = new IntentFilter("com.elmetor.action.WATCHAPP_STARTED");
        lifecycleFilter.addAction("com.elmetor.action.WATCHAPP_STOPPED");
        // Registers the lifecycle receiver on the local broadcast manager, which is where
        // broadcastStatus sends WATCHAPP_STARTED and WATCHAPP_STOPPED. onDestroy must unregister
        // it from the same manager.
        LocalBroadcastManager.getInstance(this).registerReceiver(AppLifecycleBroadcastReceiver.getCurrentSystemReference().get(), lifecycleFilter);

        // Same for the AppMessage broadcast receiver
        IntentFilter appMessageFilter = new IntentFilter("com.elmetor.action.app.RECEIVE");
        appMessageFilter.addAction("com.elmetor.action.app.RECEIVE_ACK");
        appMessageFilter.addAction("com.elmetor.action.app.RECEIVE_NACK");
        // Registers the AppMessage receiver on the application context instead. This matches the
        // global sendBroadcast used by the APP_MESSAGE handler, and onDestroy unregisters it from
        // the application context too.
        getApplicationContext().registerReceiver(AppMessageBroadcastReceiver.getCurrentSystemReference().get(), appMessageFilter);
        instance = this;
        bus.register(this);
        // When no link is up at creation, the shared connection state is reset to
        // disconnected-and-paired with an unknown desired state, so older values are not reported
        // as current.
        if (!mConnectionManager.isConnected()) {
            PebbleConnection.setConnectedDevice(null);
            PebbleConnection.setActualConnectionState(Constants.PebbleConnectionState.DISCONNECTED_AND_PAIRED);
            PebbleConnection.setDesiredConnectionState(Constants.PebbleConnectionState.UNKNOWN);
        }

        IntentFilter intentFilter = new IntentFilter("com.elmetor.action.CONNECTION_FAILED");
        LocalBroadcastManager.getInstance(this).registerReceiver(mConnectionFailedReceiver, intentFilter);

        mActivityHandler = new Handler();

        mDeveloperConnectionManager = new DeveloperConnectionManager();
        if (mPreferences.getDeveloperConnectionEnabled()) {
            mDeveloperConnectionManager.enable();
        }

        // Open any old-format datalogging sessions that still need upgrading
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to true, so on the first start the old sessions are always opened once to see
        // whether any remain.
        boolean needsUpgrade = prefs.getBoolean("needs_upgrade", true);
        // With the old-logging preference on, old sessions are opened on every start regardless of
        // the upgrade flag.
        if (needsUpgrade || useOldDataLogging()) {
            OldDataLogSessionManager.getInstance().openPersistentSessions(this);
            // Only the session count after opening decides. With one or more sessions left the
            // flag stays true, and the check repeats on the next start.
            if (OldDataLogSessionManager.getInstance().getSessionCount() < 1) {
                // No old sessions are left, so no upgrade is needed anymore
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("needs_upgrade", false);
                editor.apply();
            }
        }

        // The new-format manager is created on every start, whether or not the old one was opened
        // above.
        DataLogSessionManager.createInstance(this);
    }

    @Override
    public void onDestroy() {
        // Disconnects first, then undoes each onCreate registration on the same broadcast manager
        // or context it was made with. Unregistering from a different one would leave the receiver
        // registered, or throw because it was never registered there.
        if (mConnectionManager != null) {
            mConnectionManager.disconnect();
        }
        bus.unregister(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mConnectionFailedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(AppLifecycleBroadcastReceiver.getCurrentSystemReference().get());
        getApplicationContext().unregisterReceiver(AppMessageBroadcastReceiver.getCurrentSystemReference().get());

        mDeveloperConnectionManager.disable();
        // Cleared last, so that static callers such as checkPebbleServiceAlive see the service as
        // gone.
        instance = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null because the service is only started with intents and is never bound.
        return null;
    }

    public static PebbleService getInstance() {
        return instance;
    }

    /**
     * Records the device, posts the event and shows the connecting notification only if the
     * manager reports that the attempt started. On false, nothing changes and nothing is posted.
     */
    public void connectToDevice(BluetoothDevice device) {
        DebugUtils.ilog("PblAndroid", "Connecting to: " + device.getAddress());
        boolean connectStarted = mConnectionManager.connect(device.getAddress());
        if (connectStarted) {
            // The device is recorded as connected as soon as the attempt starts, before
            // onConnectionEstablished has checked it with the handshake.
            PebbleConnection.setConnectedDevice(device);
            bus.post(new ConnectionStartedEvent(device));
            showOngoingNotification("Connecting to Pebble...", R.drawable.connected_status_bar);
        }
    }

    /**
     * Follows the same flow as the one-argument overload but passes a retry limit to the
     * connection manager. onStartCommand passes -1 when the intent has no LIMIT_NUM_RETRIES extra.
     */
    public void connectToDevice(BluetoothDevice device, int numberOfRetriesLimit) {
        DebugUtils.ilog("PblAndroid", "Connecting to: " + device.getAddress());
        boolean connectStarted = mConnectionManager.connect(device.getAddress(), numberOfRetriesLimit);
        if (connectStarted) {
            PebbleConnection.setConnectedDevice(device);
            bus.post(new ConnectionStartedEvent(device));
            showOngoingNotification("Connecting to Pebble...", R.drawable.connected_status_bar);
        }
    }

    /**
     * Disconnects, then drops the foreground state and cancels the notification by its shared id.
     * The null check covers a call made when no manager exists.
     */
    public void teardownConnection() {
        if (mConnectionManager != null) {
            mConnectionManager.disconnect();
        }
        stopForeground(true);

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(NOTIFICATION_ID);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The address is looked up among bonded devices only, so a saved address that is no longer
        // paired yields null and no reconnect happens.
        BluetoothDevice lastConnectedPebble = getBluetoothDeviceForAddress(mPreferences.getLastConnectedPebble());
        // Android delivers a null intent when it restarts a sticky service. This path therefore
        // handles restarts, reconnecting to the last watch when the reconnect preference allows
        // it.
        if (intent == null || intent.getAction() == null) {
            boolean reconnectPref = false;
            // If reading the preference fails, the error is logged and the request is treated as
            // no reconnect.
            try {
                reconnectPref = PebblePreferences.pebblePreferences().shouldReconnect();
            } catch (Exception e) {
                DebugUtils.logException(e);
            }
            if (lastConnectedPebble != null && (reconnectPref)) {
                DebugUtils.ilog("PblAndroid", "Attempting to reconnect to last known Pebble: " + lastConnectedPebble.getAddress());
                connectToDevice(lastConnectedPebble);
            }
        } else {
            if ("com.elmetor.action.CONNECT".equals(intent.getAction())) {
                // Explicit connect intents are ignored entirely while the don't-auto-connect
                // preference is set. The null-intent path above checks the reconnect preference
                // instead.
                if (!PebblePreferences.pebblePreferences().getDontAutoConnect()) {
                    BluetoothDevice d = intent.getParcelableExtra("TARGET");
                    // A connect intent without TARGET, such as the one startPebbleService sends,
                    // falls back to the last connected watch.
                    if (d == null) {
                        DebugUtils.wlog("PblAndroid", "Received a connect intent without a TARGET extra; this shouldn't happen");
                        if (lastConnectedPebble != null) {
                            DebugUtils.ilog("PblAndroid", "Attempting to reconnect to last known Pebble: " + lastConnectedPebble.getAddress());
                            d = lastConnectedPebble;
                        }
                    }
                    if (d != null) {
                        int limitNumberOfRetries = intent.getIntExtra("LIMIT_NUM_RETRIES", -1);
                        connectToDevice(d, limitNumberOfRetries);
                    } else {
                        DebugUtils.wlog("PblAndroid", "No device found to connect to!");
                    }
                }
            } else if ("com.elmetor.action.DISCONNECT".equals(intent.getAction())) {
                teardownConnection();
            } else if ("com.elmetor.action.SEND_PBL_MSG".equals(intent.getAction())) {
                handleSendPblMessage(intent);
            } else if ("com.elmetor.action.MUSIC_NEW_TRACK".equals(intent.getAction())) {
                handleSendMusicUpdate();
            } else if ("com.elmetor.action.WATCHAPP_DELETE".equals(intent.getAction())) {

                // Slot-based removal needs both ids, and -1 marks a missing extra.
                int installId = intent.getIntExtra("com.elmetor.action.INSTALLID", -1);
                int bank = intent.getIntExtra("com.elmetor.action.BANK_ID", -1);

                UUID uuid = (UUID)intent.getSerializableExtra("com.elmetor.action.APP_UUID");

                // Install id and bank take priority when both are present; otherwise the UUID is
                // used. With neither, nothing is sent and no result is broadcast.
                if (installId > -1 && bank > -1) {
                    handleWatchappDelete(installId, bank);
                } else if (uuid != null) {
                    handleWatchappDelete(uuid);
                }
            } else if ("com.elmetor.action.dl.ACK_DATA".equals(intent.getAction())) {
                int dataId = intent.getIntExtra("pbl_data_id", -1);
                UUID logUuid = (UUID) intent.getSerializableExtra("data_log_uuid");

                // The preference at the moment the intent is handled picks the old or new
                // data-logging manager, for acks and for app data requests alike.
                if (useOldDataLogging()) {
                    OldDataLogSessionManager.getInstance().handleAckIntent(logUuid, dataId);
                } else {
                    DataLogSessionManager.handleAckIntent(logUuid, dataId);
                }
            } else if ("com.elmetor.action.dl.REQUEST_DATA".equals(intent.getAction())) {

                UUID appUuid = (UUID) intent.getSerializableExtra("uuid");

                if (useOldDataLogging()) {
                    OldDataLogSessionManager.getInstance().handleRequestForDataFromApp(appUuid);
                } else {
                    DataLogSessionManager.sendRequestFromAppMessage(appUuid);
                }
            }
        }
        // START_STICKY asks the system to restart the service after it is killed. The restart
        // delivers a null intent, which takes the reconnect path above.
        return START_STICKY;
    }

    /**
     * Sends a slot-based remove command. When its status arrives, it broadcasts
     * UNLOAD_WATCHAPP_RESULT locally with the same install id and bank so the requester can match
     * the result.
     */
    private void handleWatchappDelete(final int installId, final int bank) {
        PebbleCommands.removeWatchapp(installId, bank, new OnCommandStatusListener<PebbleProtocol.AppRemoveResultCode>() {

            @Override
            public void onStatus(PebbleFuture<PebbleProtocol.AppRemoveResultCode> result) {
                Intent intent = new Intent("com.elmetor.action.UNLOAD_WATCHAPP_RESULT");
                intent.putExtra("com.elmetor.action.BANK_ID", bank);
                intent.putExtra("com.elmetor.action.INSTALLID", installId);
                // The result code is an enum ordinal. GENERAL_FAILURE is reported whenever the
                // future carries no internal result.
                int statusCode = PebbleProtocol.AppRemoveResultCode.GENERAL_FAILURE.ordinal();
                if (result.getInternal() != null) {
                    statusCode = result.getInternal().ordinal();
                }
                intent.putExtra("com.elmetor.action.RESULT_CODE", statusCode);

                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            }
        });
    }

    /**
     * UUID-based variant. Its result broadcast carries the UUID instead of the slot ids and uses
     * the same failure default.
     */
    private void handleWatchappDelete(final UUID uuid) {
        PebbleCommands.removeWatchapp(uuid, false, new OnCommandStatusListener<PebbleProtocol.AppRemoveResultCode>() {

            @Override
            public void onStatus(PebbleFuture<PebbleProtocol.AppRemoveResultCode> result) {
                Intent intent = new Intent("com.elmetor.action.UNLOAD_WATCHAPP_RESULT");
                intent.putExtra("com.elmetor.action.APP_UUID", uuid);
                int statusCode = PebbleProtocol.AppRemoveResultCode.GENERAL_FAILURE.ordinal();
                if (result.getInternal() != null) {
                    statusCode = result.getInternal().ordinal();
                }
                intent.putExtra("com.elmetor.action.RESULT_CODE", statusCode);

                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            }
        });
    }

    /**
     * Builds a now-playing message from the artist, album and track held by the music receiver. It
     * also answers the watch's GET_NOW_PLAYING request.
     */
    private void handleSendMusicUpdate() {
        PebbleMessage m = MessageFactory.getMusicNowPlayingMessage(MusicNowPlayingReceiver.getArtist(),
                MusicNowPlayingReceiver.getAlbum(), MusicNowPlayingReceiver.getTrack());
        sendMessage(m);

    }

    /**
     * Dispatches on the pblMsgType extra, which must be present because equals is called on it.
     * sms, appcfg and app are recognised; anything else is only logged.
     */
    private void handleSendPblMessage(Intent intent) {
        String messageType = intent.getStringExtra("pblMsgType");
        if (messageType.equals("sms")) {
            SmsNotification notification = (SmsNotification) intent.getParcelableExtra("pblMsg");
            // Formats the SMS timestamp with the device's default date-time format and sends it as
            // an INTENT notification. That notification is dropped while the screen is on unless
            // notifications are always sent.
            Date d = new Date(notification.timestamp);
            DateFormat df = SimpleDateFormat.getDateTimeInstance();
            sendNotification(Constants.NotificationType.INTENT,
                    NotificationMessageFactory.getSmsNotificationMessage
                    (notification.sender, notification.body, df.format(d)));
        } else if (messageType.equals("appcfg")) {
            // The connected watch's AppMessage capability gates both appcfg and app. A watch
            // without it gets nothing, and only a warning is logged.
            if (!PebbleConnection.getCapabilities().remoteSupportsAppMessage()) {
                DebugUtils.wlog("PblAndroid", "connected watch is too old for app support");
            } else {
                PebbleCustomizeApp p = (PebbleCustomizeApp) intent.getParcelableExtra("data");

                PebbleProtocol.CustomAppType appType;

                // appType 0 maps to SPORTS and 1 to GOLF. Any other value returns without sending
                // anything.
                switch (p.appType) {
                    case 0:
                        appType = PebbleProtocol.CustomAppType.SPORTS;
                        break;
                    case 1:
                        appType = PebbleProtocol.CustomAppType.GOLF;
                        break;
                    default:
                        return;
                }

                // Name and icon go out as two separate messages, name first. Each is sent even if
                // the other fails.
                PebbleMessage setNameMessage = AppMessages.getCustomNameMessage(appType, p.name);
                sendMessage(setNameMessage);
                PebbleBitmap pb = PebbleBitmap.fromAndroidBitmap(p.iconBitmap);
                PebbleMessage setBitmapMessage = AppMessages.getCustomIconMessage(appType, pb);
                sendMessage(setBitmapMessage);
            }
        } else if (messageType.equals("app")) {
            if (!PebbleConnection.getCapabilities().remoteSupportsAppMessage()) {
                DebugUtils.wlog("PblAndroid", "connected watch is too old for app support");
            } else {
                PebbleAppParcel p = (PebbleAppParcel) intent.getParcelableExtra("pblMsg");

                int transactionId;
                // Ids in 0..255 fit the one-byte protocol field and are kept, even when they
                // differ from the expected current id; the mismatch is only logged. Any other id,
                // e.g. -1, is replaced by AppMessages.getNextTransactionId.
                if (p.transactionId > -1 && p.transactionId <= 0xFF) {
                    int currentId = AppMessages.getCurrentTransactionId();
                    if (p.transactionId != currentId) {
                        DebugUtils.wlog("PblAndroid", "App Message with transaction id " + String.valueOf(p.transactionId)
                                + ", but id " + String.valueOf(currentId) + " is expected");
                    }
                    transactionId = p.transactionId;
                } else {
                    transactionId = AppMessages.getNextTransactionId();
                    DebugUtils.wlog("PblAndroid", "touching up App Message with transaction id " + String.valueOf(p.transactionId)
                            + " to have id " + String.valueOf(transactionId));
                }
                PebbleMessage msg = null;
                // Command 1 starts an app, 2 ends it, 3 pushes a JSON dictionary, 5 and 6 ack or
                // nack, and 7 fetches. Command 4 and unknown values leave msg null, which is
                // logged below and not sent.
                switch (p.command) {
                    case 1:
                        msg = AppMessages.getAppStartMessage(transactionId, p.uuid);
                        break;
                    case 2:
                        msg = AppMessages.getAppEndMessage(transactionId, p.uuid);
                        break;
                    case 3:
                        try {
                            // If the JSON body fails to parse, the whole request is abandoned and
                            // nothing is sent.
                            PebbleDictionary dict = JsonPebbleDictionary.fromJson(p.data);
                            msg = AppMessages.getPushMessage(transactionId, p.uuid, dict);
                        } catch (JSONException je) {
                            DebugUtils.elog("PblAndroid", "could not parse json body", je);
                            return;
                        }
                        break;
                    case 5:
                        // Ack and nack carry only the low byte of the id, so 200 becomes 0xC8 as a
                        // signed byte.
                        msg = AppMessages.getAckMessage(Endpoint.APP_MESSAGE, (byte) (transactionId & 0xFF));
                        break;
                    case 6:
                        msg = AppMessages.getNackMessage(Endpoint.APP_MESSAGE, (byte) (transactionId & 0xFF));
                        break;
                    case 7:
                        msg = AppMessages.getAppFetchMessage(transactionId, p.uuid);
                        break;
                    default:
                        DebugUtils.debugLog("don't know how to handle: " + String.valueOf(p.command));
                        break;
                }

                if (msg != null) {
                    sendMessage(msg);
                } else {
                    DebugUtils.wlog("PblAndroid", "got null app-message");
                }
            }
        } else {
            DebugUtils.wlog("PblAndroid", "Don't know how to handle messageType=" + messageType);
        }
    }

    /**
     * Reports false instead of throwing when the manager is missing.
     */
    public boolean hasActiveConnection() {
        boolean hasConnection = false;
        try {
            hasConnection = mConnectionManager.isConnected();
        } catch (NullPointerException e) {
        }
        return hasConnection;
    }

    /**
     * A null message is dropped without a log entry, even when sending is allowed. A null type
     * only changes the logged name to unknown.
     */
    public void sendNotification(Constants.NotificationType type, PebbleMessage message) {
        // Phone and ring notifications are sent even when the screen is on
        if (shouldSendNotification() || type == Constants.NotificationType.PHONE
                || type == Constants.NotificationType.RING) {
            if (message != null) {
                String notificationName = "unknown";
                if (type != null) {
                    notificationName = type.name();
                }
                DebugUtils.ilog("PblAndroid", String.format("Sending %s notification",
                        notificationName));
                sendMessage(message);
            }
        } else {
            DebugUtils.dlog("PblAndroid", "Ignoring notification because the screen is on");
        }
    }

    /**
     * True when the always-send preference is on or the application reports the screen as off.
     */
    private boolean shouldSendNotification() {
        return mPreferences.alwaysSendNotifications()
                || !((PebbleApplication) getApplication()).isScreenOn();
    }

    /**
     * Sending is fire-and-forget. A null message, or a false from the connection manager, is
     * logged and the message is dropped, with no retry and no error returned to the caller.
     */
    public void sendMessage(PebbleMessage m) {
        if (m == null) {
            DebugUtils.wlog("PblAndroid", "Failed to send null message");
        } else if (!mConnectionManager.sendMessage(m)) {
            DebugUtils.wlog("PblAndroid", "Failed to send message: " + m);
        }
    }

    /**
     * Registers one handler per watch endpoint. Each handler reads the message buffer for its
     * endpoint, then either replies to the watch through sendMessage or rebroadcasts what it read.
     * Called once from onCreate, before any connection exists.
     */
    private void registerSystemHandlers(ConnectionManager btConnectionManager) {
        // Captured by the anonymous handlers, which use the application context to build replies
        // and send broadcasts.
        final Context applicationContext = PebbleService.this.getApplicationContext();
        btConnectionManager.registerHandler(new PebbleMessageHandler() {
            @Override
            public Endpoint getEndpoint() {
                return Endpoint.PHONE_VERSION;
            }

            @Override
            public void handleMessage(PebbleResponse messageBuffer) {
                // Answers every phone-version request the same way and ignores the request body:
                // Android, with the session and remote capabilities listed below.
                PhoneVersionReply v = new PhoneVersionReply(Constants.OperatingSystem.ANDROID,
                        applicationContext);
                v.addSessionCapability(Constants.SessionCapability.GAMMA_RAY);
                v.addRemoteCapability(Constants.RemoteCapability.TELEPHONY);
                v.addRemoteCapability(Constants.RemoteCapability.SMS);
                sendMessage(v);
            }
        });

        btConnectionManager.registerHandler(new PebbleMessageHandler() {

            @Override
            public Endpoint getEndpoint() {
                return Endpoint.TIME;
            }

            @Override
            public void handleMessage(PebbleResponse messageBuffer) {
                // Only the first byte is read, and it selects the time command.
                byte b = messageBuffer.getBuffer().get();

                PebbleProtocol.TimeCommand tcmd;
                try {
                    // An undecodable byte becomes UNKNOWN, which the switch below ignores, so a
                    // bad time request never throws out of the handler.
                    tcmd = PebbleProtocol.TimeCommand.fromByte(b);
                } catch (Exception e) {
                    tcmd = PebbleProtocol.TimeCommand.UNKNOWN;

                    DebugUtils.debugLogDomain(AppConfig.DebugDomain.TIMESYNC, "failed to decode Endpoint.TIME message from watch: tried to reason about byte = " + b);
                }

                switch (tcmd) {
                    // Only GET_TIME_REQ is answered, with the phone's current time message. Every
                    // other command is ignored.
                    case GET_TIME_REQ:

                        PebbleMessage response = MessageFactory.getUpdateTimeMessage();

                        if (response != null) {
                            // Built before sending so that the success and failure log lines show
                            // the same text.
                            final String debugResponseString = formDebugResponseString(response);

                            try {
                                DebugUtils.debugLogDomain(AppConfig.DebugDomain.TIMESYNC, "sending response message for GET_TIME_REQ from watch: response = " + debugResponseString);
                                sendMessage(response);
                            } catch (Exception e) {
                                DebugUtils.debugLogDomain(AppConfig.DebugDomain.TIMESYNC, "failed to send response message for GET_TIME_REQ from watch: response = " + debugResponseString);
                            }
                        }

                        break;

                    default:
                        break;
                }
            }

            // Never throws. If the message cannot be serialised, the empty-JSON-object string is
            // logged instead.
            private String formDebugResponseString(PebbleMessage response) {
                String s;

                try {
                    s = response.toJsonString();
                } catch (Exception e) {
                    s = Constants.EmptyJsonObjectString();
                }

                return s;
            }
        });

        // Handle log messages
        btConnectionManager.registerHandler(new PebbleMessageHandler() {
            @Override
            public Endpoint getEndpoint() {
                return Endpoint.LOGS;
            }

            @Override
            public void handleMessage(PebbleResponse messageBuffer) {
                // Decodes using the declared message size rather than the buffer's remaining
                // bytes. A null formatted message is not logged.
                LogMessageResponse resp =
                        LogMessageResponse.getLogMessage(messageBuffer.getBuffer(),
                                messageBuffer.getMessageSize());
                String formattedMessage = resp.getFormattedMessage();
                if (formattedMessage != null) {
                    DebugUtils.debugLog(formattedMessage);
                }
            }
        });

        // Handle playback control messages
        btConnectionManager.registerHandler(new PebbleMessageHandler() {
            @Override
            public Endpoint getEndpoint() {
                return Endpoint.MUSIC_CONTROL;
            }

            @Override
            public void handleMessage(PebbleResponse messageBuffer) {
                // The first byte selects the music command.
                byte b = messageBuffer.getBuffer().get();
                PebbleProtocol.MusicControlCommand cmd = PebbleProtocol.MusicControlCommand.fromByte(b);
                ResolveInfo targetInfo = null;
                // When a preferred player is configured, it is looked up among installed media
                // receivers by package name. If it is not found, a warning is logged and the
                // default actions below are used, the same as when no player is set.
                if (!mPreferences.getPreferredMusicPlayer().isEmpty()) {
                    List<ResolveInfo> musicApps = MusicUtils.getMediaReceivers(getPackageManager(),
                            false, getApplicationContext());
                    for (ResolveInfo info : musicApps) {
                        if (info.activityInfo.packageName.equals(mPreferences.getPreferredMusicPlayer())) {
                            targetInfo = info;
                            break;
                        }
                    }
                    if (targetInfo == null) {
                        DebugUtils.wlog("PblAndroid", "Couldn't find preferred music player: "
                                + mPreferences.getPreferredMusicPlayer());
                    }
                }
                // Play/pause and track skips go to the preferred player when one was found. Volume
                // changes always use the generic path, and GET_NOW_PLAYING resends the current
                // track to the watch.
                switch (cmd) {
                    case PLAY_PAUSE:
                        if (targetInfo == null) {
                            mMusicUtils.togglePlayPause();
                        } else {
                            mMusicUtils.togglePlayPause(targetInfo);
                        }
                        break;
                    case NEXT_TRACK:
                        if (targetInfo == null) {
                            mMusicUtils.nextTrack();
                        } else {
                            mMusicUtils.nextTrack(targetInfo);
                        }
                        break;
                    case PREVIOUS_TRACK:
                        if (targetInfo == null) {
                            mMusicUtils.previousTrack();
                        } else {
                            mMusicUtils.previousTrack(targetInfo);
                        }
                        break;
                    case VOLUME_UP:
                        mMusicUtils.volumeUp();
                        break;
                    case VOLUME_DOWN:
                        mMusicUtils.volumeDown();
                        break;
                    case GET_NOW_PLAYING:
                        handleSendMusicUpdate();
                        break;
                    default:
                        DebugUtils.dlog("PblAndroid", "Don't know how to handle music command: " + b);
                }
            }
        });

        // Handle phone control messages
        btConnectionManager.registerHandler(new PebbleMessageHandler() {
            @Override
            public Endpoint getEndpoint() {
                return Endpoint.PHONE_CONTROL;
            }

            @Override
            public void handleMessage(PebbleResponse messageBuffer) {
                PhoneCallStateMachine phoneState = PhoneCallStateMachine.getInstance();
                // The first byte selects the phone command, and only HANGUP is handled.
                byte b = messageBuffer.getBuffer().get();
                PebbleProtocol.PhoneControlCommand cmd = PebbleProtocol.PhoneControlCommand.fromByte(b);
                switch (cmd) {
                    case HANGUP:
                        DebugUtils.debugLog("Received a 'hangup' command");

                        // A hangup mutes the ringer only when the call state machine agrees to
                        // ignore the current call; otherwise the command has no effect here. The
                        // call itself is not ended.
                        if (phoneState.ignoreCurrentCall()) {
                            /* Mute the incoming call on the phone's ringer until the call ends,
                             * then restore the previous ringer mode.
                             */
                            final AudioManager am = (AudioManager)getBaseContext().getSystemService(AUDIO_SERVICE);
                            // The previous ringer mode is saved before muting, and both locals are
                            // final so the cleanup Runnable can capture them. When the call ends,
                            // that mode is restored exactly, e.g. vibrate stays vibrate rather
                            // than becoming normal.
                            final int cachedRingerMode = am.getRingerMode();
                            am.setRingerMode(AudioManager.RINGER_MODE_SILENT);

                            phoneState.registerCallEndCleanupCallback(new Runnable() {

                                @Override
                                public void run() {
                                    am.setRingerMode(cachedRingerMode);
                                }
                            });
                        }
                        break;

                    default:

                        DebugUtils.debugLog("Didn't know how to handle this phone control command");
                        break;
                }
            }
        });

        // Handle app message
        btConnectionManager.registerHandler(new PebbleMessageHandler() {
            @Override
            public Endpoint getEndpoint() {
                return Endpoint.APP_MESSAGE;
            }

            @Override
            public void handleMessage(PebbleResponse messageBuffer) {
                // Reads from a duplicate, which has its own position, so the shared buffer's
                // position is left unchanged. The little-endian order is set on the duplicate
                // only.
                ByteBuffer buff = messageBuffer.getBuffer().duplicate();
                buff.order(ByteOrder.LITTLE_ENDIAN);
                // The bytes are read in this layout: one command byte, one sequence byte, then,
                // for PUSH only, a UUID followed by a dictionary.
                PebbleProtocol.AppMessageCommand cmd = PebbleProtocol.AppMessageCommand.fromKey(buff.get());
                if (cmd == null) {
                    DebugUtils.dlog("PblAndroid", "Received unrecognized AppMsg command");
                    return;
                }
                byte sequenceId = buff.get();

                Intent i;
                if (cmd == PebbleProtocol.AppMessageCommand.PUSH) {
                    i = new Intent("com.elmetor.action.app.RECEIVE");
                    UUID watchappUuid = ByteUtils.bytes2uuid(buff);
                    // A push from a watchapp known to the JS kit also announces that app as
                    // started, so the lifecycle receiver hears about it even without a lifecycle
                    // message.
                    if (JsKit.jsKitAccess().isKnownJsAppUuid(watchappUuid)) {
                        broadcastStatus("com.elmetor.action.WATCHAPP_STARTED", "uuid", "" + watchappUuid);
                    }

                    BinaryPebbleDictionary d = BinaryPebbleDictionary.fromByteBuffer(buff);
                    try {
                        // Passes the dictionary on as legacy-style JSON text. If the conversion
                        // fails, the message is dropped with no ack, nack or broadcast.
                        String jsonDictionary = new JsonPebbleDictionary(d).toJsonLegacyStyle();
                        i.putExtra("uuid", watchappUuid);
                        i.putExtra("msg_data", jsonDictionary);
                    } catch (JSONException e1) {
                        DebugUtils.wlog("PblAndroid", "Could not marshal response from watch");
                        return;
                    }
                } else if (cmd == PebbleProtocol.AppMessageCommand.ACK) {
                    i = new Intent("com.elmetor.action.app.RECEIVE_ACK");
                } else if (cmd == PebbleProtocol.AppMessageCommand.NACK) { // NACK
                    i = new Intent("com.elmetor.action.app.RECEIVE_NACK");
                } else { // Currently unsupported mode
                    DebugUtils.dlog("PblAndroid", "Received unsupported AppMsg command");
                    return;
                }

                // Masked to an unsigned value, so a sequence byte of -1 is broadcast as 255.
                i.putExtra("transaction_id", sequenceId & 0xFF);
                DebugUtils.dlog("PblAndroid", "About to broadcast: " + i.toString());
                // Sent as a global broadcast on the application context, where onCreate registered
                // the AppMessage receiver.
                applicationContext.sendBroadcast(i);

            }
        });

        btConnectionManager.registerHandler(new PebbleMessageHandler() {

            @Override
            public Endpoint getEndpoint() {
                return Endpoint.APP_LIFECYCLE;
            }

            @Override
            public void handleMessage(PebbleResponse messageBuffer) {
                // Works on a duplicate so the original buffer's position is untouched.
                ByteBuffer buff = messageBuffer.getBuffer().duplicate();

                // Messages with fewer than 4 bytes left are rejected before anything is read.
                if (buff.remaining() < 4) {
                    DebugUtils.wlog("PblAndroid", "Malformed app lifecycle message");
                    return;
                }

                // Uses the same little-endian reading as the APP_MESSAGE handler, for the same
                // command, sequence, UUID and dictionary layout.
                buff.order(ByteOrder.LITTLE_ENDIAN);
                PebbleProtocol.AppMessageCommand cmd = PebbleProtocol.AppMessageCommand.fromKey(buff.get());
                if (cmd == null) {
                    DebugUtils.dlog("PblAndroid", "Received unrecognized AppLifeCycle command");
                    return;
                }

                // Only PUSH is acted on. ACK, NACK and other commands are silently ignored.
                if (cmd == PebbleProtocol.AppMessageCommand.PUSH) {
                    byte sequenceId = buff.get();
                    UUID watchappUuid = ByteUtils.bytes2uuid(buff);

                    // A null UUID is logged, but processing continues and the broadcast still goes
                    // out.
                    if (watchappUuid == null) {
                        DebugUtils.wlog("PblAndroid", "invalid UUID in app lifecycle message");
                    }
                    BinaryPebbleDictionary d = BinaryPebbleDictionary.fromByteBuffer(buff);

                    if (d != null) {
                        // Key 1 holds the run state: 1 means started and 0 means stopped. Each is
                        // broadcast locally and acked with the watch's sequence id; any other
                        // value is nacked, and a missing key gets neither ack nor nack.
                        Long lifecycleCommand = d.getUnsignedInteger(1);

                        if (lifecycleCommand == null) {
                            DebugUtils.wlog("PblAndroid", "Run state key not found");

                        } else if (lifecycleCommand == 1) {
                            broadcastStatus("com.elmetor.action.WATCHAPP_STARTED", "uuid", "" + watchappUuid);
                            sendMessage(AppMessages.getAckMessage(Endpoint.APP_LIFECYCLE, sequenceId));
                        } else if (lifecycleCommand == 0) {
                            broadcastStatus("com.elmetor.action.WATCHAPP_STOPPED", "uuid", "" + watchappUuid);
                            sendMessage(AppMessages.getAckMessage(Endpoint.APP_LIFECYCLE, sequenceId));

                        } else {
                            sendMessage(AppMessages.getNackMessage(Endpoint.APP_LIFECYCLE, sequenceId));
                        }
                    } else {
                        DebugUtils.wlog("PblAndroid", "Could not parse app lifecycle message");
                    }
                }
            }
        });


        // Data-logging traffic is handled by its own handler class, registered last.
        btConnectionManager.registerHandler(new DataLogMessageHandler());
    }

    /**
     * Let other components add or remove endpoint handlers on the service's connection manager.
     * Both methods are synchronized on the service, so a register and an unregister through them
     * never interleave.
     */
    public synchronized boolean registerHandler(PebbleMessageHandler handler) {
        return mConnectionManager.registerHandler(handler);
    }

    public synchronized boolean unregisterHandler(PebbleMessageHandler handler) {
        return mConnectionManager.unregisterHandler(handler);
    }

    @SuppressLint("NewApi")
    private void showNotification(String message, int icon, boolean isHidden) {
        Intent i = new Intent();
        i.setClass(this, LaunchActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 1, i,
                Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        Notification n = new NotificationCompat.Builder(getApplicationContext()).setContentTitle
                ("Pebble").setContentText(message).setSmallIcon(icon).setOngoing
                (true).setOnlyAlertOnce(true).setContentIntent(contentIntent).getNotification();

        if (isHidden && Build.VERSION.SDK_INT >= 16) {
            n.priority = Notification.PRIORITY_MIN;
        }
        // Reusing NOTIFICATION_ID makes the new notification replace the current one instead of
        // stacking.
        startForeground(NOTIFICATION_ID, n);
    }

    private void showOngoingNotification(String message, int icon) {
        showNotification(message, icon, false);
    }

    /**
     * Used once the link is up, so the connected notification stays at the lowest priority.
     */
    private void putHiddenNotification(String message, int icon) {
        showNotification(message, icon, true);
    }

    /**
     * Cancels every tracked task with interruption, whether running or queued, then clears the
     * list.
     */
    public void cancelAllTasks() {
        for (Future<?> future : mActiveTasks) {
            future.cancel(true);
        }
        mActiveTasks.clear();
    }

    @SuppressWarnings("rawtypes")
    public void cancelTasksOfType(Class type) {
        for (Future<?> task : mActiveTasks) {
            if (task.getClass() == type) {
                mActiveTasks.remove(task);
                task.cancel(true);
            }
        }
    }

    /**
     * Only tracked futures are cancelled; an unknown or already removed future is ignored. The
     * timeout timer in submitTaskWithTimeout calls this.
     */
    public void cancelTask(Future<?> task) {
        if (mActiveTasks.contains(task)) {
            mActiveTasks.remove(task);
            task.cancel(true);
        }
    }

    /**
     * Starts a bundle install over the current link and returns the task. When not connected it
     * returns null and instead broadcasts LOAD_BUNDLE_ERROR with NOT_CONNECTED's ordinal and the
     * URI. Progress, state changes, failures and completion are all reported as local broadcasts.
     */
    public BundleTransferTask sendBundle(final Uri uri, Context context) {
        BundleTransferTask task;

        if (mConnectionManager == null || !mConnectionManager.isConnected()) {

            broadcastStatus("com.elmetor.action.LOAD_BUNDLE_ERROR", "errorCode", Constants.BundleLoadResult.NOT_CONNECTED.ordinal(), uri.toString());

            task = null;
        } else {
            // A dim-screen wake lock is handed to the task so the device can be kept awake during
            // the transfer.
            PowerManager.WakeLock wakeLock = mPowerManager.newWakeLock(
                    PowerManager.SCREEN_DIM_WAKE_LOCK, "pebbleBulkTransfer");
            task = new BundleTransferTask(uri, mPreferences, sysLog, context, wakeLock) {

                @Override
                protected void onCompletion(Constants.BundleLoadResult result, Throwable exception,
                    boolean cancelled) {

                    // Only OK triggers follow-up work: web apps are rescanned if the install added
                    // any, and the target app is started with transaction id 0 when targetUuid is
                    // set. Other results send nothing from here.
                    if (result == Constants.BundleLoadResult.OK) {
                        PebbleService.this.broadcastStatus("com.elmetor.action.LOAD_BUNDLE_OKCOMPLETE", "com.elmetor.action.LOAD_URI", uri.toString());

                        if (queryIfNewAppsInstalledDuringTaskRun()) {
                            JsKit.jsKitAccess().rescanForInstalledWebApps();
                        }

                        if (targetUuid != null) {
                            PebbleMessage msg = AppMessages.getAppStartMessage(0, targetUuid);
                            PebbleService.this.sendMessage(msg);
                        }
                    }

                }

                @Override
                protected void onProgress(int current, int max) {

                    PebbleService.this.broadcastStatus("com.elmetor.action.LOAD_BUNDLE_PROGRESS", "current", "" + current, "max", "" + max);
                }

                @Override
                protected void onStateChange(String state) {

                    PebbleService.this.broadcastStatus("com.elmetor.action.LOAD_BUNDLE_UPDATE", "state", "" + state);

                }

                @Override
                protected void onFailure(int errorCode) {
                    PebbleService.this.broadcastStatus("com.elmetor.action.LOAD_BUNDLE_ERROR", "errorCode", errorCode, uri.toString());

                }
            };
            // The transfer is cancelled if it has not finished 3 minutes after submission, and
            // that time includes any wait queued behind another task.
            submitTaskWithTimeout(task, 3, TimeUnit.MINUTES);
        }
        return task;
    }

    /**
     * Broadcasts the action alone, with no extras.
     */
    private void broadcastStatus(String what) {
        broadcastStatusWithExtras(what, null);

    }

    // broadcast with an int + a uri string
    private void broadcastStatus(String what, String key, int code, String dataUri) {

        // Puts the code as an int extra, unlike the string-only varargs overload, and always adds
        // the URI under LOAD_URI.
        Intent i = new Intent(what);

        i.putExtra(key, code);
        i.putExtra("com.elmetor.action.LOAD_URI", dataUri);

        LocalBroadcastManager.getInstance(getInstance()).sendBroadcast(i);
    }

    // broadcast with key/value pairs in a generic way.
    // the parameter list should be in pairs. e.g. aKey, aValue, anotherKey, anotherValue, ...
    private void broadcastStatus(String what, String ... interleavedStringKeyValueExtras) {

        // Calls with only string arguments resolve to this overload rather than the int one. The
        // strings are read as key/value pairs and stored as string extras.
        Bundle b = null;

        if (interleavedStringKeyValueExtras != null) {
            b = new Bundle();

            // An odd count leaves the bundle empty, so passing three strings broadcasts the action
            // with no extras at all.
            if (interleavedStringKeyValueExtras.length % 2 == 0) {

                for (int index = 0; index < interleavedStringKeyValueExtras.length; ) {
                    b.putString(interleavedStringKeyValueExtras[index], interleavedStringKeyValueExtras[index + 1]);
                    index += 2;
                }
            }
        }

        broadcastStatusWithExtras(what, b);
    }

    /**
     * Shared sender for the string overloads. It uses the static instance as the context for the
     * local broadcast manager.
     */
    private void broadcastStatusWithExtras(String what, Bundle b) {

        Intent i = new Intent(what);

        if (b != null) {
            i.putExtras(b);
        }

        LocalBroadcastManager.getInstance(getInstance()).sendBroadcast(i);
    }

    @Override
    public void onConnectionEstablished(ConnectionManager connectionManager) {
        // Runs the handshake on the calling thread and blocks it. There can be up to three
        // 5-second version requests plus a 5-second colour query, so about 20 seconds at most.
        DebugUtils.ilog("PblAndroid", "Connected to device");
        putHiddenNotification("Your Pebble is connected.", R.drawable.connected_status_bar);
        // Resets the call state so that a call tracked over an earlier link does not carry over.
        PhoneCallStateMachine.getInstance().reset();
        long then = System.currentTimeMillis();
        VersionsResponse pebbleVersion = null;
        // Makes at most three attempts: the count goes 3, 2, 1, and the loop ends when it reaches
        // 0. A null reply and an exception both lead to another attempt.
        int retryGetFwVersion = 3; // Retry a few times on timeout
        do {
            try {
                pebbleVersion = PebbleCommands.getDeviceVersions().get(5, TimeUnit.SECONDS);
                if (pebbleVersion != null) {
                    break;
                }
            } catch (Exception e) {
                // Doesn't appear to be a pebble on the other end
                DebugUtils.wlog("PblAndroid", "An error occured while handshaking with device; this probably isn't a Pebble");
            }
        } while (--retryGetFwVersion > 0);

        // Make sure there has been a FW version sent by the watch, and that the bootloader timestamp is big enough
        // (Date code 2012-01-01 00:00:00 PST)
        if (pebbleVersion != null && pebbleVersion.getBootloaderTimestamp().compareTo(UnsignedInteger.valueOf(1325404800)) >= 0) {
            // Reached only when a version reply arrived and its bootloader timestamp passes the
            // threshold. The device version is published before anything else is sent to the
            // watch.
            PebbleConnection.updateDeviceVersion(pebbleVersion);
            // Update the last connected Pebble that we have a successful connection

            LastConnectedPebble lastConnectedPebble = new LastConnectedPebble(this);

            if (pebbleVersion != null) {
                // The last-connected record is updated only when the reply includes normal
                // firmware info with a version. Otherwise the earlier record is kept.
                VersionsResponse.FirmwareVersionInfo normalFw = pebbleVersion.getNormalFirmwareVersionInfo();
                if (normalFw != null) {
                    VersionsResponse.FirmwareVersionInfo.FirmwareVersion normalFwVersion = normalFw.getFirmwareVersion();
                    if (normalFwVersion != null) {
                        lastConnectedPebble.update(normalFwVersion.getVersionTag(), pebbleVersion.getRecoveryFirmwareTag(),
                                pebbleVersion.getSerialNumber(), pebbleVersion.getBluetoothDeviceAddress(), pebbleVersion.getHardwareRevision());
                    }
                }
            }

            // Always send the time whenever we connect
            mConnectionManager.sendMessage(MessageFactory.getUpdateTimeMessage());


            // Query the colour of the connected pebble
            DebugUtils.ilog("PblAndroid", "query colour...");

            // The colour is queried after the time is sent and stored per Bluetooth address from
            // the record above. A timeout leaves the stored colour unchanged.
            Future<RegistryColourResponse> result = PebbleCommands.sendColourRegistryMessage();

            RegistryColourResponse resp = PebbleUtils.retrieveFuture(result, "PblAndroid",
                    5, TimeUnit.SECONDS);

            if (resp == null) {
                DebugUtils.wlog("PblAndroid", "Colour query timed out");
            } else {
                DebugUtils.wlog("PblAndroid", "address = " + lastConnectedPebble.getBTAddress() + " colour = " + resp.getColour().name());

                PebblePreferences.pebblePreferences().setPebbleColour(lastConnectedPebble.getBTAddress(), resp.getColour());
            }


        } else {
            // A device that never answered, or that reports an older bootloader, is disconnected
            // and forgotten, so later restarts do not try to reconnect to it.
            DebugUtils.wlog("PblAndroid", "This isn't a Pebble, refusing to connect: " +
                    (pebbleVersion == null ? "no FW version" : "timestamp: " + pebbleVersion.getBootloaderTimestamp()));
            // This is not a pebble - disconnect and forget device
            connectionManager.disconnect();
            mPreferences.clearLastConnectedPebble();
        }
    }

    @Override
    public void onConnectionLost(ConnectionManager connectionManager) {
        // The lost-connection notification appears only while a connection is still being sought.
        // Otherwise the current notification is left as it is.
        if (PebbleConnection.isConnecting()) {
            showOngoingNotification("Lost connection to Pebble", R.drawable.disconnected_notification);
        }
    }

    /**
     * Same as checkForFirmwareUpdates(false).
     */
    public void checkForFirmwareUpdates() {
        DebugUtils.debugLog("checkForFirmwareUpdates called.");
        checkForFirmwareUpdates(/* showAlert - default is false */ false);
    }

    public void checkForFirmwareUpdates(boolean showAlert) {
        DebugUtils.debugLog("checkForFirmwareUpdates called. showAlert:" + showAlert);

        // The check gets 30 seconds from submission. It shares the single executor with bundle
        // transfers, so it waits behind a transfer that is already running.
        submitTaskWithTimeout(new CheckForFwUpdatesTask(this, mPreferences, showAlert), 30, TimeUnit.SECONDS);
    }

    /**
     * Searches bonded devices only. A null or empty address, or one that is no longer paired,
     * returns null.
     */
    private BluetoothDevice getBluetoothDeviceForAddress(String btAddress) {
        if (!Strings.isNullOrEmpty(btAddress)) {
            for (BluetoothDevice bd : BluetoothCompatibilityHacks.getBondedDevicesGuarded()) {
                if (btAddress.equals(bd.getAddress())) {
                    return bd;
                }
            }
        }
        return null;
    }

    /**
     * Writes the watch's core dump to a time-stamped file in the external cache directory and
     * returns its path. It waits up to 10 seconds for the dump. A null dump returns null; caught
     * exceptions are logged and fall through to returning the path.
     */
    public String getCoreDumps() {
        File coreDumpFile = new File(getExternalCacheDir(), "core-dump-" + System.currentTimeMillis() + "-unencrypted.bin");
        Future<ByteBuffer> coreDumpFuture = PebbleCommands.sendCoreDumpRequest();
        DataOutputStream dos = null;
        try {
            ByteBuffer coreDumpList = coreDumpFuture.get(10, TimeUnit.SECONDS);
            if (coreDumpList == null) {
                DebugUtils.ilog("PblAndroid", "No core dump available");
                return null;
            }
            // Rewinds to the start so the whole buffer is copied up to its limit, whatever
            // position it arrives with.
            coreDumpList.position(0);
            dos = new DataOutputStream(new FileOutputStream(coreDumpFile));
            while (coreDumpList.hasRemaining()) {
                byte b = coreDumpList.get();
                dos.write(b);
            }
        } catch (InterruptedException e) {
            DebugUtils.logException(e);
        } catch (ExecutionException e) {
            DebugUtils.logException(e);
        } catch (TimeoutException e) {
            DebugUtils.logException(e);
        } catch (FileNotFoundException e) {
            DebugUtils.logException(e);
        } catch (IOException e) {
            DebugUtils.logException(e);
        } finally {
            // The stream is flushed and closed only if the file stream was opened.
            if (dos != null) {
                try {
                    dos.flush();
                    dos.close();
                } catch (IOException e) {
                    DebugUtils.logException(e);
                }
            }
        }
        return coreDumpFile.getAbsolutePath();
    }

    /**
     * Returns null when no watch capabilities are known. Watches without multi-generation log
     * storage use the legacy two-part dump instead.
     */
    public String getFlashLogs() {

        final PebbleCapabilities capabilities = PebbleConnection.getCapabilities();
        if (capabilities == null) {
            return null;
        }

        if (!capabilities.remoteSupportsMultiGenerationLogStorage()) {
            return legacyGetFlashLogs();
        }

        StringBuilder logBuilder = new StringBuilder();
        // Requests generations 0 to 3 one after another, waiting up to 10 seconds for each. A
        // missing or failed generation is logged and skipped, so the result may have fewer than
        // four sections or be empty.
        for (int i = 0; i < 4; ++i) {
            Future<List<LogMessageResponse>> future = PebbleCommands.dumpLogsForGeneration(i);
            try {
                List<LogMessageResponse> logs = future.get(10, TimeUnit.SECONDS);
                if (logs == null) {
                    DebugUtils.wlog("PblAndroid", String.format("Couldn't retrieve log generation: %d", i));
                } else {
                    logBuilder.append("=== Generation: ").append(i).append(" ===").append("\n");
                    for (LogMessageResponse l : logs) {
                        logBuilder.append(l.getFormattedMessage()).append("\n");
                    }
                }
            } catch (Exception e) {
                DebugUtils.elog("PblAndroid", String.format("Couldn't retrieve log generation: %d", i), e);
            }
        }

        return logBuilder.toString();
    }

    @Deprecated
    public String legacyGetFlashLogs() {
        // Dumps the current logs, then the last logs, in that order. Any exception in either
        // request returns null and discards what was already collected.
        StringBuilder logBuilder = new StringBuilder();

        Future<List<LogMessageResponse>> logsFuture = PebbleCommands.legacyDumpLogs(true);
        try {
            List<LogMessageResponse> logs = logsFuture.get(10, TimeUnit.SECONDS);
            if (logs != null) {
                logBuilder.append("=== Current Logs ===").append("\n");
                for (LogMessageResponse l : logs) {
                    logBuilder.append(l.getFormattedMessage()).append("\n");
                }
            }
        } catch (Exception e) {
            DebugUtils.elog("PblAndroid", "Couldn't retrieve logs", e);
            return null;
        }

        logsFuture = PebbleCommands.legacyDumpLogs(false);
        try {
            List<LogMessageResponse> logs = logsFuture.get(10, TimeUnit.SECONDS);
            if (logs != null) {
                logBuilder.append("=== Last Logs ===").append("\n");
                for (LogMessageResponse l : logs) {
                    logBuilder.append(l.getFormattedMessage()).append("\n");
                }
            }
        } catch (Exception e) {
            DebugUtils.elog("PblAndroid", "Couldn't retrieve logs", e);
            return null;
        }

        return logBuilder.toString();
    }

    /**
     * Returns null when capabilities are unknown or the watch lacks debug stats. Otherwise it
     * collects generations 0 to 3 the same way as getFlashLogs, skipping any that fail or time
     * out.
     */
    public String getDebugStats() {
        PebbleCapabilities capabilities = PebbleConnection.getCapabilities();
        if (capabilities == null || !capabilities.remoteSupportsDebugStats()) {
            return null;
        } else {
            StringBuilder stats = new StringBuilder();
            for (int gen = 0; gen < 4; ++gen) {
                final Future<DebugStatsMessageResponse> deferredResponse = PebbleCommands.dumpStatsGeneration(gen);
                try {
                    final DebugStatsMessageResponse response = deferredResponse.get(10, TimeUnit.SECONDS);
                    if (response == null) {
                        DebugUtils.wlog("PblAndroid", String.format("Couldn't retrieve stats generation: %d", gen));
                    } else {
                        stats.append("=== Generation ").append(gen).append(" ===").append("\n");
                        stats.append(response.toString());
                    }
                } catch (Exception e) {
                    DebugUtils.elog("PblAndroid", String.format("Couldn't retrieve stats generation: %d", gen), e);
                }
            }
            return stats.toString();
        }
    }

    /**
     * Submits the task to the single executor, tracks its future, and starts a fresh Timer that
     * calls cancelTask when the timeout elapses if the task is still unfinished. The timeout
     * counts from submission, so queued time is included: a 30-second check queued behind a
     * 40-second transfer is cancelled before it ever runs.
     */
    private Future submitTaskWithTimeout(Runnable task, final long timeout,
                                         final TimeUnit timeUnit) {

        // Submissions of timeout'ing future tasks are always assumed to be the same 'type'
        cancelTasksOfType(task.getClass());
        final Future f = mExecutor.submit(task);

        // Tracked before the timer starts, so cancelTask can find it when the timeout fires.
        mActiveTasks.add(f);

        Timer timeoutTimer = new Timer();
        timeoutTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                DebugUtils.debugLog("submitTaskWithTimeout - timeoutTimer run called for future:"
                        + f);
                // Skips futures that already finished or were cancelled elsewhere, so a timeout
                // never cancels a task twice.
                if (!f.isDone() && !f.isCancelled()) { // might see a cancelled future in cancelTasksOfType
                    cancelTask(f);
                }
            }
        }, timeUnit.toMillis(timeout));

        return f;
    }

    public DeveloperConnectionManager getDeveloperConnectionManager() {
        return mDeveloperConnectionManager;
    }

    /**
     * True only when the service exists and reports a live link. Otherwise it sends a CONNECT
     * intent and returns false, even though a restart or reconnect has now been requested.
     */
    public static boolean checkPebbleServiceAlive(Context context) {
        boolean isAlive;

        PebbleService serviceInstance = getInstance();
        if ((serviceInstance != null) && (serviceInstance.hasActiveConnection())) {
            isAlive = true;
        } else { // Attempt to restart the service
            startPebbleService(context);
            isAlive = false;
        }
        return isAlive;
    }

    public static void startPebbleService(Context context) {
        // Sends a CONNECT intent without TARGET, so onStartCommand falls back to the last
        // connected watch, subject to the don't-auto-connect preference.
        Intent connectIntent = new Intent("com.elmetor.action.CONNECT");
        context.startService(connectIntent);
    }

    /**
     * Callback for command results. The handlers in this service read the enum from getInternal
     * and treat null as failure.
     */
    public interface OnCommandStatusListener<T> {

        public void onStatus(PebbleFuture<T> result);
    }

    /**
     * Runnable that compares the watch's firmware with the update manifest, tells the watch
     * whether it is up to date, and broadcasts the outcome locally. Its constructor is private, so
     * within this file only checkForFirmwareUpdates creates it.
     */
    public static class CheckForFwUpdatesTask implements Runnable {

        private final Context ctx;
        private final PebblePreferences preferences;
        private final boolean mShowAlert;

        private CheckForFwUpdatesTask(Context ctx, PebblePreferences preferences, boolean showAlert) {
            super();
            this.ctx = ctx;
            this.preferences = preferences;
            mShowAlert = showAlert;
        }

        /**
         * Asks the watch for its versions and waits up to 5 seconds. It returns null on timeout,
         * on a null reply or on an exception, so callers only need a null check.
         */
        public static VersionsResponse detachedQueryCurrentWatchVersions() {
            try {
                Future<VersionsResponse> result = PebbleCommands.getDeviceVersions();
                VersionsResponse response = PebbleUtils.retrieveFuture(result, "PblAndroid",
                                                                       5, TimeUnit.SECONDS);
                if (response != null) {
                    return response;
                }
            } catch (Exception e) {
                DebugUtils.elog("PblAndroid", "(exc: " + e.getMessage() + ")");
            }
            return null;
        }

        /**
         * Returns a VersionsResponse built with null fields for v = 1, the same but with an empty
         * byte array as the last argument for v = 2, and null for any other value.
         */
        public static VersionsResponse DebugCallers_detachedQueryCurrentWatchVersions(int v) {
            VersionsResponse response = null;
            switch (v) {
                case 1:
                {
                    response = new VersionsResponse(null, null, null, null, null, null);
                    break;
                }

                case 2:
                {
                    response = new VersionsResponse(null, null, null, null, null, new byte[0]);
                    break;
                }
            }
            return response;
        }

        @Override
        public void run() {
            try {
                // Starts as true, but every branch below that uses it reassigns it first.
                boolean shouldSendUpdate = true; // assume the worst

                VersionsResponse response = detachedQueryCurrentWatchVersions();

                // No reply leads to an FW_UPDATE_ERROR broadcast, and nothing is sent to the
                // watch.
                if (response == null) {

                    DebugUtils.elog("PblAndroid", "Unable to obtain firmware versions from watch");

                    //broadcast error
                    Intent updateErrorIntent = new Intent("com.elmetor.action.FW_UPDATE_ERROR");
                    LocalBroadcastManager.getInstance(ctx).sendBroadcast(updateErrorIntent);

                } else {
                    // The up-to-date check uses the chosen release channel together with the
                    // versions the watch reported.
                    shouldSendUpdate = !FirmwareUpdateManifest.isFirmwareUpToDate(preferences.getReleaseChannel(),
                            true, response);
                    FirmwareUpdateManifest manifest = FirmwareUpdateManifest.getCachedManifest();

                    CheckFirmwareUpdateResult result;
                    // Manifest data is used only when a manifest exists and a data connection is
                    // available. Otherwise the wish for an update is dropped, and the result
                    // carries 0 and empty strings on the manifest side, alongside the watch's own
                    // timestamp and tag.
                    if (manifest != null && HttpUtils.hasDataConnection(ctx)) {
                        result = new CheckFirmwareUpdateResult(
                                manifest.normal.timestamp,
                                manifest.normal.friendlyVersion,
                                manifest.normal.url,
                                response.getNormalFirmwareVersionInfo().getTimestamp(),
                                response.getNormalFirmwareVersionInfo().getFirmwareVersion().getVersionTag());
                    } else {
                        // If we have fw, but not able to get internet or able to get the manifest, continue silently
                        shouldSendUpdate = false; // Ignore the "desire" for an update
                        result = new CheckFirmwareUpdateResult(
                                0,
                                "",
                                "",
                                response.getNormalFirmwareVersionInfo().getTimestamp(),
                                response.getNormalFirmwareVersionInfo().getFirmwareVersion().getVersionTag());
                    }
                    // Send system message with whether the firmware is up to date or not
                    shouldSendUpdate = preferences.alwaysUpdateFirmware() || shouldSendUpdate;
                    // The always-update preference overrides everything above. For example, with
                    // no data connection but the preference on, the watch is told it is out of
                    // date and FW_UPDATE_AVAILABLE is broadcast with a zero manifest timestamp and
                    // an empty URL.
                    PebbleCommands.sendSystemMessage(shouldSendUpdate ?
                            PebbleProtocol.SysMsgCommand.FIRMWARE_OUT_OF_DATE :
                            PebbleProtocol.SysMsgCommand.FIRMWARE_UP_TO_DATE);

                    // Both outcomes carry the result and the caller's showAlert flag, leaving the
                    // receiver to decide whether to show an alert.
                    if (shouldSendUpdate) {
                        Intent updateAvailableIntent = new Intent("com.elmetor.action.FW_UPDATE_AVAILABLE");
                        updateAvailableIntent.putExtra("FW_UPDATE_INFO", result);
                        updateAvailableIntent.putExtra("com.elmetor.action.SHOW_FIRMWARE_UPDATE_ALERT", mShowAlert);
                        LocalBroadcastManager.getInstance(ctx).sendBroadcast(updateAvailableIntent);
                    } else {
                        Intent upToDateIntent = new Intent("com.elmetor.action.FW_UP_TO_DATE");
                        upToDateIntent.putExtra("FW_UPDATE_INFO", result);
                        upToDateIntent.putExtra("com.elmetor.action.SHOW_FIRMWARE_UPDATE_ALERT", mShowAlert);
                        LocalBroadcastManager.getInstance(ctx).sendBroadcast(upToDateIntent);
                    }

                    // Always update the running version
                    LastConnectedPebble p = new LastConnectedPebble(PebbleService.getInstance());
                    // The record uses the service's static instance as its context and is
                    // refreshed on every successful reply, whether or not an update is needed.
                    p.update(response.getNormalFirmwareVersionInfo().getFirmwareVersion().getVersionTag(),
                            response.getRecoveryFirmwareTag(), response.getSerialNumber(), response.getBluetoothDeviceAddress(), response.getHardwareRevision());
                }
            } catch (Exception e) {
                // Any exception, including one thrown while reading the firmware fields above,
                // ends in the same FW_UPDATE_ERROR broadcast as a missing reply.
                DebugUtils.wlog("PblAndroid", "Failed to obtain device version from watch", e);

                //broadcast error
                Intent updateErrorIntent = new Intent("com.elmetor.action.FW_UPDATE_ERROR");
                LocalBroadcastManager.getInstance(ctx).sendBroadcast(updateErrorIntent);
            }
        }
    }
}
