/*
 * Collects the numeric command, response and result identifiers exchanged with a Pebble watch,
 * with one nested enum per message family inside a holder class that cannot be instantiated. Most
 * enums keep their wire value in a field. Many also offer a reverse lookup (fromKey or fromByte)
 * that scans values() in order and returns either null or a designated UNKNOWN-style constant when
 * nothing matches. ENDPOINT_MAP provides the same reverse mapping for Endpoint codes as an indexed
 * table built once when the class loads, and RegistryType ties each registry kind to the Endpoint
 * it travels on.
 */
package com.elmetor.android.comm;

import android.util.SparseArray;

public class PebbleProtocol {

	/**
	 * Only static members exist here, so construction from outside is blocked.
	 */
	private PebbleProtocol() {}

	/**
	 * Generates and stores constants that can then be quickly accessed to map
	 * between integer representations and enum values.
	 */
	public static final SparseArray<Endpoint> ENDPOINT_MAP = new SparseArray<Endpoint>() {
		{
			// The double-brace initializer runs once during class initialization and keys each
			// Endpoint by getCode(); if two constants shared a code, SparseArray.put would let the
			// later one in declaration order replace the earlier.
			for (Endpoint e : Endpoint.values()) {
				put(e.getCode(), e);
			}
		}
	};

	/**
	 * Used for custom built Pebble 'golf' etc.
	 */
	public static enum CustomAppType {
		SPORTS(0),
		GOLF(1);

		public final int id;

		CustomAppType(int id) {
			this.id = id;
		}
	}
	
	/**
	 * Used for custom built Pebble 'golf' etc.
	 */
	public static enum CustomAppField {
		NAME(0),
		ICON(128);

		public final int id;

		CustomAppField(int id) {
			this.id = id;
		}
	}

	@Deprecated
	public static enum LegacyDebugStatType {
		NOTIFICATION_COUNT(0),
		ACCEL_INT_COUNT(1),
		AWAKE_SECONDS(2),
		SLEEP_SECONDS(3),
		STOP_SECONDS(4),
		BACKLIGHT_SECONDS(5),
		SNIFFHOUND_BARKS(6),
		ACTIVE_MUSIC_SECS(7),
		ACTIVE_MAP_GET_MSG_REQ_SECS(8),
		ACTIVE_MAP_OPEN_REMOTE_SECS(9),
		ACTIVE_MAP_REG_NOTIFY_SECS(10),
		ACTIVE_IAP_AUTH_SECS(11),
		ACTIVE_HFP_CONNECT_SECS(12),
		ACTIVE_HFP_CALL_SETUP_SECS(13),
		ACTIVE_GAP_PAIR_SECS(14),
		ACTIVE_PROMPT_SECS(15),
		ACTIVE_SDP_QUERY_SECS(16),
		ACTIVE_PROTOCOL_RECV_SECS(17),
		ACTIVE_PUT_BYTES_SECS(18),
		ACTIVE_FCC_TEST_SECS(19),
		ACTIVE_ACTIVE_PERIOD_SECS(20),
		ACTIVE_SAFE_SECS(21),
		ACTIVE_MFG_SECS(22),
		UTF8_INVALID_STRING_COUNT(23);

		private final int id;

		LegacyDebugStatType(int id) {
			this.id = id;
		}

		/**
		 * Linear scan over every constant; any id outside 0 to 23, such as 24, yields null, so
		 * callers must handle a missing stat.
		 */
		public static LegacyDebugStatType fromKey(int i) {
			for (LegacyDebugStatType arg : LegacyDebugStatType.values())
				if (arg.id == i) return arg;
			return null;
		}

		public int getId() {
			return id;
		}
	}

	public static enum RegistryResponse {
		/**
		 * Each success id is the matching RegistryCommand id plus one: READ 0 pairs with
		 * READ_SUCCESS 1, WRITE 2 with 3 and REMOVE 4 with 5, while ERROR sits apart at -1.
		 */
		READ_SUCCESS(1), WRITE_SUCCESS(3), REMOVE_SUCCESS(5), ERROR(-1);

		private final int id;

		RegistryResponse(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}

	}

	public static enum RegistryCommand {
		READ(0), WRITE(2), REMOVE(4);

		private final int id;

		RegistryCommand(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}

	}

	public static enum RegistryType {
		/**
		 * Each registry kind carries the Endpoint its commands are addressed to, so the endpoint
		 * is looked up from the registry value.
		 */
		SYSTEM(Endpoint.SYS_REG), FACTORY(Endpoint.FCT_REG);

		private final Endpoint endpoint;

		RegistryType(Endpoint endpoint) {
			this.endpoint = endpoint;
		}

		public Endpoint getEndpoint() {
			return endpoint;
		}
	}

	public static enum DataLogResponse {
		/**
		 * The ids are stored as signed bytes: (byte) -123 has the unsigned value 133 (0x85), -122
		 * is 134 and -124 is 132.
		 */
		ACK((byte) (-123)), NACK((byte) (-122)), REPORT((byte) (-124));

		private final byte id;

		DataLogResponse(byte id) {
			this.id = id;
		}

		/**
		 * Example: fromKey(133) masks to 133, and ACK's id -123 also masks to 133, so ACK is
		 * returned; fromKey(-123) matches too because both sides are masked.
		 */
		public static DataLogResponse fromKey(int i) {
			// Compare as unsigned bytes, since the ids are negative byte values
			for (DataLogResponse arg : DataLogResponse.values())
				if ((arg.id & 0xFF) == (i & 0xFF)) return arg;
			return null;
		}

		public byte getId() {
			return id;
		}
	}

	/**
	 * This class represents the various commands that can be sent over the
	 * DataLog subsystem.
	 */
	public static enum DataLogCommand {
		OPEN((byte) 0x1),
		DATA((byte) 0x2),
		CLOSE((byte) 0x3),
		TIMEOUT((byte) 0x7);

		private final byte id;

		DataLogCommand(byte id) {
			this.id = id;
		}

		/**
		 * Only the argument is masked, which works because every id here is a small positive byte;
		 * for example 0x107 masks to 7 and returns TIMEOUT.
		 */
		public static DataLogCommand fromKey(int i) {
			for (DataLogCommand arg : DataLogCommand.values())
				if (arg.id == (i & 0xFF)) return arg;
			return null;
		}

		public byte getId() {
			return id;
		}
	}

	public static enum AppMessageCommand {
		/**
		 * ACK is 255, which fits in the int field; fromKey masks its argument, so a signed byte -1
		 * widened to int also resolves to ACK.
		 */
		PUSH(1), REQUEST(2), ACK(255), NACK(127);

		public final int id;

		AppMessageCommand(int id) {
			this.id = id;
		}

		public static AppMessageCommand fromKey(int i) {
			for (AppMessageCommand arg : AppMessageCommand.values())
				if (arg.id == (i & 0xFF)) return arg;
			return null;
		}
	}

	public static enum LogDumpCommand {
		REQUEST_LOGS_CURRENT_BOOT_DEPRECATED(0x0),
		REQUEST_LOGS_LAST_BOOT_DEPRECATED(0x1),
		REQUEST_LOGS(0x10),
		REQUEST_STATS(0x11),
		RECEIVE_LOG(0x80),
		END_OF_LOGS(0x81),
		RECEIVE_STATS(0x82),
		END_OF_STATS(0x83);

		public final int id;

		LogDumpCommand(int id) {
			this.id = id;
		}

		/**
		 * The argument is masked to 0 to 255, so both -128 and 128 resolve to RECEIVE_LOG.
		 */
		public static LogDumpCommand fromKey(int i) {
			for (LogDumpCommand arg : LogDumpCommand.values())
				if (arg.id == (i & 0xFF)) return arg;
			return null;
		}

		/**
		 * Narrows the id to a byte for the wire; ids at or above 0x80 turn negative, so
		 * RECEIVE_LOG 0x80 becomes -128 and END_OF_STATS 0x83 becomes -125.
		 */
		public byte getCommandAsByte() {
			return (byte) (this.id & 0xFF);
		}
	}

	public static enum AppRemoveResultCode {
		SUCCESS(1),
		NO_APP_IN_BANK(2),
		INSTALL_ID_MISMATCH(3),
		INVALID_COMMAND(4),
		GENERAL_FAILURE(5);

		private final int id;

		AppRemoveResultCode(int id) {
			this.id = id;
		}

		/**
		 * Compares without masking; an unknown code such as 0 returns null rather than
		 * GENERAL_FAILURE.
		 */
		public static AppRemoveResultCode fromKey(int i) {
			for (AppRemoveResultCode arg : AppRemoveResultCode.values()) {
				if (arg.id == i) {
					return arg;
				}
			}
			return null;
		}

		public int getId() {
			return id;
		}

		/**
		 * Every constant other than SUCCESS, including GENERAL_FAILURE, counts as an error.
		 */
		public boolean isErrorValue() {
			boolean isError = !this.equals(SUCCESS);
			return isError;
		}
	}

	public static enum AppAvailResultCode {
		SUCCESS(1),
		BANK_IN_USE(2),
		INVALID_COMMAND(3),
		GENERAL_FAILURE(4);

		private final int id;

		AppAvailResultCode(int id) {
			this.id = id;
		}

		public static AppAvailResultCode fromKey(int i) {
			for (AppAvailResultCode arg : AppAvailResultCode.values()) {
				if (arg.id == i) {
					return arg;
				}
			}
			return null;
		}

		public int getId() {
			return id;
		}
	}

	public static enum AppInstallResponse {
		BANK_INFO_RESPONSE(0x1),
		APP_INSTALL_RESULT(0x2),
		UUID_LIST_RESULT(0x5),
		UUID_APP_INFO_RESULT(0x6);

		private final int id;

		AppInstallResponse(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}
	}

	public static enum AppInstallCommand {
		GET_BANK_INFO(0x1),
		REMOVE_APP(0x2),
		APP_AVAILABLE(0x3),
		GET_UUID_LIST(0x5),
		UUID_APP_INFO(0x6),
		UPGRADE_APP(0x8);

		private final int id;

		AppInstallCommand(int i) {
			this.id = i;
		}

		public int getId() {
			return this.id;
		}
	}

	public static enum PutBytesResponse {
		ACK(1), NACK(2);
		private final int id;

		PutBytesResponse(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}
	}

	public static enum PutBytesCommand {
		INIT(1), PUT(2), COMMIT(3), ABORT(4), INSTALL(5);
		private final int id;

		PutBytesCommand(int i) {
			this.id = i;
		}

		public int getId() {
			return this.id;
		}
	}

	public static enum PutBytesObject {
		FIRMWARE(1),
		RECOVERY(2),
		SYS_RESOURCES(3),
		APP_RESOURCES(4),
		APP(5),
		FILE(6),
		WORKER(7),;

		private final int id;

		PutBytesObject(int i) {
			this.id = i;
		}

		public int getId() {
			return this.id;
		}
	}

	public static enum TimeCommand {
		UNKNOWN((byte) -1), GET_TIME_REQ((byte) 0), GET_TIME_RESP((byte) 1), SET_TIME_REQ((byte) 2);

		private byte command;

		TimeCommand(byte command) {
			this.command = command;
		}

		public byte getCommand() {
			return this.command;
		}

		/**
		 * Compares raw signed bytes; any unmatched value falls back to UNKNOWN, and -1 also
		 * resolves to UNKNOWN because that is its stored byte.
		 */
		public static TimeCommand fromByte(byte b) {
			for (TimeCommand tc : TimeCommand.values()) {
				if (tc.command == b) return tc;
			}
			return UNKNOWN;
		}
	}

	public static enum PhoneControlCommand {
		UNKNOWN((byte) 0),
		ANSWER((byte) 1),
		HANGUP((byte) 2),
		GET_STATE((byte) 3),
		INCOMING_CALL((byte) 4),
		OUTGOING_CALL((byte) 5),
		MISSED_CALL((byte) 6),
		RING((byte) 7),
		START((byte) 8),
		END((byte) 9);

		private byte command;

		PhoneControlCommand(byte command) {
			this.command = command;
		}

		public byte getCommand() {
			return this.command;
		}

		/**
		 * Byte 0 and every unlisted value both yield UNKNOWN, so the caller cannot tell them
		 * apart.
		 */
		public static PhoneControlCommand fromByte(byte b) {
			for (PhoneControlCommand pcc : PhoneControlCommand.values()) {
				if (pcc.command == b) return pcc;
			}
			return UNKNOWN;
		}
	}

	public static enum MusicControlCommand {
		UNKNOWN((byte) 0),
		PLAY_PAUSE((byte) 1),
		PAUSE((byte) 2),
		PLAY((byte) 3),
		NEXT_TRACK((byte) 4),
		PREVIOUS_TRACK((byte) 5),
		VOLUME_UP((byte) 6),
		VOLUME_DOWN((byte) 7),
		GET_NOW_PLAYING((byte) 8),

		/**
		 * The ids jump from 8 to 0x10 (16), so bytes 9 to 15 resolve to UNKNOWN through fromByte.
		 */
		SEND_NOW_PLAYING((byte) 0x10),;

		private byte command;

		MusicControlCommand(byte command) {
			this.command = command;
		}

		public byte getCommand() {
			return this.command;
		}

		public static MusicControlCommand fromByte(byte b) {
			for (MusicControlCommand mcc : MusicControlCommand.values()) {
				if (mcc.command == b) return mcc;
			}
			return UNKNOWN;
		}
	}

	public static enum SysMsgCommand {
		FIRMWARE_AVAILABLE((byte) 0x0),
		FIRMWARE_START((byte) 0x1),
		FIRMWARE_COMPLETE((byte) 0x2),
		FIRMWARE_FAIL((byte) 0x3),
		FIRMWARE_UP_TO_DATE((byte) 0x4),
		FIRMWARE_OUT_OF_DATE((byte) 0x5),
		FIRMWARE_START_RESPONSE((byte) 0xA),
		/**
		 * (byte) 0xFF is -1 as a signed byte, so fromByte((byte) -1) reaches this constant through
		 * the loop, and every other unmatched byte reaches it through the fallback.
		 */
		FIRMWARE_UNKNOWN((byte) 0xFF);

		private byte command;

		SysMsgCommand(byte command) {
			this.command = command;
		}

		public byte getCommand() {
			return this.command;
		}

		public static SysMsgCommand fromByte(byte b) {
			for (SysMsgCommand smc : SysMsgCommand.values()) {
				if (smc.command == b) return smc;
			}
			return FIRMWARE_UNKNOWN;
		}
	}

	/**
	 * These are the command identifiers the Pebble expects when loading a
	 * resource bundle.
	 */
	public static enum ResourceCommand {
		/**
		 * START, CHUNK and END (0 to 2) have _BANK counterparts (3 to 5) in the same order.
		 */
		START((byte) 0), CHUNK((byte) 1), END((byte) 2), START_BANK((byte) 3), CHUNK_BANK((byte) 4), END_BANK((byte) 5);

		private byte command;

		ResourceCommand(byte command) {
			this.command = command;
		}

		public byte getCommand() {
			return this.command;
		}
	}

	/**
	 * These are the command identifiers the Pebble expects when loading a
	 * firmware bundle.
	 */
	public static enum FirmwareCommand {
		START((byte) 0), CHUNK((byte) 1), END_SUCCESS((byte) 2), END_FAIL((byte) 3);

		private byte command;

		FirmwareCommand(byte command) {
			this.command = command;
		}

		public byte getCommand() {
			return this.command;
		}
	}

	public static enum RunkeeperCommand {
		LAUNCH((byte) 0x0),
		DIE((byte) 0x1),
		UPDATE((byte) 0x2),
		USE_METRIC((byte) 0x3),

		KILLED((byte) 0x10),;

		private byte command;

		RunkeeperCommand(byte command) {
			this.command = command;
		}

		/**
		 * KILLED is 0x10, so fromKey(16) and fromKey(0x110) both return it after masking; unlisted
		 * values return null.
		 */
		public static RunkeeperCommand fromKey(int i) {
			for (RunkeeperCommand arg : RunkeeperCommand.values())
				if (arg.command == (i & 0xFF)) return arg;
			return null;
		}

		public byte getCommand() {
			return this.command;
		}
	}
}
