package com.elmetor.android.comm.message;

import com.elmetor.android.comm.Endpoint;
import com.elmetor.android.comm.PebbleProtocol;
import com.elmetor.android.util.ByteUtils;
import com.elmetor.android.util.DebugUtils;
import com.elmetor.android.util.collections.BinaryPebbleDictionary;
import com.elmetor.android.util.collections.JsonPebbleDictionary;
import com.elmetor.android.util.collections.PebbleDictionary;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The Pebble Protocol is a message-based system. You send messages, and in response to some messages (such as VersionRequest), you receive an ack or a nack.
 * 
 *         Pebble performs ack/nack responses by embedding the 1-byte tranaction ID into the ack/nack message body sent *to* the phone.
 */
public class PebbleMessage {

	/**
	 * Header layout written by getBytes(): 2-byte body size at 0, 2-byte endpoint at 2, body from
	 * 4.
	 */
	public static final int SIZE_OFFSET = 0;
	public static final int ENDPOINT_OFFSET = 2;
	public static final int MESSAGE_OFFSET = 4;

	/**
	 * The endpoint the message is addressed to.
	 */
	final short              mEndpointId;

	/**
	 * Will contain the Pebble Message's body, i.e. if the message starts with a one-byte ACK or NACK code, this would be in position [0] followed by his
	 * associated payload added in sequence.
	 */
	final List<Byte>         mMessageBody = new ArrayList<Byte>();

	/**
	 * Serialized frame kept until the next addBytes clears it, so repeated getBytes() calls return
	 * the same array instance.
	 */
	protected byte[]         mCachedGetBytes          = null;
	/**
	 * Kept beside the message only; getBytes() never writes it into the frame.
	 */
	protected Byte           mCachedTransactionId     = null;

	public PebbleMessage(int endpointId) {
		// The cast keeps only the low 16 bits of the endpoint code.
		mEndpointId = (short) endpointId;
	}

	public PebbleMessage(Endpoint ep) {
		mEndpointId = (short) ep.getCode();
	}

	public synchronized void addBytes(Byte... bytes) {
		if (bytes != null) {
			mCachedGetBytes = null;
			for (Byte Byte : bytes) {
				mMessageBody.add(Byte);
			}
		}
	}

	public synchronized void addBytes(byte[] bytes) {
		if (bytes != null) {
			mCachedGetBytes = null;
			for (Byte Byte : bytes) {
				mMessageBody.add(Byte);
			}
		}
	}

	public synchronized void addBytes(byte[] bytes, int bLen) {
		if (bytes != null) {
			mCachedGetBytes = null;
			// Copies at most bLen bytes and never past the array end; a zero or negative bLen adds
			// nothing.
			for (int i = 0; (i < bLen) && (i < bytes.length); i++) {
				mMessageBody.add(bytes[i]);
			}
		}
	}

	public synchronized void addBytes(ByteBuffer buf) {
		mCachedGetBytes = null;
		byte[] bytez = new byte[buf.remaining()];
		// Consumes every remaining byte, leaving the buffer's position at its limit.
		buf.get(bytez);
		addBytes(bytez);
	}

	/**
	 * Return the serialized PebbleMessage: 2 bytes of size, 2 bytes of endpoint, followed by the message's body.
	 */
	public synchronized byte[] getBytes() {
		if (mCachedGetBytes != null) return mCachedGetBytes;

		// The size field counts the body only, not the 4 header bytes. A 3-byte body gives a
		// 7-byte array starting 00 03. ByteBuffer writes big-endian.
		ByteBuffer bb = ByteBuffer.allocate(4 + mMessageBody.size());
		// The short cast keeps only the low 16 bits of the body length.
		bb.putShort((short) mMessageBody.size());
		bb.putShort(mEndpointId);
		for (Byte uc : mMessageBody) {
			bb.put(uc.byteValue());
		}

		mCachedGetBytes = bb.array();
		return mCachedGetBytes;
	}

	@Override
	public synchronized String toString() {
		return toJsonString();
	}

	public synchronized short getEndpointId() {
		return mEndpointId;
	}

	public synchronized short getMessageBodySize() {
		return (short) mMessageBody.size();
	}

	/**
	 * Eventually augment this class with deserializing real typed bytes and whatnot. Should really create sub-class PebbleMessageAppMessage and make it all
	 * proper side of the fence.
	 */
	protected synchronized PebbleMessageForensics dissect() {
		// Body byte 0 is the command or type and byte 1 its context (the transaction id). For
		// APP_MESSAGE and APP_LIFECYCLE a 16-byte UUID follows. A body shorter than these reads
		// throws BufferUnderflowException. Other endpoints leave Type null.
		PebbleMessageForensics rv = new PebbleMessageForensics();
		byte[] byteBuffer = this.getBytes();
		ByteBuffer opb = ByteBuffer.wrap(byteBuffer, 4, byteBuffer.length - 4);
		byte typeByte = opb.get();
		byte typeContextByte = opb.get();

		// An ACK occurs to us when the app responds to our PUSH with 0xFF in the TID position
		if (mEndpointId == (short) Endpoint.APP_MESSAGE.getCode()) {
			byte[] uuidBytes = new byte[16]; // UUID is 16 bytes
			opb.get(uuidBytes, 0, 16);
			rv.setUuid(ByteUtils.bytes2uuid(ByteBuffer.wrap(uuidBytes)));
			if (typeByte == (byte) PebbleProtocol.AppMessageCommand.PUSH.id) {
				// 22 is an offset into the full frame from getBytes(): 4 header bytes + 2
				// type/context bytes + 16 UUID bytes.
				rv.setTypePushMessage().setTransactionId(typeContextByte).setDictionaryTypeBinary().setDictionaryStartByteOffset(22);
			} else if (typeContextByte == (byte) 0xFF) {
				rv.setTypeAckMessage().setTransactionId(typeContextByte);
			} else {
				rv.setTypeNackMessage().setTransactionId(typeContextByte);
			}
		} else if (mEndpointId == (short) Endpoint.APP_CUSTOMIZE.getCode()) {
			// Any type byte with the ICON bit set counts as an icon message; all others count as
			// name messages.
			if (((byte) PebbleProtocol.CustomAppField.ICON.id & typeByte) > 0) {
				rv.setTypeIconMessage();
			} else {
				rv.setTypeNameMessage();
			}
		} else if (mEndpointId == (short) Endpoint.APP_LIFECYCLE.getCode()) {
			byte[] uuidBytes = new byte[16]; // UUID is 16 bytes
			opb.get(uuidBytes, 0, 16);
			rv.setUuid(ByteUtils.bytes2uuid(ByteBuffer.wrap(uuidBytes)));
			rv.setTypeLifecycleMessage().setTransactionId(typeContextByte).setDictionaryTypeBinary().setDictionaryStartByteOffset(22);
		}

		return rv;
	}

	public synchronized void cacheTransactionId(byte tid) {
		mCachedTransactionId = tid;
	}

	public synchronized Byte getCachedTransactionId() {
		return mCachedTransactionId;
	}

	/**
	 * If the message payload is stored as binary, return a String representation of the message.
	 */
	public synchronized String dictionaryToStringData() {

		// Only PUSH messages yield a dictionary. For any other type, or a failed parse, d stays
		// null and the result is null.
		String s = null;
		try {
			BinaryPebbleDictionary d = null;
			PebbleMessageForensics messageInfo = dissect();
			if (messageInfo.Type.equalsIgnoreCase("push")) {
				if (messageInfo.DictionaryStartByteOffset != null) {
					byte[] ba = getBytes();
					try {
						d = BinaryPebbleDictionary.fromByteBuffer(ByteBuffer.wrap(ba, messageInfo.DictionaryStartByteOffset, ba.length - messageInfo.DictionaryStartByteOffset));
					} catch (final Exception e) {
						DebugUtils.logException(e);
					}
				}
			}
			s = new String(d.toByteBuffer().array());
		} catch (Exception doh) {
			// Any failure leaves the result null.
		}
		return s;
	}

	/**
	 * If the message payload is stored as binary, return the message data as a json dictionary.
	 */
	public synchronized JsonPebbleDictionary dictionaryAsJsonDictionary() {
		JsonPebbleDictionary dictionary = null;
		try {
			PebbleDictionary d = null;
			PebbleMessageForensics messageInfo = dissect();
			if (messageInfo.Type.equalsIgnoreCase("push")) {
				if (messageInfo.DictionaryStartByteOffset != null) {
					byte[] ba = getBytes();
					try {
						d = BinaryPebbleDictionary.fromByteBuffer(ByteBuffer.wrap(ba, messageInfo.DictionaryStartByteOffset, ba.length - messageInfo.DictionaryStartByteOffset));
					} catch (final Exception e) {
						DebugUtils.logException(e);
					}
				}
			}
			// For non-PUSH messages d is still null when it reaches this constructor.
			dictionary = new JsonPebbleDictionary(d);
		} catch (final Exception e) {
			// Any failure leaves the result null.
		}

		return dictionary;
	}

	/**
	 * If the message payload is stored as binary, return the message data as a json dictionary.
	 */
	public synchronized JSONObject dictionaryToJson() {
		JSONObject object = null;
		try {
			PebbleDictionary d = null;
			PebbleMessageForensics messageInfo = dissect();
			if (messageInfo.Type.equalsIgnoreCase("push")) {
				// Only PUSH PebbleMessages will contain a dictionary. If this
				// push message's dictionary is set in the messageInfo structure, then we'll recreate
				// that dictionary object from the binary data in the message pulled from the underlying
				// PBL message.
				if (messageInfo.DictionaryStartByteOffset != null) {
					byte[] ba = getBytes();
					try {
						d = BinaryPebbleDictionary.fromByteBuffer(ByteBuffer.wrap(ba, messageInfo.DictionaryStartByteOffset, ba.length - messageInfo.DictionaryStartByteOffset));
					} catch (final Exception e) {
						DebugUtils.logException(e);
					}
				}
			}
			object = d.toJson();
		} catch (final Exception e) {
			// Any failure leaves the result null.
		}

		return object;
	}

	/**
	 * The JSON form always holds endpointId and size. "dictionary" is the parsed PUSH dictionary
	 * or the text "((null))". Any failure returns null.
	 */
	public synchronized JSONObject toJson() {
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject();
			jsonObject.put("endpointId", mEndpointId);
			jsonObject.put("size", mMessageBody.size());
			PebbleDictionary d = null;
			PebbleMessageForensics messageInfo = dissect();
			// Type is null for endpoints that dissect() does not recognise
			if ("push".equalsIgnoreCase(messageInfo.Type)) {
				if (messageInfo.DictionaryStartByteOffset != null) {
					byte[] ba = getBytes();
					try {
						d = BinaryPebbleDictionary.fromByteBuffer(ByteBuffer.wrap(ba, messageInfo.DictionaryStartByteOffset, ba.length - messageInfo.DictionaryStartByteOffset));
					} catch (final Exception e) {
						DebugUtils.logException(e);
					}
				}
			}
			// "((null))" also covers a PUSH dictionary that failed to parse.
			jsonObject.put("dictionary", (d == null ? "((null))" : d.toJson()));
		} catch (final Exception e) {
			DebugUtils.ilog("PblAndroid", "PebbleMessage toJson failed: " + mEndpointId);
			jsonObject = null;
		}
		return jsonObject;
	}

	public synchronized String toJsonString() {
		JSONObject jsonObject = toJson();
		if (jsonObject == null)
			return "{}";
		return jsonObject.toString();
	}

	/**
	 * Plain result of dissect(). Any field not set for a message's endpoint stays null.
	 */
	static protected class PebbleMessageForensics {
		public String	DictionaryType;
		public String	Type;
		public UUID		Uuid;
		public Integer	TransactionId;
		public Integer	DictionaryStartByteOffset;

		public PebbleMessageForensics() {
		}

		public PebbleMessageForensics setTypePushMessage() {
			Type = "push";
			return this;
		}

		public PebbleMessageForensics setTypeLifecycleMessage() {
			Type = "lifecycle";
			return this;
		}

		public PebbleMessageForensics setTypeAckMessage() {
			Type = "ack";
			return this;
		}

		public PebbleMessageForensics setTypeNackMessage() {
			Type = "nack";
			return this;
		}

		public PebbleMessageForensics setTypeIconMessage() {
			Type = "icon";
			return this;
		}

		public PebbleMessageForensics setTypeNameMessage() {
			Type = "name";
			return this;
		}

		/**
		 * An unparsable string leaves Uuid unchanged.
		 */
		public PebbleMessageForensics setUuid(String uuidString) {
			try {
				return setUuid(UUID.fromString(uuidString));
			} catch (Exception e) {
				// An unparsable UUID string is ignored.
			}
			return this;
		}

		public synchronized PebbleMessageForensics setUuid(UUID uuid) {
			Uuid = uuid;
			return this;
		}

		public synchronized PebbleMessageForensics setDictionaryTypeBinary() {
			this.DictionaryType = "binary";
			return this;
		}

		public synchronized PebbleMessageForensics setDictionaryTypeJson() {
			this.DictionaryType = "json";
			return this;
		}

		public synchronized PebbleMessageForensics setDictionaryStartByteOffset(int startByteOffset) {
			this.DictionaryStartByteOffset = startByteOffset;
			return this;
		}

		/**
		 * Called with a byte, which is sign-extended: 0xFF is stored as -1.
		 */
		public synchronized PebbleMessageForensics setTransactionId(int transactionId) {
			this.TransactionId = transactionId;
			return this;
		}
	}
}
