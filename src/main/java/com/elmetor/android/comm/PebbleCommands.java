/*
 * Static helpers that send requests to a connected watch through the PebbleService singleton and
 * hand back futures that are completed when the reply arrives. A typical request method registers
 * an anonymous PebbleMessageHandler for the endpoint the reply comes back on and then sends the
 * request. Registering first means a quick reply already has a handler waiting for it. The handler
 * usually unregisters itself, reads a leading response or status byte from the reply buffer and
 * sets the future's result. getPebbleService throws PebbleServiceUnavailableException when there
 * is no service or no active connection, and most methods catch it, log it and complete the future
 * with a fallback value.
 */
package com.elmetor.android.comm;

import com.elmetor.android.Constants;
import com.elmetor.android.analytics.PebbleAnalyticsLoggers;
import com.elmetor.android.comm.message.AppBankStatus;
import com.elmetor.android.comm.message.AppBankUuid;
import com.elmetor.android.comm.message.AppBankUuidInfo;
import com.elmetor.android.comm.message.DebugStatsMessageResponse;
import com.elmetor.android.comm.message.LogMessageResponse;
import com.elmetor.android.comm.message.MessageFactory;
import com.elmetor.android.comm.message.PebbleMessage;
import com.elmetor.android.comm.message.PebbleResponse;
import com.elmetor.android.comm.message.RegistryColourResponse;
import com.elmetor.android.comm.message.RegistryMessageResponse;
import com.elmetor.android.comm.message.VersionsResponse;
import com.elmetor.android.core.PebbleMessageHandler;
import com.elmetor.android.core.PebbleService;
import com.elmetor.android.core.PebbleServiceUnavailableException;
import com.elmetor.android.util.ByteUtils;
import com.elmetor.android.util.DebugUtils;
import com.elmetor.android.util.PebbleColour;
import com.elmetor.android.util.async.PebbleFuture;
import com.google.common.primitives.UnsignedInteger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Future;

/**
 * Holds only static methods and cannot be instantiated. Callers block on or poll the returned
 * Future, which a handler completes on a later incoming message.
 */
public final class PebbleCommands {

    private PebbleCommands() {}

    /**
     * Sends a ping notification carrying the cookie, and completes with the cookie the watch
     * echoes back. Returns a future already holding 0 when the service is unavailable. Returns
     * null when the instance is gone by the time the send is attempted.
     */
    public static Future<Integer> doPing(UnsignedInteger cookie) {
        PebbleFuture<Integer> deferredResponse = new PebbleFuture<>();
        try {
            // The anonymous handler needs an effectively final variable to capture, and
            // deferredResponse itself may be reassigned to null below, so the handler completes
            // this copy instead.
            final PebbleFuture<Integer> future = deferredResponse;
            getPebbleService().registerHandler(new PebbleMessageHandler() {
                @Override
                public Endpoint getEndpoint() {
                    return Endpoint.PING;
                }

                @Override
                public void handleMessage(PebbleResponse messageBuffer) {
                    PebbleService.getInstance().unregisterHandler(this);
                    // This absolute read takes four bytes starting at offset 1 and leaves the
                    // buffer position unchanged. Byte 0 is skipped, and the int is read in the
                    // buffer's current byte order.
                    int pongCookie = messageBuffer.getBuffer().getInt(1);
                    future.setResult(pongCookie);
                }
            });
            // getPebbleService already checked the instance when the handler was registered. This
            // second check only catches the instance going away in between, and then the caller
            // gets null rather than a future.
            if (PebbleService.getInstance() == null) {
                deferredResponse = null;
            } else {
                // The ping goes out through sendNotification with a PING notification type, unlike
                // the other requests, which use sendMessage.
                getPebbleService().sendNotification(Constants.NotificationType.PING, MessageFactory.getPingMessage(cookie));
            }
        } catch (PebbleServiceUnavailableException e) {
            DebugUtils.wlog("PblAndroid", "PebbleService not initialized", e);
            deferredResponse.setResult(0);
        }
        return deferredResponse;
    }

    /**
     * Requests the watch's version information and completes with the parsed VersionsResponse. The
     * result is null for a reply that is too short, a non-success status, or an unavailable
     * service.
     */
    public static Future<VersionsResponse> getDeviceVersions() {
        final PebbleFuture<VersionsResponse> deferredResponse = new PebbleFuture<>();
        try {
            getPebbleService().registerHandler(new PebbleMessageHandler() {
                @Override
                public Endpoint getEndpoint() {
                    return Endpoint.VERSIONS;
                }

                @Override
                public void handleMessage(PebbleResponse messageBuffer) {
                    PebbleService.getInstance().unregisterHandler(this);
                    int messageSize = messageBuffer.getMessageSize();
                    // A size of 0 or 1 cannot hold a status byte followed by any payload, so the
                    // reply is treated as malformed instead of being parsed.
                    if (messageSize <= 1) {
                        DebugUtils.wlog("PblAndroid", "Received a malformed message; this probably isn't a Pebble Protocol msg");
                        deferredResponse.setResult(null);
                        return;
                    }
                    ByteBuffer buffer = messageBuffer.getBuffer();
                    // The mask reads the status as unsigned, 0 to 255. Only the value 1 is
                    // accepted; a reply with status 2, for example, completes with null.
                    int statusCode = buffer.get() & 0xff;
                    if (statusCode != 1) {
                        deferredResponse.setResult(null);
                        return;
                    }
                    // The buffer is now positioned just after the status byte, and fromByteBuffer
                    // is given the whole message size to work with.
                    VersionsResponse resp = VersionsResponse.fromByteBuffer(messageSize, buffer);
                    deferredResponse.setResult(resp);
                }
            });
            getPebbleService().sendMessage(MessageFactory.getRequestVersionsMessage());
        } catch (PebbleServiceUnavailableException e) {
            DebugUtils.wlog("PblAndroid", "PebbleService not initialized", e);
            deferredResponse.setResult(null);
        }
        return deferredResponse;
    }

    /**
     * Asks the app install manager for the bank status. The result is parsed only when the first
     * reply byte matches BANK_INFO_RESPONSE; any other code completes with null.
     */
    public static Future<AppBankStatus> getAppBanksStatus() {
        final PebbleFuture<AppBankStatus> deferredResponse = new PebbleFuture<>();
        try {
            getPebbleService().registerHandler(new PebbleMessageHandler() {
                @Override
                public Endpoint getEndpoint() {
                    return Endpoint.APP_INSTALL_MANAGER;
                }

                @Override
                public void handleMessage(PebbleResponse messageBuffer) {
                    PebbleService.getInstance().unregisterHandler(this);
                    ByteBuffer buffer = messageBuffer.getBuffer();
                    byte response_code = buffer.get();
                    deferredResponse.setResult(response_code == PebbleProtocol.AppInstallResponse.BANK_INFO_RESPONSE.getId() ? AppBankStatus.fromByteBuffer(buffer) : null);
                }
            });
            getPebbleService().sendMessage(MessageFactory.getAppBankStatusMessage());
        } catch (PebbleServiceUnavailableException e) {
            DebugUtils.wlog("PblAndroid", "PebbleService not initialized", e);
            deferredResponse.setResult(null);
        }
        return deferredResponse;
    }

    /**
     * Asks the app install manager for the list of installed app UUIDs. The result is parsed only
     * when the reply code is UUID_LIST_RESULT, and is null otherwise or when the service is
     * unavailable.
     */
    public static Future<AppBankUuid> getUUIDsList() {
        final PebbleFuture<AppBankUuid> deferredResponse = new PebbleFuture<>();
        try {
            getPebbleService().registerHandler(new PebbleMessageHandler() {
                @Override
                public Endpoint getEndpoint() {
                    return Endpoint.APP_INSTALL_MANAGER;
                }

                @Override
                public void handleMessage(PebbleResponse messageBuffer) {
                    PebbleService.getInstance().unregisterHandler(this);
                    ByteBuffer buffer = messageBuffer.getBuffer();
                    byte response_code = buffer.get();
                    if (response_code == PebbleProtocol.AppInstallResponse.UUID_LIST_RESULT.getId()) {
                        deferredResponse.setResult(AppBankUuid.fromByteBuffer(buffer));
                    } else {
                        deferredResponse.setResult(null);
                    }
                }
            });
            getPebbleService().sendMessage(MessageFactory.getAppBankUUIDMessage());
        } catch (PebbleServiceUnavailableException e) {
            DebugUtils.wlog("PblAndroid", "PebbleService not initialized", e);
            deferredResponse.setResult(null);
        }
        return deferredResponse;
    }

    /**
     * Asks for details of the app with the given UUID. The same UUID is passed to the parser,
     * since the reply is read with uuid supplied from here.
     */
    public static Future<AppBankUuidInfo> getUUIDAppInfo(final UUID uuid) {
        final PebbleFuture<AppBankUuidInfo> deferredResponse = new PebbleFuture<>();
        try {
            getPebbleService().registerHandler(new PebbleMessageHandler() {
                @Override
                public Endpoint getEndpoint() {
                    return Endpoint.APP_INSTALL_MANAGER;
                }

                @Override
                public void handleMessage(PebbleResponse messageBuffer) {
                    PebbleService.getInstance().unregisterHandler(this);
                    ByteBuffer buffer = messageBuffer.getBuffer();
                    byte response_code = buffer.get();
                    if (response_code == PebbleProtocol.AppInstallResponse.UUID_APP_INFO_RESULT.getId()) {
                        AppBankUuidInfo appBankUuidInfo = AppBankUuidInfo.fromByteBuffer(uuid, buffer);
                        // Each successful lookup is reported to analytics before the future
                        // completes, so the event is logged even if the caller never reads the
                        // result.
                        PebbleAnalyticsLoggers.logDetectedAppEvent(appBankUuidInfo);
                        deferredResponse.setResult(appBankUuidInfo);
                    } else {
                        deferredResponse.setResult(null);
                    }
                }
            });
            getPebbleService().sendMessage(MessageFactory.getAppBankUUIDInfoMessage(uuid));
        } catch (PebbleServiceUnavailableException e) {
            DebugUtils.wlog("PblAndroid", "PebbleService not initialized", e);
            deferredResponse.setResult(null);
        }
        return deferredResponse;
    }

    /**
     * Sends an install-availability request for the given bank. The four-byte result code is read
     * only when the reply code is APP_INSTALL_RESULT; any other reply, or an unavailable service,
     * completes with null.
     */
    public static Future<PebbleProtocol.AppAvailResultCode> installWatchapp(final int bank) {
        final PebbleFuture<PebbleProtocol.AppAvailResultCode> deferredResponse = new PebbleFuture<>();
        try {
            getPebbleService().registerHandler(new PebbleMessageHandler() {
                @Override
                public Endpoint getEndpoint() {
                    return Endpoint.APP_INSTALL_MANAGER;
                }

                @Override
                public void handleMessage(PebbleResponse messageBuffer) {
                    PebbleService.getInstance().unregisterHandler(this);
                    ByteBuffer buffer = messageBuffer.getBuffer();
                    byte response_code = buffer.get();
                    if (response_code != PebbleProtocol.AppInstallResponse.APP_INSTALL_RESULT.getId()) {
                        deferredResponse.setResult(null);
                    } else {
                        // getInt reads the four bytes after the reply code in the buffer's byte
                        // order, and fromKey maps that number to an AppAvailResultCode.
                        deferredResponse.setResult(PebbleProtocol.AppAvailResultCode.fromKey(buffer.getInt()));
                    }
                }
            });
            getPebbleService().sendMessage(MessageFactory.getAppInstallAvailMessage(bank));
        } catch (PebbleServiceUnavailableException e) {
            DebugUtils.wlog("PblAndroid", "PebbleService not initialized", e);
            deferredResponse.setResult(null);
        }
        return deferredResponse;
    }

    /**
     * Removes an app identified by install id and bank id. The reply is parsed like
     * installWatchapp's, but the key is mapped to an AppRemoveResultCode.
     */
    public static Future<PebbleProtocol.AppRemoveResultCode> removeWatchapp(int installId, int bankId, final PebbleService.OnCommandStatusListener<PebbleProtocol.AppRemoveResultCode> listener) {
        final PebbleFuture<PebbleProtocol.AppRemoveResultCode> deferredResponse = new PebbleFuture<>();
        try {
            getPebbleService().registerHandler(new PebbleMessageHandler() {
                @Override
                public Endpoint getEndpoint() {
                    return Endpoint.APP_INSTALL_MANAGER;
                }

                @Override
                public void handleMessage(PebbleResponse messageBuffer) {
                    PebbleService.getInstance().unregisterHandler(this);
                    ByteBuffer buffer = messageBuffer.getBuffer();
                    byte response_code = buffer.get();
                    if (response_code != PebbleProtocol.AppInstallResponse.APP_INSTALL_RESULT.getId()) {
                        deferredResponse.setResult(null);
                    } else {
                        deferredResponse.setResult(PebbleProtocol.AppRemoveResultCode.fromKey(buffer.getInt()));
                    }
                    // The listener is called with the future after its result is set, so listener
                    // code can read the result without blocking. This overload calls the listener
                    // without a null check.
                    listener.onStatus(deferredResponse);
                }
            });
            getPebbleService().sendMessage(MessageFactory.getAppInstallRemoveMessage(installId, bankId));
        } catch (PebbleServiceUnavailableException e) {
            DebugUtils.wlog("PblAndroid", "PebbleService not initialized", e);
            deferredResponse.setResult(null);
        }
        return deferredResponse;
    }

    /**
     * Plain removal by UUID: the upgrade flag is false and no listener is attached.
     */
    public static Future<PebbleProtocol.AppRemoveResultCode> removeWatchapp(UUID uuid) {
        return removeWatchapp(uuid, false, null);
    }

    /**
     * Sends the same remove request as removeWatchapp(UUID), but with the upgrade flag set to
     * true.
     */
    public static Future<PebbleProtocol.AppRemoveResultCode> upgradeWatchapp(UUID uuid) {
        return removeWatchapp(uuid, true, null);
    }

    /**
     * Removes or upgrades an app by UUID. The reply is parsed the same way as in the install-id
     * overload. The listener is optional here, because the call is skipped when it is null.
     */
    public static Future<PebbleProtocol.AppRemoveResultCode> removeWatchapp(UUID uuid, boolean upgrade, final PebbleService.OnCommandStatusListener<PebbleProtocol.AppRemoveResultCode> listener) {
        final PebbleFuture<PebbleProtocol.AppRemoveResultCode> deferredResponse = new PebbleFuture<>();
        try {
            getPebbleService().registerHandler(new PebbleMessageHandler() {
                @Override
                public Endpoint getEndpoint() {
                    return Endpoint.APP_INSTALL_MANAGER;
                }

                @Override
                public void handleMessage(PebbleResponse messageBuffer) {
                    PebbleService.getInstance().unregisterHandler(this);
                    ByteBuffer buffer = messageBuffer.getBuffer();
                    byte response_code = buffer.get();
                    if (response_code != PebbleProtocol.AppInstallResponse.APP_INSTALL_RESULT.getId()) {
                        deferredResponse.setResult(null);
                    } else {
                        deferredResponse.setResult(PebbleProtocol.AppRemoveResultCode.fromKey(buffer.getInt()));
                    }
                    if (listener != null) {
                        listener.onStatus(deferredResponse);
                    }
                }
            });
            getPebbleService().sendMessage(MessageFactory.getAppInstallRemoveMessage(uuid, upgrade));
        } catch (PebbleServiceUnavailableException e) {
            DebugUtils.wlog("PblAndroid", "PebbleService not initialized", e);
            deferredResponse.setResult(null);
        }
        return deferredResponse;
    }

    /**
     * Asks the put-bytes endpoint to install a transfer identified by token, and completes with
     * true only when the watch replies with ACK. A null token completes with false straight away,
     * without touching the service or registering a handler.
     */
    public static Future<Boolean> putBytesInstall(UnsignedInteger token) {
        final PebbleFuture<Boolean> deferredResponse = new PebbleFuture<>();
        if (token == null) {
            deferredResponse.setResult(false);
        } else {
            try {
                getPebbleService().registerHandler(new PebbleMessageHandler() {
                    @Override
                    public Endpoint getEndpoint() {
                        return Endpoint.PUT_BYTES;
                    }

                    @Override
                    public void handleMessage(PebbleResponse messageBuffer) {
                        PebbleService.getInstance().unregisterHandler(this);
                        ByteBuffer buffer = messageBuffer.getBuffer();
                        byte statusCode = buffer.get();
                        // Any status byte other than the ACK id, including a NACK, counts as not
                        // accepted.
                        boolean accepted = statusCode == PebbleProtocol.PutBytesResponse.ACK.getId();
                        deferredResponse.setResult(accepted);
                    }
                });
                getPebbleService().sendMessage(MessageFactory.getPutBytesInstall(token));
            } catch (PebbleServiceUnavailableException e) {
                // Unlike the other requests, an unavailable service completes with false here
                // without writing a warning.
                deferredResponse.setResult(false);
            }
        }
        return deferredResponse;
    }

    /**
     * Sends a registry command and completes with the reply rendered as a formatted string. When
     * the service is unavailable, the result is that error text rather than null, so callers get a
     * string in every outcome.
     */
    public static Future<String> sendRegistryMessage(final String key, final byte[] value, final PebbleProtocol.RegistryType type, PebbleProtocol.RegistryCommand cmd) {
        final PebbleFuture<String> deferredResponse = new PebbleFuture<>();
        try {
            getPebbleService().registerHandler(new PebbleMessageHandler() {
                @Override
                public Endpoint getEndpoint() {
                    // The reply endpoint depends on the registry type. FACTORY replies arrive on
                    // FCT_REG, and every other type on SYS_REG, which must match where
                    // MessageFactory sends the request.
                    return type == PebbleProtocol.RegistryType.FACTORY ? Endpoint.FCT_REG : Endpoint.SYS_REG;
                }

                @Override
                public void handleMessage(PebbleResponse messageBuffer) {
                    PebbleService.getInstance().unregisterHandler(this);
                    RegistryMessageResponse resp = RegistryMessageResponse.getRegistryMessage(messageBuffer.getBuffer());
                    deferredResponse.setResult(resp.getFormattedMessage());
                }
            });
            getPebbleService().sendMessage(MessageFactory.getRegistryMessage(key, value, type, cmd));
        } catch (PebbleServiceUnavailableException e) {
            DebugUtils.wlog("PblAndroid", "PebbleService not initialized", e);
            deferredResponse.setResult("PebbleService not initialized");
        }
        return deferredResponse;
    }

    /**
     * Reads the mfg_color key from the factory registry and completes with the parsed colour. When
     * the service is unavailable, the result is a response holding COLOUR_UNKNOWN instead of null.
     */
    public static Future<RegistryColourResponse> sendColourRegistryMessage() {
        final PebbleFuture<RegistryColourResponse> deferredResponse = new PebbleFuture<>();
        try {
            getPebbleService().registerHandler(new PebbleMessageHandler() {
                @Override
                public Endpoint getEndpoint() {
                    return Endpoint.FCT_REG;
                }

                @Override
                public void handleMessage(PebbleResponse messageBuffer) {
                    PebbleService.getInstance().unregisterHandler(this);
                    RegistryColourResponse resp = RegistryColourResponse.fromByteBuffer(messageBuffer.getBuffer());
                    deferredResponse.setResult(resp);
                }
            });
            // The request is a READ on the FACTORY registry, so the reply is expected on FCT_REG,
            // the endpoint the handler above listens on. The value passed is the four bytes
            // produced by int2bytes(0).
            getPebbleService().sendMessage(MessageFactory.getRegistryMessage("mfg_color", ByteUtils.int2bytes(0), PebbleProtocol.RegistryType.FACTORY, PebbleProtocol.RegistryCommand.READ));
        } catch (PebbleServiceUnavailableException e) {
            DebugUtils.wlog("PblAndroid", "PebbleService not initialized", e);
            deferredResponse.setResult(new RegistryColourResponse(PebbleColour.COLOUR_UNKNOWN));
        }
        return deferredResponse;
    }

    /**
     * Sends a system command without waiting for any reply. The future is set to null right away
     * whether or not the send succeeded, so it only signals that the call returned.
     */
    public static Future<Void> sendSystemMessage(PebbleProtocol.SysMsgCommand cmd) {
        final PebbleFuture<Void> deferredResponse = new PebbleFuture<>();
        try {
            getPebbleService().sendMessage(MessageFactory.getSystemMessage(cmd));
        } catch (PebbleServiceUnavailableException e) {
            DebugUtils.wlog("PblAndroid", "PebbleService not initialized", e);
        }
        deferredResponse.setResult(null);
        return deferredResponse;
    }

    /**
     * Sends FIRMWARE_START and completes with true when the watch's response carries status 1, and
     * false for any other status.
     */
    public static Future<Boolean> sendFirmwareStartMessage() {
        final PebbleFuture<Boolean> deferredResponse = new PebbleFuture<>();
        try {
            getPebbleService().registerHandler(new PebbleMessageHandler() {
                @Override
                public Endpoint getEndpoint() {
                    return Endpoint.SYSTEM_MESSAGE;
                }

                @Override
                public void handleMessage(PebbleResponse messageBuffer) {
                    ByteBuffer buffer = messageBuffer.getBuffer();
                    // An undersized reply is only logged. The three reads below still run on it.
                    if (messageBuffer.getMessageSize() < 3) {
                        DebugUtils.wlog("PblAndroid", "Received under-sized firmware start response");
                    }
                    // The first byte is skipped and the second is the command. The handler reacts
                    // only to FIRMWARE_START_RESPONSE, then takes the third byte as the status.
                    buffer.get();
                    byte commandByte = buffer.get();
                    PebbleProtocol.SysMsgCommand cmd = PebbleProtocol.SysMsgCommand.fromByte(commandByte);
                    if (cmd == PebbleProtocol.SysMsgCommand.FIRMWARE_START_RESPONSE) {
                        // The handler unregisters only once the matching response arrives. Other
                        // system messages are logged and the handler stays registered for the next
                        // one.
                        PebbleService.getInstance().unregisterHandler(this);
                        byte statusCode = buffer.get();
                        deferredResponse.setResult(statusCode == 1 ? Boolean.TRUE : Boolean.FALSE);
                        return;
                    }
                    DebugUtils.wlog("PblAndroid", "Didn't know how to handle " + commandByte);
                }
            });
            getPebbleService().sendMessage(MessageFactory.getSystemMessage(PebbleProtocol.SysMsgCommand.FIRMWARE_START));
        } catch (PebbleServiceUnavailableException e) {
            DebugUtils.wlog("PblAndroid", "PebbleService not initialized", e);
        }
        return deferredResponse;
    }

    @Deprecated
    public static Future<List<LogMessageResponse>> legacyDumpLogs(boolean currentLogs) {
        PebbleFuture<List<LogMessageResponse>> deferredResponse = new PebbleFuture<>();
        byte[] cookie = ByteUtils.randomCookie();
        try {
            getPebbleService().registerHandler(new LogMessageHandler(deferredResponse));
            getPebbleService().sendMessage(MessageFactory.getLogDumpMessage(currentLogs, cookie));
        } catch (PebbleServiceUnavailableException e) {
            DebugUtils.wlog("PblAndroid", "PebbleService not initialized", e);
            deferredResponse.setResult(null);
        }
        return deferredResponse;
    }

    /**
     * Works the same way as legacyDumpLogs, but selects the logs by generation number instead of a
     * current/previous flag.
     */
    public static Future<List<LogMessageResponse>> dumpLogsForGeneration(int logGeneration) {
        PebbleFuture<List<LogMessageResponse>> deferredResponse = new PebbleFuture<>();
        byte[] cookie = ByteUtils.randomCookie();
        try {
            getPebbleService().registerHandler(new LogMessageHandler(deferredResponse));
            getPebbleService().sendMessage(MessageFactory.getLogDumpMessage(logGeneration, cookie));
        } catch (PebbleServiceUnavailableException e) {
            DebugUtils.wlog("PblAndroid", "PebbleService not initialized", e);
            deferredResponse.setResult(null);
        }
        return deferredResponse;
    }

    /**
     * Requests the debug stats for one generation under a random cookie. Several RECEIVE_STATS
     * messages are merged into one DebugStatsMessageResponse, and the future completes when
     * END_OF_STATS arrives.
     */
    public static Future<DebugStatsMessageResponse> dumpStatsGeneration(final int generation) {
        final PebbleFuture<DebugStatsMessageResponse> deferredResponse = new PebbleFuture<>();
        final byte[] cookie = ByteUtils.randomCookie();
        try {
            getPebbleService().registerHandler(new PebbleMessageHandler() {
                // Per-request accumulator. It lives in this handler instance, so each call of
                // dumpStatsGeneration collects into its own response object.
                private DebugStatsMessageResponse response = new DebugStatsMessageResponse();

                @Override
                public Endpoint getEndpoint() {
                    return Endpoint.LOG_DUMP;
                }

                @Override
                public void handleMessage(PebbleResponse messageBuffer) {
                    // duplicate() gives an independent position and byte order over the same
                    // bytes. Reading the command and cookie and switching to little-endian
                    // therefore do not disturb the original buffer.
                    ByteBuffer buffer = messageBuffer.getBuffer().duplicate();
                    byte commandByte = buffer.get();
                    PebbleProtocol.LogDumpCommand cmd = PebbleProtocol.LogDumpCommand.fromKey(commandByte);
                    // Ignore responses that belong to a different request
                    if (buffer.getInt() != ByteBuffer.wrap(cookie).getInt()) {
                        DebugUtils.wlog("PblAndroid", "Invalid cookie");
                        // A stats message with another request's cookie is dropped, and the
                        // handler stays registered to wait for its own.
                        return;
                    }
                    // The command byte and cookie are read before this switch; the stats fields
                    // that follow are parsed as little-endian.
                    buffer.order(ByteOrder.LITTLE_ENDIAN);
                    if (cmd == PebbleProtocol.LogDumpCommand.END_OF_STATS) {
                        // END_OF_STATS is the only command that unregisters the handler and
                        // completes the future. Unknown commands are logged and leave the handler
                        // waiting.
                        PebbleService.getInstance().unregisterHandler(this);
                        DebugUtils.dlog("PblAndroid", String.format("Unregistered handler for generation %d", Integer.valueOf(generation)));
                        deferredResponse.setResult(this.response);
                    } else if (cmd == PebbleProtocol.LogDumpCommand.RECEIVE_STATS) {
                        this.response.addStatsFromBuffer(buffer);
                        DebugUtils.dlog("PblAndroid", String.format("Added stats for generation %d", Integer.valueOf(generation)));
                    } else {
                        DebugUtils.elog("PblAndroid", "Didn't know how to handle " + commandByte);
                    }
                }
            });
            getPebbleService().sendMessage(MessageFactory.getStatsDumpMessage(generation, cookie));
            DebugUtils.dlog("PblAndroid", String.format("Sent message for generation %d", Integer.valueOf(generation)));
        } catch (PebbleServiceUnavailableException e) {
            DebugUtils.wlog("PblAndroid", "PebbleService not initialized", e);
            deferredResponse.setResult(null);
        }
        return deferredResponse;
    }

    /**
     * Builds a data-logging reply of the given kind for a session and sends it without waiting for
     * an answer. An unavailable service is only logged.
     */
    public static void sendDataLogResponse(PebbleProtocol.DataLogResponse r, byte sessionId) {
        try {
            PebbleMessage m = MessageFactory.getDataLogResponse(r, sessionId);
            getPebbleService().sendMessage(m);
        } catch (PebbleServiceUnavailableException e) {
            DebugUtils.wlog("PblAndroid", "PebbleService not initialized", e);
        }
    }

    /**
     * Fire-and-forget send. It swallows the unavailable-service exception after logging it, so
     * callers never see a failure.
     */
    public static void sendMessage(PebbleMessage msg) {
        try {
            getPebbleService().sendMessage(msg);
        } catch (PebbleServiceUnavailableException e) {
            DebugUtils.wlog("PblAndroid", "PebbleService not initialized", e);
        }
    }

    /**
     * Registers CoreDumpMessageHandler to fill the future, then requests a core dump. The request
     * is still sent when registration failed, and sendMessage then logs its own warning.
     */
    public static Future<ByteBuffer> sendCoreDumpRequest() {
        final PebbleFuture<ByteBuffer> deferredResponse = new PebbleFuture<>();
        try {
            getPebbleService().registerHandler(new CoreDumpMessageHandler(deferredResponse));
        } catch (PebbleServiceUnavailableException e) {
            DebugUtils.wlog("PblAndroid", "PebbleService not initialized", e);
        }
        PebbleMessage message = MessageFactory.getCoreDumpMessage();
        sendMessage(message);
        return deferredResponse;
    }

    /**
     * Returns true when an active service accepted the firmware-update check, and false only when
     * the service was unavailable. It says nothing about whether an update exists.
     */
    public static boolean checkForNewFirmware() {
        boolean z = false;
        try {
            getPebbleService().checkForFirmwareUpdates();
            z = true;
        } catch (PebbleServiceUnavailableException e) {
        }
        return z;
    }

    /**
     * The single gate for every request: it throws unless an instance exists and reports an active
     * connection. Callers rely on the exception rather than on a null return.
     */
    private static PebbleService getPebbleService() throws PebbleServiceUnavailableException {
        if (PebbleService.getInstance() == null || !PebbleService.getInstance().hasActiveConnection()) {
            throw new PebbleServiceUnavailableException();
        }
        return PebbleService.getInstance();
    }
}
