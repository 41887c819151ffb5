/*
 * Checked exception with no fields or message; only its type carries meaning.
 */
package com.elmetor.android.core;

public class PebbleServiceUnavailableException extends Exception {
}
