/*
 * Builds outgoing PebbleMessages for app messaging: lifecycle pushes (start, end, fetch), generic
 * dictionary pushes, ACK and NACK replies, and app customization name and icon messages. Every
 * push variant goes through getPushMessageInternal. That method writes the PUSH command byte, a
 * one-byte transaction ID, the 16 UUID bytes and, when data is given, the serialized dictionary.
 * Transaction IDs come from one static counter shared by every caller in the process.
 */
package com.elmetor.android.comm.message;

import com.elmetor.android.comm.Endpoint;
import com.elmetor.android.comm.PebbleProtocol;
import com.elmetor.android.model.PebbleBitmap;
import com.elmetor.android.util.ByteUtils;
import com.elmetor.android.util.collections.BinaryPebbleDictionary;
import com.elmetor.android.util.collections.PebbleDictionary;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class AppMessages {

	private AppMessages() {}
	
	/**
	 * Response codes that open an ACK or NACK reply; the transaction ID being answered follows
	 * them.
	 */
	public static final byte ACK = (byte)0xFF;
	public static final byte NACK = (byte) 0x7F;

	private static AtomicInteger appMessageSequenceId = new AtomicInteger(0);

	/**
	 * Hands out 0..255 and then wraps. If the counter stands at 255, this call returns 255 and
	 * leaves 256. The next call resets 256 to 0 and returns 0.
	 */
	public static int getNextTransactionId() {
		appMessageSequenceId.compareAndSet(256, 0);
		return appMessageSequenceId.getAndIncrement();
	}
	
	/**
	 * Reports the ID the next getNextTransactionId call will return, except right after 255, when
	 * it reports 256 until the next call resets it.
	 */
	public static int getCurrentTransactionId() {
		return appMessageSequenceId.get();
	}

	public static PebbleMessage getAppStartMessage(int transactionId, UUID uuid) {
		BinaryPebbleDictionary d = new BinaryPebbleDictionary();
		// Key 1 set to 1 here and to 0 in getAppEndMessage, and key 2 set to 1 in
		// getAppFetchMessage. All three are sent to APP_LIFECYCLE rather than APP_MESSAGE.
		d.addUint8(1, (byte)0x01);
		return getPushMessageInternal(transactionId, Endpoint.APP_LIFECYCLE, uuid, d);
	}
	
	public static PebbleMessage getAppEndMessage(int transactionId, UUID uuid) {
		BinaryPebbleDictionary d = new BinaryPebbleDictionary();
		d.addUint8(1, (byte)0x00);
		return getPushMessageInternal(transactionId, Endpoint.APP_LIFECYCLE, uuid, d);
	}

	public static PebbleMessage getAppFetchMessage(int transactionId, UUID uuid){
		BinaryPebbleDictionary d = new BinaryPebbleDictionary();
		d.addUint8(2, (byte)0x01);
		return getPushMessageInternal(transactionId, Endpoint.APP_LIFECYCLE, uuid, d);
	}

	
	public static PebbleMessage getAckMessage(Endpoint endpoint, byte transactionId) {
		return getAckNackInternal(endpoint, ACK, transactionId);
	}
	
	public static PebbleMessage getNackMessage(Endpoint endpoint, byte transactionId) {
		return getAckNackInternal(endpoint, NACK, transactionId);
	}
	
	private static PebbleMessage getAckNackInternal(Endpoint endpoint, byte responseCode, byte transactionId) {
		PebbleMessage m = new PebbleMessage(endpoint);
		m.addBytes(responseCode, transactionId);
		return m;
	}
	
	public static PebbleMessage getPushMessage(int transactionId, UUID uuid, PebbleDictionary data) {
		return getPushMessageInternal(transactionId, Endpoint.APP_MESSAGE, uuid, data);
	}
	
	private static PebbleMessage getPushMessageInternal(int transactionId, Endpoint endpoint, UUID uuid, PebbleDictionary data) {
		PebbleMessage pushMessage = new PebbleMessage(endpoint);
		pushMessage.addBytes((byte)PebbleProtocol.AppMessageCommand.PUSH.id);
		// Only the low 8 bits of the ID are sent and cached. For example, 300 goes out as 44,
		// matching the one-byte ID that ACK and NACK replies carry.
		pushMessage.addBytes((byte)(transactionId & 0xFF));
		pushMessage.cacheTransactionId((byte)(transactionId & 0xFF));
		pushMessage.addBytes(ByteUtils.uuid2bytes(uuid));
		// The dictionary is rewrapped as a BinaryPebbleDictionary to serialize it. With null data,
		// the message ends after the UUID.
		if(data != null) { pushMessage.addBytes(new BinaryPebbleDictionary(data).toByteBuffer()); }
		return pushMessage;
	}

	public static PebbleMessage getCustomNameMessage(PebbleProtocol.CustomAppType type, String name) {
		PebbleMessage nameMessage = new PebbleMessage(Endpoint.APP_CUSTOMIZE);
		// The field id and the app type id are combined by bitwise OR into a single byte.
		nameMessage.addBytes((byte)(PebbleProtocol.CustomAppField.NAME.id | type.id));
		ByteUtils.writeNullTerminatedString(nameMessage, name);
		return nameMessage;
	}

	public static PebbleMessage getCustomIconMessage(PebbleProtocol.CustomAppType type, PebbleBitmap bitmap) {
		PebbleMessage iconMessage = new PebbleMessage(Endpoint.APP_CUSTOMIZE);
		iconMessage.addBytes((byte)(PebbleProtocol.CustomAppField.ICON.id | type.id));
		iconMessage.addBytes(bitmap.toByteBuffer());
		return iconMessage;
	}
	
}
