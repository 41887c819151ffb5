/*
 * Stand-in for the watch: a Bluetooth device that can't be had here.
 *
 * It plugs into Robolectric's Bluetooth shadows: attach() makes a bonded device at its address
 * and readies the RFCOMM socket the app's BluetoothConnectionManager will get from
 * createRfcommSocketToServiceRecord. What the app writes is read from the socket's output sink
 * and parsed as frames (uint16 big-endian payload length, uint16 big-endian endpoint, payload);
 * answers are written to the socket's input feeder. It answers from its own state and the bytes
 * it received, and records what it got (frames per endpoint, installed apps, firmware objects,
 * notifications, ...) so a run or a test can read it. Push methods send the frames a watch sends
 * on its own (music and phone control, app messages, app lifecycle, data logging, logs).
 * unpair(), announce() and requestPairingConfirmation() play its part in discovery and pairing.
 */
package com.elmetor.android.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.ParcelUuid;

import com.elmetor.android.comm.Endpoint;
import com.elmetor.android.comm.PebbleProtocol;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class StandInWatch {

    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /** Names of the counters the watch reports as debug stats, in order (stat id = index). */
    public static final String[] STAT_NAMES = { "frames_received", "frames_sent", "apps_installed", "bytes_put" };

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final int BANK_COUNT = 8;
    private static final int APP_HEADER_SIZE = 124;
    private static final int CORE_DUMP_CHUNK = 1000;

    /** An app installed in a bank, as parsed from the app binary it received. */
    public static class App {
        public int bank;
        public int installId;
        public UUID uuid;
        public String name;
        public String company;
        public int versionMajor;
        public int versionMinor;
        public int flags;
        public byte[] binary;
        public byte[] resources;
        public byte[] worker;
    }

    /** An app message the app pushed to the watch. */
    public static class AppMessage {
        public UUID uuid;
        public int transactionId;
        public Map<Integer, Object> tuples;
        public boolean acked;
    }

    private static class Transfer {
        int type;
        int index;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        boolean committed;
    }

    private final String mAddress;
    private final String mName;
    private BluetoothDevice mDevice;
    private Link mLink;
    private boolean mAttached;

    // What the watch reports about itself; the setters change it.
    private String mFirmwareTag = "v2.2.0";
    private long mFirmwareTimestamp = 1400000000L;
    private String mRecoveryTag = "v1.5.5";
    private long mRecoveryTimestamp = 1380000000L;
    private long mBootloaderTimestamp = 1357000000L;
    private int mHardwarePlatform = 5;
    private String mBoardRevision = "v1_5";
    private String mSerialNumber = "Q000000STAND";
    private byte[] mCoreDump;

    // State; read these from tests (synchronize on the watch while iterating).
    public final Map<Integer, List<byte[]>> received = new HashMap<Integer, List<byte[]>>();
    public final List<App> apps = new ArrayList<App>();
    /** Objects installed through PutBytes other than apps: firmware, recovery, system resources, files. */
    public final Map<Integer, byte[]> systemObjects = new HashMap<Integer, byte[]>();
    public final Map<String, byte[]> factoryRegistry = new HashMap<String, byte[]>();
    public final Map<String, byte[]> systemRegistry = new HashMap<String, byte[]>();
    public final List<Integer> systemMessages = new ArrayList<Integer>();
    public final List<List<String>> notifications = new ArrayList<List<String>>();
    public final List<String> callEvents = new ArrayList<String>();
    public final List<AppMessage> appMessages = new ArrayList<AppMessage>();
    /** Replies the app sent to the watch's own app-message pushes: transaction id to true (ACK) or false (NACK). */
    public final Map<Integer, Boolean> appMessageReplies = new LinkedHashMap<Integer, Boolean>();
    /** Replies the app sent to data-log frames: session id to true (ACK) or false (NACK), latest per session. */
    public final Map<Integer, Boolean> dataLogReplies = new LinkedHashMap<Integer, Boolean>();
    public final List<Integer> reportedDataLogSessions = new ArrayList<Integer>();
    public final List<String> log = new ArrayList<String>();
    public String[] nowPlaying;
    public UUID runningApp;
    /** From the phone's version reply: session capabilities, remote capabilities, app major, minor, bugfix. */
    public long[] phoneVersion;
    public long timeSetSeconds = -1;

    private final Map<Integer, Transfer> mTransfers = new HashMap<Integer, Transfer>();
    private final Map<Integer, Map<Integer, byte[]>> mBankObjects = new HashMap<Integer, Map<Integer, byte[]>>();
    private long mTimeSetAtMillis;
    private int mNextToken = 0x1000;
    private int mNextInstallId = 1;
    private int mNextTransactionId = 0;
    private byte[] mCallCookie;
    private int mFramesSent;
    private int mFramesReceived;
    private int mBytesPut;
    private boolean mAskedPhoneVersion;
    private int mSilentEndpoint = -1;
    private int mSilentAfterFrames;

    public StandInWatch(String address, String name) {
        mAddress = address;
        mName = name;
        factoryRegistry.put("mfg_color", ByteBuffer.allocate(4).putInt(1).array());
    }

    // ---------------------------------------------------------------------------------------
    // Setup

    public synchronized StandInWatch setFirmware(String tag, long timestamp) {
        mFirmwareTag = tag;
        mFirmwareTimestamp = timestamp;
        return this;
    }

    public synchronized StandInWatch setRecoveryFirmware(String tag, long timestamp) {
        mRecoveryTag = tag;
        mRecoveryTimestamp = timestamp;
        return this;
    }

    public synchronized StandInWatch setHardware(int platform, String boardRevision) {
        mHardwarePlatform = platform;
        mBoardRevision = boardRevision;
        return this;
    }

    public synchronized StandInWatch setSerialNumber(String serial) {
        mSerialNumber = serial;
        return this;
    }

    public synchronized StandInWatch setBootloaderTimestamp(long timestamp) {
        mBootloaderTimestamp = timestamp;
        return this;
    }

    /** The case colour kept in the factory registry ("mfg_color"). */
    public synchronized StandInWatch setColour(int colour) {
        factoryRegistry.put("mfg_color", ByteBuffer.allocate(4).putInt(colour).array());
        return this;
    }

    public synchronized StandInWatch setCoreDump(byte[] coreDump) {
        mCoreDump = coreDump;
        return this;
    }

    /** The watch goes quiet on an endpoint: after the given number of frames there it records frames but answers none. */
    public synchronized StandInWatch stopAnswering(Endpoint endpoint, int afterFrames) {
        mSilentEndpoint = endpoint.getCode();
        mSilentAfterFrames = afterFrames;
        return this;
    }

    /**
     * Makes the watch a bonded device of the default adapter and readies the socket the app will
     * connect to. Call from the test thread, inside Robolectric.
     */
    public synchronized BluetoothDevice attach() throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothAdapter shadowAdapter = Shadows.shadowOf(adapter);
        shadowAdapter.setEnabled(true);
        // The adapter caches devices by address, so the app's getRemoteDevice returns this one.
        mDevice = adapter.getRemoteDevice(mAddress);
        ShadowBluetoothDevice shadowDevice = Shadows.shadowOf(mDevice);
        shadowDevice.setName(mName);
        shadowDevice.setBondState(BluetoothDevice.BOND_BONDED);
        shadowDevice.setUuids(new ParcelUuid[] { new ParcelUuid(SPP_UUID) });
        // 0x0704: wearable, wrist watch
        shadowDevice.setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ReflectionHelpers.ClassParameter.from(int.class, 0x0704)));
        Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>();
        if (adapter.getBondedDevices() != null) {
            bonded.addAll(adapter.getBondedDevices());
        }
        bonded.add(mDevice);
        shadowAdapter.setBondedDevices(bonded);
        mAttached = true;
        openLink();
        return mDevice;
    }

    public synchronized void detach() {
        mAttached = false;
        if (mLink != null) {
            mLink.close();
            mLink = null;
        }
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    // ---------------------------------------------------------------------------------------
    // Discovery and pairing

    /**
     * The watch is in range but not paired: it leaves the bonded devices, and it accepts pairing,
     * so the app's createBond bonds it.
     */
    public synchronized StandInWatch unpair() {
        ShadowBluetoothDevice shadowDevice = Shadows.shadowOf(mDevice);
        shadowDevice.setBondState(BluetoothDevice.BOND_NONE);
        shadowDevice.setCreatedBond(true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>(adapter.getBondedDevices());
        bonded.remove(mDevice);
        Shadows.shadowOf(adapter).setBondedDevices(bonded);
        return this;
    }

    /**
     * What the phone's adapter broadcasts when its scan finds the watch (device, class, name,
     * signal strength). The watch is found only while the phone is discovering.
     */
    public boolean announce(Context context) {
        if (!BluetoothAdapter.getDefaultAdapter().isDiscovering()) {
            return false;
        }
        Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
        found.putExtra(BluetoothDevice.EXTRA_DEVICE, mDevice);
        found.putExtra(BluetoothDevice.EXTRA_CLASS, mDevice.getBluetoothClass());
        found.putExtra(BluetoothDevice.EXTRA_NAME, mName);
        found.putExtra(BluetoothDevice.EXTRA_RSSI, (short) -50);
        context.sendBroadcast(found);
        return true;
    }

    /** The watch asks to confirm the pairing; what the phone answers is its shadow's pairing confirmation. */
    public void requestPairingConfirmation(Context context) {
        Intent request = new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST);
        request.putExtra(BluetoothDevice.EXTRA_DEVICE, mDevice);
        request.putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION);
        context.sendBroadcast(request);
    }

    /**
     * The watch goes away (end of stream on the app's side). A fresh socket is ready first, so
     * the app's reconnect finds the watch again.
     */
    public synchronized void dropConnection() throws IOException {
        Link old = mLink;
        openLink();
        if (old != null) {
            old.close();
        }
    }

    public synchronized boolean isConnected() {
        return mLink != null && mLink.socket.isConnected();
    }

    /** Frames received on an endpoint, payloads only, in order. */
    public synchronized List<byte[]> received(Endpoint endpoint) {
        List<byte[]> frames = received.get(endpoint.getCode());
        return frames == null ? new ArrayList<byte[]>() : new ArrayList<byte[]>(frames);
    }

    /** Waits until at least count frames have arrived on the endpoint. */
    public synchronized boolean awaitReceived(Endpoint endpoint, int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (received(endpoint).size() < count) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            wait(left);
        }
        return true;
    }

    public synchronized App findApp(UUID uuid) {
        for (App app : apps) {
            if (app.uuid.equals(uuid)) {
                return app;
            }
        }
        return null;
    }

    /** Seconds on the watch clock: the last time the phone set, plus the time since. */
    public synchronized long watchTimeSeconds() {
        return timeSetSeconds + (System.currentTimeMillis() - mTimeSetAtMillis) / 1000;
    }

    // ---------------------------------------------------------------------------------------
    // Frames the watch sends on its own

    public void send(Endpoint endpoint, byte[] payload) {
        ByteBuffer frame = ByteBuffer.allocate(4 + payload.length);
        frame.putShort((short) payload.length).putShort((short) endpoint.getCode()).put(payload);
        Link link;
        synchronized (this) {
            link = mLink;
            mFramesSent++;
        }
        if (link != null) {
            link.outbox.add(frame.array());
        }
    }

    public void pushMusicControl(PebbleProtocol.MusicControlCommand command) {
        send(Endpoint.MUSIC_CONTROL, new byte[] { command.getCommand() });
    }

    /** The wearer rejects the current call; the cookie is the one of the last call the phone announced. */
    public void hangUp() {
        byte[] cookie;
        synchronized (this) {
            cookie = mCallCookie == null ? new byte[4] : mCallCookie;
        }
        send(Endpoint.PHONE_CONTROL, ByteBuffer.allocate(5).put(PebbleProtocol.PhoneControlCommand.HANGUP.getCommand()).put(cookie).array());
    }

    /** The watch asks the phone for its version; the phone answers with its version reply. */
    public void requestPhoneVersion() {
        send(Endpoint.PHONE_VERSION, new byte[] { 0 });
    }

    /** The watch asks the phone for the time; the phone answers with a set-time frame. */
    public void requestTime() {
        send(Endpoint.TIME, new byte[] { PebbleProtocol.TimeCommand.GET_TIME_REQ.getCommand() });
    }

    /**
     * A watchapp pushes a message to the phone. Values: String (cstring), byte[] (bytes),
     * Integer (int32). Returns the transaction id; the app's ACK/NACK lands in appMessageReplies.
     */
    public int pushAppMessage(UUID uuid, Map<Integer, Object> tuples) {
        ByteArrayOutputStream dict = new ByteArrayOutputStream();
        dict.write(tuples.size());
        for (Map.Entry<Integer, Object> e : tuples.entrySet()) {
            Object v = e.getValue();
            if (v instanceof String) {
                byte[] s = ((String) v).getBytes(UTF8);
                writeTuple(dict, e.getKey(), 1, Arrays.copyOf(s, s.length + 1));
            } else if (v instanceof byte[]) {
                writeTuple(dict, e.getKey(), 0, (byte[]) v);
            } else {
                writeTuple(dict, e.getKey(), 3, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((Integer) v).array());
            }
        }
        return pushDictionary(Endpoint.APP_MESSAGE, uuid, dict.toByteArray());
    }

    /** A watchapp starts on the watch (run state 1); the phone broadcasts WATCHAPP_STARTED and ACKs. */
    public void startApp(UUID uuid) {
        synchronized (this) {
            runningApp = uuid;
        }
        pushLifecycle(uuid, 1);
    }

    /** The running watchapp stops (run state 0). */
    public void stopApp(UUID uuid) {
        synchronized (this) {
            if (uuid.equals(runningApp)) {
                runningApp = null;
            }
        }
        pushLifecycle(uuid, 0);
    }

    /** A log line from the watch, as the phone's LOGS handler parses it. */
    public void pushLog(int level, String filename, int line, String message) {
        send(Endpoint.LOGS, logRecord(System.currentTimeMillis() / 1000, level, filename, line, message));
    }

    /** Opens a data-logging session. Types: 0 bytes, 2 uint, 3 int. */
    public void openDataLog(int sessionId, UUID app, long tag, int type, int itemSize) {
        ByteBuffer b = ByteBuffer.allocate(2 + 16 + 4 + 4 + 1 + 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put(PebbleProtocol.DataLogCommand.OPEN.getId()).put((byte) sessionId);
        b.put(uuidBytes(app));
        b.putInt((int) (System.currentTimeMillis() / 1000)).putInt((int) tag).put((byte) type).putShort((short) itemSize);
        send(Endpoint.DATA_LOG, b.array());
    }

    /** Sends items (whole items, back to back) of an open session, with their CRC. */
    public void sendDataLog(int sessionId, byte[] items) {
        ByteBuffer b = ByteBuffer.allocate(10 + items.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put(PebbleProtocol.DataLogCommand.DATA.getId()).put((byte) sessionId);
        b.putInt((int) (System.currentTimeMillis() / 1000)).putInt(stm32Crc(items, items.length)).put(items);
        send(Endpoint.DATA_LOG, b.array());
    }

    public void closeDataLog(int sessionId) {
        send(Endpoint.DATA_LOG, new byte[] { PebbleProtocol.DataLogCommand.CLOSE.getId(), (byte) sessionId });
    }

    // ---------------------------------------------------------------------------------------
    // Frames from the app

    private void receive(int endpointCode, byte[] payload) {
        synchronized (this) {
            List<byte[]> frames = received.get(endpointCode);
            if (frames == null) {
                frames = new ArrayList<byte[]>();
                received.put(endpointCode, frames);
            }
            frames.add(payload);
            mFramesReceived++;
            note("received endpoint " + endpointCode + " (" + payload.length + " bytes)");
            notifyAll();
            if (endpointCode == mSilentEndpoint && frames.size() > mSilentAfterFrames) {
                return;
            }
        }
        Endpoint endpoint = null;
        for (Endpoint e : Endpoint.values()) {
            if (e.getCode() == endpointCode) {
                endpoint = e;
                break;
            }
        }
        if (endpoint == null || payload.length == 0) {
            return;
        }
        ByteBuffer in = ByteBuffer.wrap(payload);
        switch (endpoint) {
            case VERSIONS:
                send(Endpoint.VERSIONS, versionsResponse());
                synchronized (this) {
                    if (mAskedPhoneVersion) {
                        break;
                    }
                    mAskedPhoneVersion = true;
                }
                requestPhoneVersion();
                break;
            case PHONE_VERSION:
                onPhoneVersion(in);
                break;
            case TIME:
                onTime(in);
                break;
            case PING:
                // [0][cookie] answered with [1][cookie]
                byte[] pong = payload.clone();
                pong[0] = 1;
                send(Endpoint.PING, pong);
                break;
            case SYS_REG:
                send(Endpoint.SYS_REG, onRegistry(systemRegistry, in));
                break;
            case FCT_REG:
                send(Endpoint.FCT_REG, onRegistry(factoryRegistry, in));
                break;
            case APP_INSTALL_MANAGER:
                send(Endpoint.APP_INSTALL_MANAGER, onAppInstall(in));
                break;
            case PUT_BYTES:
                byte[] reply = onPutBytes(in);
                if (reply != null) {
                    send(Endpoint.PUT_BYTES, reply);
                }
                break;
            case SYSTEM_MESSAGE:
                onSystemMessage(in);
                break;
            case APP_MESSAGE:
                onAppMessage(in);
                break;
            case APP_LIFECYCLE:
                onAppLifecycle(in);
                break;
            case MUSIC_CONTROL:
                if (in.get() == PebbleProtocol.MusicControlCommand.SEND_NOW_PLAYING.getCommand()) {
                    String[] track = { pascal(in), pascal(in), pascal(in) };
                    synchronized (this) {
                        nowPlaying = track;
                    }
                }
                break;
            case PHONE_CONTROL:
                onPhoneControl(in);
                break;
            case NOTIFICATION:
                List<String> fields = new ArrayList<String>();
                int kind = in.get();
                fields.add(kind == 0 ? "email" : kind == 1 ? "sms" : kind == 2 ? "facebook" : String.valueOf(kind));
                while (in.hasRemaining()) {
                    fields.add(pascal(in));
                }
                synchronized (this) {
                    notifications.add(fields);
                }
                break;
            case DATA_LOG:
                onDataLog(in);
                break;
            case LOG_DUMP:
                onLogDump(in);
                break;
            case CORE_DUMP:
                onCoreDump(in);
                break;
            default:
                // recorded only
                break;
        }
    }

    private byte[] versionsResponse() {
        ByteBuffer b = ByteBuffer.allocate(1 + 2 * 47 + 4 + 9 + 12 + 6);
        synchronized (this) {
            b.put((byte) 1);
            firmwareBlock(b, mFirmwareTimestamp, mFirmwareTag, false);
            firmwareBlock(b, mRecoveryTimestamp, mRecoveryTag, true);
            b.putInt((int) mBootloaderTimestamp);
            b.put(fixed(mBoardRevision, 9));
            b.put(fixed(mSerialNumber, 12));
        }
        // The address goes on the wire in reverse byte order.
        String[] parts = mAddress.split(":");
        for (int i = parts.length - 1; i >= 0; i--) {
            b.put((byte) Integer.parseInt(parts[i], 16));
        }
        return b.array();
    }

    private void firmwareBlock(ByteBuffer b, long timestamp, String tag, boolean recovery) {
        b.putInt((int) timestamp);
        b.put(fixed(tag, 32));
        b.put(fixed(Integer.toHexString(tag.hashCode()), 8));
        b.put((byte) (recovery ? 1 : 0));
        b.put((byte) mHardwarePlatform);
        b.put((byte) 1);
    }

    private void onPhoneVersion(ByteBuffer in) {
        // [1][uint32 0xFFFFFFFF][uint32 session caps][uint32 remote caps][2][major][minor][bugfix]
        if (in.get() != 1 || in.remaining() < 16) {
            return;
        }
        in.getInt();
        long session = in.getInt() & 0xFFFFFFFFL;
        long remote = in.getInt() & 0xFFFFFFFFL;
        in.get();
        long[] v = { session, remote, in.get(), in.get(), in.get() };
        synchronized (this) {
            phoneVersion = v;
        }
    }

    private void onTime(ByteBuffer in) {
        byte cmd = in.get();
        if (cmd == PebbleProtocol.TimeCommand.SET_TIME_REQ.getCommand()) {
            synchronized (this) {
                timeSetSeconds = in.getInt() & 0xFFFFFFFFL;
                mTimeSetAtMillis = System.currentTimeMillis();
            }
        } else if (cmd == PebbleProtocol.TimeCommand.GET_TIME_REQ.getCommand()) {
            send(Endpoint.TIME, ByteBuffer.allocate(5).put(PebbleProtocol.TimeCommand.GET_TIME_RESP.getCommand())
                    .putInt((int) watchTimeSeconds()).array());
        }
    }

    /** [cmd][key length][value length if write][key][value if write]; success is cmd + 1, error 0xFF. */
    private synchronized byte[] onRegistry(Map<String, byte[]> registry, ByteBuffer in) {
        int cmd = in.get();
        int keyLength = in.get() & 0xFF;
        int valueLength = cmd == PebbleProtocol.RegistryCommand.WRITE.getId() ? in.get() & 0xFF : 0;
        String key = new String(bytes(in, keyLength), UTF8);
        if (cmd == PebbleProtocol.RegistryCommand.READ.getId() && registry.containsKey(key)) {
            byte[] value = registry.get(key);
            return ByteBuffer.allocate(2 + value.length).put((byte) 1).put((byte) value.length).put(value).array();
        } else if (cmd == PebbleProtocol.RegistryCommand.WRITE.getId()) {
            registry.put(key, bytes(in, valueLength));
            return new byte[] { 3 };
        } else if (cmd == PebbleProtocol.RegistryCommand.REMOVE.getId() && registry.remove(key) != null) {
            return new byte[] { 5 };
        }
        return new byte[] { (byte) 0xFF };
    }

    private synchronized byte[] onAppInstall(ByteBuffer in) {
        int cmd = in.get();
        if (cmd == 1) {
            // GET_BANK_INFO: [1][banks][banks in use] then per app
            // [install id][bank][name 32][company 32][flags][version minor][version major]
            ByteBuffer b = ByteBuffer.allocate(9 + apps.size() * 82);
            b.put((byte) 1).putInt(BANK_COUNT).putInt(apps.size());
            for (App app : apps) {
                b.putInt(app.installId).putInt(app.bank).put(fixed(app.name, 32)).put(fixed(app.company, 32))
                        .putInt(app.flags).put((byte) app.versionMinor).put((byte) app.versionMajor);
            }
            return b.array();
        } else if (cmd == 2 && in.remaining() == 8) {
            // REMOVE_APP by install id and bank
            int installId = in.getInt();
            int bank = in.getInt();
            App app = appInBank(bank);
            int result = app == null ? 2 : app.installId != installId ? 3 : 1;
            if (result == 1) {
                removeApp(app);
            }
            return installResult(result);
        } else if (cmd == 2 || cmd == 8) {
            // REMOVE_APP or UPGRADE_APP by uuid
            App app = findApp(uuid(in));
            if (app == null) {
                return installResult(2);
            }
            removeApp(app);
            return installResult(1);
        } else if (cmd == 3) {
            // APP_AVAILABLE: the objects put into this bank become an installed app
            int bank = in.getInt();
            Map<Integer, byte[]> objects = mBankObjects.get(bank);
            if (appInBank(bank) != null) {
                return installResult(2);
            }
            if (objects == null || !objects.containsKey(5) || objects.get(5).length < APP_HEADER_SIZE) {
                return installResult(4);
            }
            mBankObjects.remove(bank);
            App app = parseAppBinary(objects.get(5));
            app.bank = bank;
            app.installId = mNextInstallId++;
            app.resources = objects.get(4);
            app.worker = objects.get(7);
            apps.add(app);
            note("installed " + app.name + " " + app.uuid + " in bank " + bank);
            return installResult(1);
        } else if (cmd == 5) {
            // GET_UUID_LIST
            ByteBuffer b = ByteBuffer.allocate(5 + 16 * apps.size());
            b.put((byte) 5).putInt(apps.size());
            for (App app : apps) {
                b.put(uuidBytes(app.uuid));
            }
            return b.array();
        } else if (cmd == 6) {
            // UUID_APP_INFO: [6][version minor][version major][name 32][company 32]
            App app = findApp(uuid(in));
            if (app == null) {
                return installResult(2);
            }
            return ByteBuffer.allocate(67).put((byte) 6).put((byte) app.versionMinor).put((byte) app.versionMajor)
                    .put(fixed(app.name, 32)).put(fixed(app.company, 32)).array();
        }
        return installResult(3);
    }

    private byte[] installResult(int result) {
        return ByteBuffer.allocate(5).put((byte) 2).putInt(result).array();
    }

    private App appInBank(int bank) {
        for (App app : apps) {
            if (app.bank == bank) {
                return app;
            }
        }
        return null;
    }

    private void removeApp(App app) {
        apps.remove(app);
        if (app.uuid.equals(runningApp)) {
            runningApp = null;
        }
        note("removed " + app.name + " " + app.uuid);
    }

    /** The app binary header, in the layout of the app's model/AppMetadata (little-endian). */
    private App parseAppBinary(byte[] binary) {
        ByteBuffer b = ByteBuffer.wrap(binary).order(ByteOrder.LITTLE_ENDIAN);
        App app = new App();
        b.position(8 + 2 + 2);
        app.versionMajor = b.get() & 0xFF;
        app.versionMinor = b.get() & 0xFF;
        b.position(b.position() + 2 + 4 + 4);
        app.name = cstring(bytes(b, 32));
        app.company = cstring(bytes(b, 32));
        b.getInt();
        b.getInt();
        app.flags = b.getInt();
        b.position(b.position() + 8);
        app.uuid = uuid(b);
        app.binary = binary;
        return app;
    }

    /**
     * PutBytes: init [1][size][type][index] gives a token; put [2][token][size][data];
     * commit [3][token][crc] checks the CRC of all data put; install [5][token]. Replies are
     * [1 ACK or 2 NACK][token]; an abort gets none.
     */
    private synchronized byte[] onPutBytes(ByteBuffer in) {
        int cmd = in.get();
        if (cmd == PebbleProtocol.PutBytesCommand.INIT.getId()) {
            in.getInt();
            Transfer t = new Transfer();
            t.type = in.get() & 0xFF;
            t.index = in.get() & 0xFF;
            int token = mNextToken++;
            mTransfers.put(token, t);
            return putBytesReply(true, token);
        }
        int token = in.getInt();
        Transfer t = mTransfers.get(token);
        if (cmd == PebbleProtocol.PutBytesCommand.ABORT.getId()) {
            mTransfers.remove(token);
            return null;
        }
        if (t == null) {
            return putBytesReply(false, token);
        }
        if (cmd == PebbleProtocol.PutBytesCommand.PUT.getId()) {
            int size = in.getInt();
            if (size != in.remaining() || t.committed) {
                return putBytesReply(false, token);
            }
            t.data.write(payloadRest(in), 0, size);
            mBytesPut += size;
            return putBytesReply(true, token);
        } else if (cmd == PebbleProtocol.PutBytesCommand.COMMIT.getId()) {
            int crc = in.getInt();
            byte[] data = t.data.toByteArray();
            t.committed = crc == stm32Crc(data, data.length);
            note("put bytes commit, type " + t.type + ", " + data.length + " bytes, crc " + (t.committed ? "ok" : "bad"));
            if (!t.committed) {
                mTransfers.remove(token);
            }
            return putBytesReply(t.committed, token);
        } else if (cmd == PebbleProtocol.PutBytesCommand.INSTALL.getId() && t.committed) {
            mTransfers.remove(token);
            byte[] data = t.data.toByteArray();
            if (t.type == 4 || t.type == 5 || t.type == 7) {
                // app resources, app, worker: kept for the bank until the app is made available
                Map<Integer, byte[]> objects = mBankObjects.get(t.index);
                if (objects == null) {
                    objects = new HashMap<Integer, byte[]>();
                    mBankObjects.put(t.index, objects);
                }
                objects.put(t.type, data);
            } else {
                systemObjects.put(t.type, data);
            }
            return putBytesReply(true, token);
        }
        return putBytesReply(false, token);
    }

    private byte[] putBytesReply(boolean ack, int token) {
        return ByteBuffer.allocate(5).put((byte) (ack ? 1 : 2)).putInt(token).array();
    }

    private void onSystemMessage(ByteBuffer in) {
        in.get();
        byte cmd = in.get();
        synchronized (this) {
            systemMessages.add((int) cmd);
        }
        if (cmd == PebbleProtocol.SysMsgCommand.FIRMWARE_START.getCommand()) {
            // ready for the firmware: [0][FIRMWARE_START_RESPONSE][status 1]
            send(Endpoint.SYSTEM_MESSAGE, new byte[] { 0, PebbleProtocol.SysMsgCommand.FIRMWARE_START_RESPONSE.getCommand(), 1 });
        }
    }

    private void onAppMessage(ByteBuffer in) {
        int cmd = in.get() & 0xFF;
        int transactionId = in.get() & 0xFF;
        if (cmd == PebbleProtocol.AppMessageCommand.PUSH.id) {
            AppMessage m = new AppMessage();
            m.transactionId = transactionId;
            m.uuid = uuid(in);
            m.tuples = parseDictionary(in);
            synchronized (this) {
                // Only the running watchapp takes messages.
                m.acked = m.uuid.equals(runningApp);
                appMessages.add(m);
            }
            sendAckNack(Endpoint.APP_MESSAGE, m.acked, transactionId);
        } else if (cmd == PebbleProtocol.AppMessageCommand.ACK.id || cmd == PebbleProtocol.AppMessageCommand.NACK.id) {
            synchronized (this) {
                appMessageReplies.put(transactionId, cmd == PebbleProtocol.AppMessageCommand.ACK.id);
            }
        }
    }

    private void onAppLifecycle(ByteBuffer in) {
        int cmd = in.get() & 0xFF;
        int transactionId = in.get() & 0xFF;
        if (cmd != PebbleProtocol.AppMessageCommand.PUSH.id) {
            return;
        }
        UUID uuid = uuid(in);
        Map<Integer, Object> tuples = parseDictionary(in);
        boolean ok = true;
        synchronized (this) {
            if (Long.valueOf(1).equals(tuples.get(1))) {
                // start: only an installed app can run
                ok = findApp(uuid) != null;
                if (ok) {
                    runningApp = uuid;
                }
            } else if (Long.valueOf(0).equals(tuples.get(1)) && uuid.equals(runningApp)) {
                runningApp = null;
            }
        }
        sendAckNack(Endpoint.APP_LIFECYCLE, ok, transactionId);
    }

    private void sendAckNack(Endpoint endpoint, boolean ack, int transactionId) {
        send(endpoint, new byte[] { (byte) (ack ? 0xFF : 0x7F), (byte) transactionId });
    }

    private void onPhoneControl(ByteBuffer in) {
        PebbleProtocol.PhoneControlCommand cmd = PebbleProtocol.PhoneControlCommand.fromByte(in.get());
        byte[] cookie = in.remaining() >= 4 ? bytes(in, 4) : null;
        String event = cmd.name().toLowerCase();
        if (cmd == PebbleProtocol.PhoneControlCommand.INCOMING_CALL) {
            event += " " + pascal(in) + " " + pascal(in);
        }
        synchronized (this) {
            if (cmd == PebbleProtocol.PhoneControlCommand.INCOMING_CALL) {
                mCallCookie = cookie;
            } else if (cmd == PebbleProtocol.PhoneControlCommand.END) {
                mCallCookie = null;
            }
            callEvents.add(event);
        }
    }

    private void onDataLog(ByteBuffer in) {
        int cmd = in.get() & 0xFF;
        synchronized (this) {
            if (cmd == (PebbleProtocol.DataLogResponse.REPORT.getId() & 0xFF)) {
                reportedDataLogSessions.clear();
                while (in.hasRemaining()) {
                    reportedDataLogSessions.add(in.get() & 0xFF);
                }
            } else if (cmd == (PebbleProtocol.DataLogResponse.ACK.getId() & 0xFF)
                    || cmd == (PebbleProtocol.DataLogResponse.NACK.getId() & 0xFF)) {
                dataLogReplies.put(in.get() & 0xFF, cmd == (PebbleProtocol.DataLogResponse.ACK.getId() & 0xFF));
            }
        }
    }

    /**
     * Log requests ([cmd][generation][cookie], or the older [cmd][cookie]) are answered with the
     * watch's own log (generation 0 only) and an end frame; stats requests with its counters.
     */
    private void onLogDump(ByteBuffer in) {
        int cmd = in.get() & 0xFF;
        int generation = cmd >= 0x10 ? in.get() : 0;
        byte[] cookie = bytes(in, 4);
        if (cmd == PebbleProtocol.LogDumpCommand.REQUEST_STATS.id) {
            if (generation == 0) {
                send(Endpoint.LOG_DUMP, concat(new byte[] { PebbleProtocol.LogDumpCommand.RECEIVE_STATS.getCommandAsByte() }, cookie, stats()));
            }
            send(Endpoint.LOG_DUMP, concat(new byte[] { PebbleProtocol.LogDumpCommand.END_OF_STATS.getCommandAsByte() }, cookie));
            return;
        }
        List<String> lines = new ArrayList<String>();
        if (generation == 0) {
            synchronized (this) {
                lines.addAll(log);
            }
        }
        long now = System.currentTimeMillis() / 1000;
        for (String line : lines) {
            send(Endpoint.LOG_DUMP, concat(new byte[] { PebbleProtocol.LogDumpCommand.RECEIVE_LOG.getCommandAsByte() }, cookie,
                    logRecord(now, 100, "standin_watch.c", 1, line)));
        }
        send(Endpoint.LOG_DUMP, concat(new byte[] { PebbleProtocol.LogDumpCommand.END_OF_LOGS.getCommandAsByte() }, cookie));
    }

    /** Stats header (version string, flags, ticks, time) then one uint32 per STAT_NAMES entry, little-endian. */
    private synchronized byte[] stats() {
        byte[] version = mFirmwareTag.getBytes(UTF8);
        ByteBuffer b = ByteBuffer.allocate(1 + version.length + 4 + 8 + 4 + 4 * STAT_NAMES.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) version.length).put(version).putInt(0).putLong(System.nanoTime() / 1000000).putInt((int) watchTimeSeconds());
        b.putInt(mFramesReceived).putInt(mFramesSent).putInt(apps.size()).putInt(mBytesPut);
        return b.array();
    }

    /**
     * [0][transaction id] gets a header [1][id][error][length] and then chunks [2][id][offset][data];
     * the phone takes a chunk that breaks the offset sequence as the end, so a short last chunk
     * or the closing empty chunk at the end offset ends it.
     */
    private void onCoreDump(ByteBuffer in) {
        in.get();
        byte id = in.get();
        byte[] dump;
        synchronized (this) {
            dump = mCoreDump;
        }
        if (dump == null || dump.length == 0) {
            // error 3: no core dump
            send(Endpoint.CORE_DUMP, ByteBuffer.allocate(7).put((byte) 1).put(id).put((byte) 3).putInt(0).array());
            return;
        }
        send(Endpoint.CORE_DUMP, ByteBuffer.allocate(7).put((byte) 1).put(id).put((byte) 0).putInt(dump.length).array());
        for (int offset = 0; offset < dump.length; offset += CORE_DUMP_CHUNK) {
            int length = Math.min(CORE_DUMP_CHUNK, dump.length - offset);
            send(Endpoint.CORE_DUMP, ByteBuffer.allocate(6 + length).put((byte) 2).put(id).putInt(offset)
                    .put(dump, offset, length).array());
        }
        send(Endpoint.CORE_DUMP, ByteBuffer.allocate(6).put((byte) 2).put(id).putInt(dump.length).array());
    }

    // ---------------------------------------------------------------------------------------
    // Helpers

    private int pushDictionary(Endpoint endpoint, UUID uuid, byte[] dict) {
        int transactionId;
        synchronized (this) {
            transactionId = mNextTransactionId++ & 0xFF;
        }
        send(endpoint, ByteBuffer.allocate(18 + dict.length).put((byte) PebbleProtocol.AppMessageCommand.PUSH.id)
                .put((byte) transactionId).put(uuidBytes(uuid)).put(dict).array());
        return transactionId;
    }

    private void pushLifecycle(UUID uuid, int runState) {
        ByteArrayOutputStream dict = new ByteArrayOutputStream();
        dict.write(1);
        writeTuple(dict, 1, 2, new byte[] { (byte) runState });
        pushDictionary(Endpoint.APP_LIFECYCLE, uuid, dict.toByteArray());
    }

    /** Tuple: [key uint32][type][length uint16][value], little-endian. */
    private static void writeTuple(ByteArrayOutputStream out, int key, int type, byte[] value) {
        byte[] header = ByteBuffer.allocate(7).order(ByteOrder.LITTLE_ENDIAN).putInt(key).put((byte) type)
                .putShort((short) value.length).array();
        out.write(header, 0, header.length);
        out.write(value, 0, value.length);
    }

    /** [count] then tuples; bytes as byte[], cstrings as String, integers as Long. */
    private static Map<Integer, Object> parseDictionary(ByteBuffer in) {
        Map<Integer, Object> tuples = new LinkedHashMap<Integer, Object>();
        if (!in.hasRemaining()) {
            return tuples;
        }
        ByteBuffer b = in.slice().order(ByteOrder.LITTLE_ENDIAN);
        int count = b.get() & 0xFF;
        for (int i = 0; i < count; i++) {
            int key = b.getInt();
            int type = b.get();
            int length = b.getShort() & 0xFFFF;
            byte[] value = bytes(b, length);
            if (type == 1) {
                tuples.put(key, cstring(value));
            } else if (type == 2 || type == 3) {
                ByteBuffer v = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).put(value);
                long n = v.getLong(0);
                if (type == 3 && length < 8 && (value[length - 1] & 0x80) != 0) {
                    n -= 1L << (8 * length);
                }
                tuples.put(key, n);
            } else {
                tuples.put(key, value);
            }
        }
        return tuples;
    }

    /** [timestamp][level][message length][line uint16][file name 16][message] */
    private static byte[] logRecord(long timestamp, int level, String filename, int line, String message) {
        byte[] text = message.getBytes(UTF8);
        int length = Math.min(text.length, 255);
        return ByteBuffer.allocate(24 + length).putInt((int) timestamp).put((byte) level).put((byte) length)
                .putShort((short) line).put(fixed(filename, 16)).put(text, 0, length).array();
    }

    /**
     * The STM32 CRC unit: polynomial 0x04C11DB7, initial 0xFFFFFFFF, no reflection, no final
     * xor, fed 32-bit little-endian words; a trailing partial word is padded with zero bytes.
     */
    static int stm32Crc(byte[] data, int length) {
        int crc = 0xFFFFFFFF;
        for (int i = 0; i < length; i += 4) {
            int word = 0;
            for (int j = 0; j < 4 && i + j < length; j++) {
                word |= (data[i + j] & 0xFF) << (8 * j);
            }
            crc ^= word;
            for (int bit = 0; bit < 32; bit++) {
                crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
            }
        }
        return crc;
    }

    private synchronized void note(String line) {
        log.add(line);
    }

    private static byte[] fixed(String s, int length) {
        return Arrays.copyOf((s == null ? "" : s).getBytes(UTF8), length);
    }

    private static String cstring(byte[] b) {
        int end = 0;
        while (end < b.length && b[end] != 0) {
            end++;
        }
        return new String(b, 0, end, UTF8);
    }

    private static String pascal(ByteBuffer in) {
        return new String(bytes(in, in.get() & 0xFF), UTF8);
    }

    private static byte[] bytes(ByteBuffer in, int length) {
        byte[] b = new byte[length];
        in.get(b);
        return b;
    }

    private static byte[] payloadRest(ByteBuffer in) {
        return bytes(in, in.remaining());
    }

    private static UUID uuid(ByteBuffer in) {
        return new UUID(in.order(ByteOrder.BIG_ENDIAN).getLong(), in.getLong());
    }

    private static byte[] uuidBytes(UUID uuid) {
        return ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------------------------------
    // The socket: one reader thread parses frames from the app, one writer thread feeds the
    // app. The pipes need their threads alive, so writes from other threads go through outbox.

    private void openLink() throws IOException {
        // A new socket for the next createRfcommSocketToServiceRecord (the shadow keeps one).
        ShadowBluetoothDevice.reset();
        BluetoothSocket socket = mDevice.createRfcommSocketToServiceRecord(SPP_UUID);
        ReflectionHelpers.setField(socket, "mDevice", mDevice);
        mAskedPhoneVersion = false;
        mLink = new Link(socket);
    }

    private synchronized void linkEnded(Link link) {
        note("link ended");
        link.close();
        if (link == mLink && mAttached) {
            try {
                openLink();
            } catch (IOException e) {
                note("could not open a new link: " + e);
            }
        }
    }

    private class Link {
        final BluetoothSocket socket;
        final DataInputStream fromApp;
        final PipedOutputStream toApp;
        final BlockingQueue<byte[]> outbox = new LinkedBlockingQueue<byte[]>();
        final Thread reader;
        final Thread writer;
        volatile boolean closed;

        Link(BluetoothSocket socket) {
            this.socket = socket;
            ShadowBluetoothSocket shadow = Shadows.shadowOf(socket);
            fromApp = new DataInputStream(shadow.getOutputStreamSink());
            toApp = shadow.getInputStreamFeeder();
            reader = new Thread("StandInWatch-reader") {
                @Override
                public void run() {
                    try {
                        while (!closed) {
                            int length = fromApp.readUnsignedShort();
                            int endpoint = fromApp.readUnsignedShort();
                            byte[] payload = new byte[length];
                            fromApp.readFully(payload);
                            try {
                                receive(endpoint, payload);
                            } catch (RuntimeException e) {
                                note("could not handle a frame on endpoint " + endpoint + ": " + e);
                            }
                        }
                    } catch (IOException e) {
                        // the app closed its side, or the link was closed
                    }
                    linkEnded(Link.this);
                }
            };
            writer = new Thread("StandInWatch-writer") {
                @Override
                public void run() {
                    try {
                        while (!closed) {
                            toApp.write(outbox.take());
                            toApp.flush();
                        }
                    } catch (InterruptedException e) {
                        // closed
                    } catch (IOException e) {
                        // the app's reader is gone
                    }
                }
            };
            reader.setDaemon(true);
            writer.setDaemon(true);
            reader.start();
            writer.start();
        }

        void close() {
            closed = true;
            try {
                toApp.close();
            } catch (IOException e) {
                // already closed
            }
            writer.interrupt();
            reader.interrupt();
        }
    }
}
