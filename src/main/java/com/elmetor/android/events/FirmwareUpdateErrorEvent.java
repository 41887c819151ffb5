/*
 * Event with no payload signalling that a firmware update failed.
 */
package com.elmetor.android.events;

public class FirmwareUpdateErrorEvent extends PebbleBusEvent {}
