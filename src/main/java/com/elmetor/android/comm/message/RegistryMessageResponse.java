/*
 * Wraps the single status byte of a registry reply and renders it as text, naming read, write and
 * remove successes.
 */
package com.elmetor.android.comm.message;

import com.elmetor.android.comm.PebbleProtocol;

import java.nio.ByteBuffer;

public class RegistryMessageResponse {
	
	public final int response;

	public RegistryMessageResponse(int response) {
		super();
		this.response = response;
	}
	
	
	@Override
	public String toString() {
		return getFormattedMessage();
	}
	
	
	/**
	 * Codes other than the three successes, ERROR included, fall to the last branch.
	 */
	private String registryResponseToString(int message){
		
		if(message == PebbleProtocol.RegistryResponse.READ_SUCCESS.getId()){
			return "Read Success";
		}
		else if(message == PebbleProtocol.RegistryResponse.WRITE_SUCCESS.getId()){
			return "Write Success";
		}
		else if(message == PebbleProtocol.RegistryResponse.REMOVE_SUCCESS.getId()){
			return "Remove Success";
		}
		else {
			return "Invalid or unknown response";
		}
	}

	public String getFormattedMessage(){
		return String.format("Registry endpoint replied: %s", registryResponseToString(response));
	}
	
	/**
	 * Consumes one byte at the buffer's position, masked to 0-255 so it compares as unsigned
	 * against the protocol ids.
	 */
	public static RegistryMessageResponse getRegistryMessage(ByteBuffer buf){
		int response = buf.get() & 0xFF;
		return new RegistryMessageResponse(response);
	}

}
