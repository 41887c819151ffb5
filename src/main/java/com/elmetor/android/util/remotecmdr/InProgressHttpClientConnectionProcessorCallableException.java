/*
 * Checked exception type that adds nothing to java.lang.Exception.
 */
package com.elmetor.android.util.remotecmdr;

public class InProgressHttpClientConnectionProcessorCallableException extends java.lang.Exception {
	
}
