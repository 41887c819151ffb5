package com.elmetor.android.discovery;

/*
@callback public void updateDiscoveryList() // called when a new Pebble has been added to the discovered devices list
 */

public interface PebbleDeviceSearchListListener {void updateDiscoveryList();}
