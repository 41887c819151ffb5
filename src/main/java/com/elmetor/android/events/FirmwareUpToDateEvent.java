/*
 * Event with no payload signalling that the watch firmware needs no update.
 */
package com.elmetor.android.events;

public class FirmwareUpToDateEvent extends PebbleBusEvent {}
