package com.elmetor.android.core;

/**
 * Exception capturing an error during transmission of logs.
 */
public class PebbleTransmitLogException extends Exception {}
