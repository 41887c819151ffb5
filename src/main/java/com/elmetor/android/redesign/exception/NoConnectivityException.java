/*
 * A checked exception with no message or state of its own.
 */
package com.elmetor.android.redesign.exception;

public class NoConnectivityException extends Exception {

    private static final long serialVersionUID = 1L;

}
