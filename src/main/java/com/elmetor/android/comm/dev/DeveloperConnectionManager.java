package com.elmetor.android.comm.dev;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.elmetor.android.PebbleApplication;
import com.elmetor.android.comm.message.PebbleMessage;
import com.elmetor.android.core.PebbleService;
import com.elmetor.android.util.DebugUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;

/**
 * A TCP server on the phone (port 9000, all interfaces, so a developer's computer reaches it at
 * the phone's Wi-Fi address). While enabled it serves one client at a time and relays frames
 * between that client and the watch connection:
 * <ul>
 * <li>the client writes frames in the watch's own format (2-byte big-endian body length, 2-byte
 * endpoint, body); each one is sent to the watch;</li>
 * <li>the client gets every frame the watch sends and every frame the app itself sends to the
 * watch, each preceded by one byte saying whose it is: 0 from the watch, 1 from the phone. The
 * client's own frames are not echoed back.</li>
 * </ul>
 * While disabled there is no server and nothing is relayed. Every change (enabled, disabled,
 * client connected or gone) is announced with the local broadcast DEV_CONNECTION_STATE_CHANGED.
 */
public class DeveloperConnectionManager {

    private static final String TAG = "PblAndroidDevConn";
    private static final int PORT = 9000;
    private static final byte FROM_WATCH = 0;
    private static final byte FROM_PHONE = 1;

    private ServerThread mServerThread;

    private final Object mClientLock = new Object();
    private Socket mClientSocket;
    private OutputStream mClientOut;

    public synchronized boolean isEnabled() {
        return mServerThread != null;
    }

    public boolean isConnected() {
        synchronized (mClientLock) {
            return mClientSocket != null;
        }
    }

    public void enable() {
        synchronized (this) {
            if (mServerThread != null) {
                return;
            }
            mServerThread = new ServerThread();
            mServerThread.start();
        }
        announceStateChange();
    }

    public void disable() {
        ServerThread thread;
        synchronized (this) {
            thread = mServerThread;
            if (thread == null) {
                return;
            }
            mServerThread = null;
        }
        thread.shutdown();
        closeClient();
        announceStateChange();
    }

    /** buf holds one whole frame from the watch, from its header to its limit. */
    public void handlePebbleProtocolFromWatch(ByteBuffer buf) {
        byte[] frame = new byte[buf.remaining()];
        buf.get(frame);
        sendToClient(FROM_WATCH, frame);
    }

    /** A frame the phone is about to send to the watch. */
    public void handlePebbleProtocolFromPhone(PebbleMessage message) {
        // Frames from the client are sent on the server thread; those are not echoed back to it.
        if (Thread.currentThread() instanceof ServerThread) {
            return;
        }
        sendToClient(FROM_PHONE, message.getBytes());
    }

    private void sendToClient(byte origin, byte[] frame) {
        synchronized (mClientLock) {
            if (mClientOut == null) {
                return;
            }
            try {
                mClientOut.write(origin);
                mClientOut.write(frame);
                mClientOut.flush();
            } catch (IOException e) {
                DebugUtils.wlog(TAG, "Failed to write to the developer client", e);
                // Closing the socket also ends the server thread's read, which then drops the client.
                closeQuietly(mClientSocket);
            }
        }
    }

    private void closeClient() {
        synchronized (mClientLock) {
            closeQuietly(mClientSocket);
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private static void announceStateChange() {
        LocalBroadcastManager.getInstance(PebbleApplication.getAppContext())
                .sendBroadcast(new Intent("com.elmetor.action.DEV_CONNECTION_STATE_CHANGED"));
    }

    private class ServerThread extends Thread {

        private volatile boolean mShutdown = false;
        private ServerSocket mServerSocket;

        ServerThread() {
            super("DevConnServer");
        }

        void shutdown() {
            mShutdown = true;
            synchronized (this) {
                closeQuietly(mServerSocket);
            }
        }

        @Override
        public void run() {
            try {
                ServerSocket serverSocket = new ServerSocket();
                serverSocket.setReuseAddress(true);
                synchronized (this) {
                    mServerSocket = serverSocket;
                }
                if (mShutdown) {
                    return;
                }
                serverSocket.bind(new InetSocketAddress(PORT));
                DebugUtils.ilog(TAG, "Listening on port " + PORT);

                while (!mShutdown) {
                    Socket client = serverSocket.accept();
                    synchronized (mClientLock) {
                        mClientSocket = client;
                        mClientOut = client.getOutputStream();
                    }
                    DebugUtils.ilog(TAG, "Client connected: " + client.getRemoteSocketAddress());
                    announceStateChange();
                    try {
                        relayFromClient(new DataInputStream(client.getInputStream()));
                    } catch (IOException e) {
                        DebugUtils.ilog(TAG, "Client gone: " + e);
                    }
                    synchronized (mClientLock) {
                        closeQuietly(client);
                        mClientSocket = null;
                        mClientOut = null;
                    }
                    announceStateChange();
                }
            } catch (IOException e) {
                if (!mShutdown) {
                    DebugUtils.elog(TAG, "Developer connection server stopped", e);
                }
            } finally {
                synchronized (this) {
                    closeQuietly(mServerSocket);
                }
                boolean stoppedByItself;
                synchronized (DeveloperConnectionManager.this) {
                    stoppedByItself = (mServerThread == this);
                    if (stoppedByItself) {
                        mServerThread = null;
                    }
                }
                if (stoppedByItself) {
                    announceStateChange();
                }
            }
        }

        /** Reads frames until the client closes or the connection breaks. */
        private void relayFromClient(DataInputStream in) throws IOException {
            while (!mShutdown) {
                int length = in.readUnsignedShort();
                int endpoint = in.readUnsignedShort();
                byte[] body = new byte[length];
                in.readFully(body);

                PebbleMessage message = new PebbleMessage(endpoint);
                message.addBytes(body);
                PebbleService service = PebbleService.getInstance();
                if (service != null) {
                    service.sendMessage(message);
                }
            }
        }
    }
}
