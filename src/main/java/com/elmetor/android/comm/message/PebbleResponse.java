/*
 * Holds one received frame split into its declared size, numeric endpoint id and payload buffer,
 * and resolves the id to an Endpoint through PebbleProtocol.ENDPOINT_MAP each time it is asked,
 * including from toString.
 */
package com.elmetor.android.comm.message;

import com.elmetor.android.comm.Endpoint;
import com.elmetor.android.comm.PebbleProtocol;

import java.nio.ByteBuffer;

public class PebbleResponse {

	public final int	mMessageSize;

	private final int	mEndpointId;

	private final ByteBuffer	mBuffer;

	public PebbleResponse(int messageSize, int endpointId, ByteBuffer buffer) {
		mMessageSize = messageSize;
		mEndpointId = endpointId;
		mBuffer = buffer;
	}

	public int getMessageSize() {
		return mMessageSize;
	}

	/**
	 * An id with no entry in the map gives whatever the map returns for a missing key.
	 */
	public Endpoint getProtocolEndpoint() {
		return PebbleProtocol.ENDPOINT_MAP.get(getEndpointId());
	}

	public int getEndpointId() {
		return mEndpointId;
	}

	/**
	 * The same buffer object is handed out, so reads through it move its position for every
	 * holder.
	 */
	public ByteBuffer getBuffer() {
		return mBuffer;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("PebbleResponse");
		sb.append("{mMessageSize=").append(mMessageSize);
		sb.append(", mEndpointId=").append(mEndpointId);
		sb.append(", ProtocolEndpoint=").append(getProtocolEndpoint());
		sb.append('}');
		return sb.toString();
	}
}
