package com.elmetor.android.events;

/**
 *  Base class for events posted onto the event bus.
 */
public class PebbleBusEvent {}
