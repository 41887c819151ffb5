/*
 * Bus event carrying the integer error code of a failed bundle load.
 */
package com.elmetor.android.events;

public class LoadBundleErrorEvent extends PebbleBusEvent {

	public final int errorCode;

	public LoadBundleErrorEvent (int newErrorCode) {
		errorCode = newErrorCode;
	}

}
