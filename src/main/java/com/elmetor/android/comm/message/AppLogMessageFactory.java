/*
 * Builds an APP_LOGS PebbleMessage that carries a text line in a fixed app-log layout. The layout
 * is a 16-byte UUID, 5 zero bytes for timestamp and level, one length byte, 2 zero bytes for the
 * line number, a 16-byte zeroed file name, and then the text. Only the UUID, the length byte and
 * the text vary between messages.
 */
package com.elmetor.android.comm.message;

import com.elmetor.android.comm.Endpoint;
import com.elmetor.android.util.ByteUtils;

import java.util.UUID;

/**
 * Factory class for converting various debug commands into Pebble Messages
 */
public class AppLogMessageFactory
{
	private AppLogMessageFactory() {}


	public static PebbleMessage getAppLogMessage(String message){
		return getAppLogMessage(null, message);
	}
	
	public static PebbleMessage getAppLogMessage(UUID uuid, String message)
	{
		PebbleMessage m = new PebbleMessage(Endpoint.APP_LOGS);
		
		if (message == null)
			message = "";

		// Truncates to 255 characters so the count fits in the single length byte written below. A
		// null message is sent as an empty one, with length 0.
		if (message.length() > 255)
			message = message.substring(0, 255);

		// app UUID
		byte[] uuid_bytes;
		// A null UUID is sent as 16 zero bytes.
		if (uuid==null) uuid_bytes = new byte[16];
		else uuid_bytes = ByteUtils.uuid2bytes(uuid);
		m.addBytes(uuid_bytes);
		
		// timestamp, log level
		byte[] timestamp_es_level = new byte[5];
		m.addBytes(timestamp_es_level);
		
		// message length
		byte[] lenbuf = new byte[1];
		int len = message.length();
		lenbuf[0] = (byte)len;
		m.addBytes(lenbuf);
		
		// line number
		byte[] linebuf = new byte[2];
		m.addBytes(linebuf);
		
		// file
		byte[] filebuf = new byte[16];
		m.addBytes(filebuf);
		
		// the message
		ByteUtils.writeFixedLengthString(m, message, message.length());
		
		return m;
	}
	
}
