/*
 * Decodes a registry read reply into a colour: a status byte, then, on read success, a length byte
 * and a 4-byte int passed to PebbleColour.fromInt. Any other status or length yields
 * COLOUR_UNKNOWN.
 */
package com.elmetor.android.comm.message;

import com.elmetor.android.comm.PebbleProtocol;
import com.elmetor.android.util.DebugUtils;
import com.elmetor.android.util.PebbleColour;

import java.nio.ByteBuffer;

public class RegistryColourResponse {

	private final PebbleColour mColour;

	public RegistryColourResponse(PebbleColour colour) {
		mColour = colour;
	}

	public PebbleColour getColour() {
		return mColour;
	}

	public static RegistryColourResponse fromByteBuffer(ByteBuffer b) {

		// Masking with 0xFF reads the status as unsigned, so a byte 0xFF gives 255 rather than -1
		// before comparing with the ids.
		int response = b.get() & 0xFF;
		if (response == PebbleProtocol.RegistryResponse.READ_SUCCESS.getId()) {

			int valueLength = b.get() & 0xFF;
			DebugUtils.ilog("PblAndroid", "RegistryColourResponse read OK valuelength = " + valueLength);
			// Integer.SIZE / Byte.SIZE is 32 / 8 = 4, so only a 4-byte value is read. Other
			// lengths leave the value bytes unread and fall through to COLOUR_UNKNOWN.
			if (valueLength == Integer.SIZE / Byte.SIZE) {

				// Read in the buffer's current byte order.
				int colour = b.getInt();
				DebugUtils.ilog("PblAndroid", "RegistryColourResponse: " + colour);
				return new RegistryColourResponse(PebbleColour.fromInt(colour));
			}

		} else if (response == PebbleProtocol.RegistryResponse.ERROR.getId()) {
			DebugUtils.wlog("PblAndroid", "RegistryColourResponse error reading colour");
		} else {
			DebugUtils.wlog("PblAndroid", "RegistryColourResponse unknown response: " + response);
		}

		return new RegistryColourResponse(PebbleColour.COLOUR_UNKNOWN);
	}
}
