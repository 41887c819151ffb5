/*
 * Builds the byte messages the phone sends to the watch, with one static method per request: ping,
 * time, reset, versions, put-bytes transfer, app install management, system, music, registry, log,
 * stats and core dumps, and data logging. Each method creates a PebbleMessage for one Endpoint and
 * appends a leading command or flag byte. It then appends its fields in a fixed order through
 * addBytes and returns the message unsent. The class holds no state, so calls are independent. The
 * put-bytes put, commit, abort and install builders are linked only by the token the caller passes
 * to each.
 */
package com.elmetor.android.comm.message;

import com.elmetor.android.analytics.PebbleAnalyticsLoggers;
import com.elmetor.android.comm.Endpoint;
import com.elmetor.android.comm.PebbleProtocol.AppInstallCommand;
import com.elmetor.android.comm.PebbleProtocol.DataLogResponse;
import com.elmetor.android.comm.PebbleProtocol.LogDumpCommand;
import com.elmetor.android.comm.PebbleProtocol.MusicControlCommand;
import com.elmetor.android.comm.PebbleProtocol.PutBytesCommand;
import com.elmetor.android.comm.PebbleProtocol.PutBytesObject;
import com.elmetor.android.comm.PebbleProtocol.RegistryCommand;
import com.elmetor.android.comm.PebbleProtocol.RegistryType;
import com.elmetor.android.comm.PebbleProtocol.SysMsgCommand;
import com.elmetor.android.comm.PebbleProtocol.TimeCommand;
import com.elmetor.android.util.ByteUtils;
import com.google.common.primitives.Bytes;
import com.google.common.primitives.UnsignedInteger;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

public class MessageFactory {
    /**
     * Private, so the class is used only through its static builders.
     */
    private MessageFactory() {
    }

    /**
     * A zero byte comes first, then the caller's cookie as an unsigned 32-bit value written by
     * ByteUtils.unsignedInt2bytes; this method does not keep the cookie.
     */
    public static PebbleMessage getPingMessage(UnsignedInteger cookie) {
        PebbleMessage pingMessage = new PebbleMessage(Endpoint.PING);
        pingMessage.addBytes(Byte.valueOf((byte) 0));
        pingMessage.addBytes(ByteUtils.unsignedInt2bytes(cookie));
        return pingMessage;
    }

    public static PebbleMessage getRequestTimeMessage() {
        PebbleMessage msg = new PebbleMessage(Endpoint.TIME);
        msg.addBytes(Byte.valueOf(TimeCommand.GET_TIME_REQ.getCommand()));
        return msg;
    }

    public static PebbleMessage getUpdateTimeMessage() {
        // The analytics event is logged each time this builder runs, whether or not the message is
        // later sent.
        PebbleAnalyticsLoggers.logRemoteDeviceTimeSyncEvent();
        PebbleMessage updateTimeMesssage = new PebbleMessage(Endpoint.TIME);
        updateTimeMesssage.addBytes(Byte.valueOf(TimeCommand.SET_TIME_REQ.getCommand()));
        TimeZone currentTz = TimeZone.getDefault();
        // Local time in seconds is the UTC milliseconds plus the zone offset at that instant,
        // divided by 1000. At 1,700,000,000,000 ms with a +3,600,000 ms offset this gives
        // 1,700,003,600 seconds. UnsignedInteger.valueOf throws IllegalArgumentException if the
        // result falls outside 0 to 2^32-1.
        long currentTimeUtc = System.currentTimeMillis();
        // The timestamp includes the offset from the timezone
        // plus daylight savings time, as given by
        // TimeZone.getOffset()
        UnsignedInteger currentTime = UnsignedInteger.valueOf((currentTimeUtc + currentTz.getOffset(currentTimeUtc)) / 1000);
        updateTimeMesssage.addBytes(ByteUtils.unsignedInt2bytes(currentTime));
        return updateTimeMesssage;
    }

    public static PebbleMessage getResetMessage() {
        PebbleMessage msg = new PebbleMessage(Endpoint.RESET);
        msg.addBytes(Byte.valueOf((byte) 0x00));
        return msg;
    }

    /**
     * Same as getResetMessage except for the single argument byte, which is 0x00 there and 0xFF
     * here.
     */
    public static PebbleMessage getResetToPrfMessage() {
        PebbleMessage msg = new PebbleMessage(Endpoint.RESET);
        msg.addBytes(Byte.valueOf((byte) 0xFF));
        return msg;
    }

    public static PebbleMessage getRequestVersionsMessage() {
        PebbleMessage msg = new PebbleMessage(Endpoint.VERSIONS);
        msg.addBytes(Byte.valueOf((byte) 0));
        return msg;
    }

    /**
     * INIT carries the total size as four bytes from ByteUtils.int2bytes, then the object id and
     * the index, each cut to one byte. An index of 256 or more keeps only its low 8 bits, so 257
     * is sent as 1.
     */
    public static PebbleMessage getPutBytesInit(PutBytesObject object, int index, int size, String extraData) {
        PebbleMessage msg = new PebbleMessage(Endpoint.PUT_BYTES);
        msg.addBytes(Byte.valueOf((byte) PutBytesCommand.INIT.getId()));
        msg.addBytes(ByteUtils.int2bytes(size));
        msg.addBytes(Byte.valueOf((byte) object.getId()));
        msg.addBytes(Byte.valueOf((byte) index));
        return msg;
    }

    /**
     * The layout is the command byte, the token, the declared size, then exactly size payload
     * bytes.
     */
    public static PebbleMessage getPutBytesPut(UnsignedInteger token, int size, byte[] payload) {
        PebbleMessage msg = new PebbleMessage(Endpoint.PUT_BYTES);
        msg.addBytes(Byte.valueOf((byte) PutBytesCommand.PUT.getId()));
        msg.addBytes(ByteUtils.unsignedInt2bytes(token));
        msg.addBytes(ByteUtils.int2bytes(size));

        if (size == payload.length) {
            msg.addBytes(payload);
        } else {
            // Arrays.copyOf truncates or zero-pads to size. A 2000-byte buffer with size 500 sends
            // its first 500 bytes, while size 600 on a 500-byte array appends 100 zero bytes. A
            // negative size throws NegativeArraySizeException.
            msg.addBytes(Arrays.copyOf(payload, size));
        }
        return msg;
    }

    /**
     * The crc is written after the token, both as unsigned 32-bit values, so the two arguments
     * must not be swapped.
     */
    public static PebbleMessage getPutBytesCommit(UnsignedInteger token, UnsignedInteger crc) {
        PebbleMessage msg = new PebbleMessage(Endpoint.PUT_BYTES);
        msg.addBytes(Byte.valueOf((byte) PutBytesCommand.COMMIT.getId()));
        msg.addBytes(ByteUtils.unsignedInt2bytes(token));
        msg.addBytes(ByteUtils.unsignedInt2bytes(crc));
        return msg;
    }

    /**
     * Abort and install carry only their command byte and the token.
     */
    public static PebbleMessage getPutBytesAbort(UnsignedInteger token) {
        PebbleMessage msg = new PebbleMessage(Endpoint.PUT_BYTES);
        msg.addBytes(Byte.valueOf((byte) PutBytesCommand.ABORT.getId()));
        msg.addBytes(ByteUtils.unsignedInt2bytes(token));
        return msg;
    }

    public static PebbleMessage getPutBytesInstall(UnsignedInteger token) {
        PebbleMessage msg = new PebbleMessage(Endpoint.PUT_BYTES);
        msg.addBytes(Byte.valueOf((byte) PutBytesCommand.INSTALL.getId()));
        msg.addBytes(ByteUtils.unsignedInt2bytes(token));
        return msg;
    }

    /**
     * Bank status and UUID list requests are a single command byte with no arguments.
     */
    public static PebbleMessage getAppBankStatusMessage() {
        PebbleMessage msg = new PebbleMessage(Endpoint.APP_INSTALL_MANAGER);
        msg.addBytes(Byte.valueOf((byte) AppInstallCommand.GET_BANK_INFO.getId()));
        return msg;
    }

    public static PebbleMessage getAppBankUUIDMessage() {
        PebbleMessage msg = new PebbleMessage(Endpoint.APP_INSTALL_MANAGER);
        msg.addBytes(Byte.valueOf((byte) AppInstallCommand.GET_UUID_LIST.getId()));
        return msg;
    }

    public static PebbleMessage getAppBankUUIDInfoMessage(UUID uuid) {
        PebbleMessage msg = new PebbleMessage(Endpoint.APP_INSTALL_MANAGER);
        // Seventeen bytes hold the command byte plus the 16 bytes of a 128-bit UUID.
        ByteBuffer buffer = ByteBuffer.allocate(17);
        buffer.put((byte) AppInstallCommand.UUID_APP_INFO.getId());
        buffer.put(ByteUtils.uuid2bytes(uuid));
        msg.addBytes(buffer.array());
        return msg;
    }

    public static PebbleMessage getAppInstallRemoveMessage(int installId, int bankId) {
        // Removes an app by its install ID and bank ID
        PebbleMessage msg = new PebbleMessage(Endpoint.APP_INSTALL_MANAGER);
        // Nine bytes hold one command byte, then installId and bankId as four-byte big-endian
        // ints, which is ByteBuffer's default order. For installId 1 and bankId 2, the bytes after
        // the command are 00 00 00 01 00 00 00 02.
        ByteBuffer buffer = ByteBuffer.allocate(9);
        buffer.put((byte) AppInstallCommand.REMOVE_APP.getId());
        buffer.putInt(installId);
        buffer.putInt(bankId);
        msg.addBytes(buffer.array());
        return msg;
    }

    public static PebbleMessage getAppInstallRemoveMessage(UUID uuid, boolean upgrade) {
        PebbleMessage msg = new PebbleMessage(Endpoint.APP_INSTALL_MANAGER);
        ByteBuffer buffer = ByteBuffer.allocate(17);
        // The upgrade flag only switches the command byte between UPGRADE_APP and REMOVE_APP; the
        // UUID payload is the same either way.
        AppInstallCommand firstByte = upgrade ? AppInstallCommand.UPGRADE_APP : AppInstallCommand.REMOVE_APP;
        buffer.put((byte) firstByte.getId());
        buffer.put(ByteUtils.uuid2bytes(uuid));
        msg.addBytes(buffer.array());
        return msg;
    }

    public static PebbleMessage getAppInstallAvailMessage(int bank) {
        PebbleMessage msg = new PebbleMessage(Endpoint.APP_INSTALL_MANAGER);
        // Five bytes hold the command, then the bank as a big-endian int.
        ByteBuffer buffer = ByteBuffer.allocate(5);
        buffer.put((byte) AppInstallCommand.APP_AVAILABLE.getId());
        buffer.putInt(bank);
        msg.addBytes(buffer.array());
        return msg;
    }

    public static PebbleMessage getSystemMessage(SysMsgCommand cmd) {
        PebbleMessage msg = new PebbleMessage(Endpoint.SYSTEM_MESSAGE);
        // A zero byte precedes the command byte taken from cmd.
        msg.addBytes(Byte.valueOf((byte) 0x00));
        msg.addBytes(Byte.valueOf(cmd.getCommand()));
        return msg;
    }

    public static PebbleMessage getMusicNowPlayingMessage(String artist, String album, String track) {
        PebbleMessage msg = new PebbleMessage(Endpoint.MUSIC_CONTROL);
        msg.addBytes(Byte.valueOf(MusicControlCommand.SEND_NOW_PLAYING.getCommand()));
        // Artist, album and track are written in that order, each through the three-argument
        // writePascalString with 29.
        ByteUtils.writePascalString(msg, artist, 29);
        ByteUtils.writePascalString(msg, album, 29);
        ByteUtils.writePascalString(msg, track, 29);
        return msg;
    }

    /**
     * Both length bytes come before the key. The layout is command, key length, the value length
     * for WRITE only, the key, then the value for WRITE only. For any other command value is never
     * read, so it may be null.
     */
    public static PebbleMessage getRegistryMessage(String key, byte[] value, RegistryType type, RegistryCommand cmd) {
        PebbleMessage msg = new PebbleMessage(type.getEndpoint());
        msg.addBytes(Byte.valueOf((byte) cmd.getId()));
        // Only the low 8 bits of the length are kept, so a 5-character key gives 0x05;
        // key.length() counts chars.
        msg.addBytes(Byte.valueOf((byte) (key.length() & 0xFF)));
        if (cmd == RegistryCommand.WRITE) {
            msg.addBytes(Byte.valueOf((byte) (value.length & 0xFF)));
        }
        ByteUtils.writeFixedLengthString(msg, key, key.length());
        if (cmd == RegistryCommand.WRITE) {
            msg.addBytes(value);
        }
        return msg;
    }

    public static PebbleMessage getLogDumpMessage(boolean useCurrentLogs, byte[] cookie) {
        PebbleMessage msg = new PebbleMessage(Endpoint.LOG_DUMP);

        // The flag picks between the two deprecated request commands. Unlike the generation-based
        // overload, no generation byte is written, only the cookie.
        msg.addBytes(Byte.valueOf((byte) ((useCurrentLogs ? LogDumpCommand.REQUEST_LOGS_CURRENT_BOOT_DEPRECATED 
            : LogDumpCommand.REQUEST_LOGS_LAST_BOOT_DEPRECATED).id)));
        msg.addBytes(cookie);
        return msg;
    }

    public static PebbleMessage getLogDumpMessage(int logGeneration, byte[] cookie) {
        PebbleMessage msg = new PebbleMessage(Endpoint.LOG_DUMP);
        LogDumpCommand cmd = LogDumpCommand.REQUEST_LOGS;
        msg.addBytes(Byte.valueOf((byte) cmd.id));
        // The generation is reduced to one byte, so 258 is sent as 2.
        msg.addBytes(Byte.valueOf((byte) (logGeneration & 0xff)));
        msg.addBytes(cookie);
        return msg;
    }

    public static PebbleMessage getStatsDumpMessage(int logGeneration, byte[] cookie) {
        PebbleMessage msg = new PebbleMessage(Endpoint.LOG_DUMP);
        // Same layout as the REQUEST_LOGS overload of getLogDumpMessage, differing only in the
        // command byte, taken here through getCommandAsByte.
        msg.addBytes(Byte.valueOf(LogDumpCommand.REQUEST_STATS.getCommandAsByte()));
        msg.addBytes(Byte.valueOf((byte) (logGeneration & 0xff)));
        msg.addBytes(cookie);
        return msg;
    }

    public static PebbleMessage getCoreDumpMessage() {
        PebbleMessage msg = new PebbleMessage(Endpoint.CORE_DUMP);
        msg.addBytes(Byte.valueOf((byte) 0));
        msg.addBytes(Byte.valueOf((byte) 0x01));
        return msg;
    }

    public static PebbleMessage getDataLogResponse(DataLogResponse response, byte sessionId) {
        PebbleMessage msg = new PebbleMessage(Endpoint.DATA_LOG);
        msg.addBytes(Byte.valueOf(response.getId()));
        // The session id is echoed as given, after the response id.
        msg.addBytes(Byte.valueOf(sessionId));
        return msg;
    }

    public static PebbleMessage getDataLoggingReportMessage(List<Byte> streamIds) {
        PebbleMessage msg = new PebbleMessage(Endpoint.DATA_LOG);
        msg.addBytes(Byte.valueOf(DataLogResponse.REPORT.getId()));
        // A null or empty list yields a message holding only the REPORT byte. Otherwise each
        // stream id follows as one byte in list order, and Bytes.toArray throws
        // NullPointerException on a null element.
        if (streamIds != null && !streamIds.isEmpty()) {
            msg.addBytes(Bytes.toArray(streamIds));
        }
        return msg;
    }
}
