/*
 * Turns firmware-update broadcasts into events on the bus given at construction. For the
 * availability, up-to-date, error and completion actions, it first records the check outcome in
 * SetupActivity's static firmwareUpdateResult and firmwareUpdateCheckedAt, so those fields are
 * already set when subscribers react. Progress broadcasts only forward the current and max
 * strings. Any other non-empty action throws a RuntimeException out of onReceive.
 */
package com.elmetor.android.ui.setup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elmetor.android.events.FirmwareUpToDateEvent;
import com.elmetor.android.events.FirmwareUpdateAvailableEvent;
import com.elmetor.android.events.FirmwareUpdateCompletedOkEvent;
import com.elmetor.android.events.FirmwareUpdateErrorEvent;
import com.elmetor.android.events.FirmwareUpdateProgressEvent;
import com.elmetor.android.model.CheckFirmwareUpdateResult;
import com.elmetor.android.model.FirmwareUpdateManifest;
import com.google.common.base.Strings;
import com.squareup.otto.Bus;

import java.util.Date;

public class SetupFirmwareUpdateBroadcastReceiver extends BroadcastReceiver {

	private final Bus mBus;

	SetupFirmwareUpdateBroadcastReceiver( Bus bus ) {
		mBus = bus;
	}

	@Override
	public void onReceive( final Context context, final Intent intent ) {
		if ( intent == null ) {
			return;
		}
		// Broadcasts without an action are ignored here, so they never reach the throwing final
		// branch.
		if ( Strings.isNullOrEmpty( intent.getAction() ) ) {
			return;
		}
		String action = intent.getAction();
		if ( "com.elmetor.action.FW_UPDATE_AVAILABLE".equals( action ) ) {
			// The extra is read as a CheckFirmwareUpdateResult parcelable and stored before the
			// event is posted, so subscribers can read it from SetupActivity.
			SetupActivity.firmwareUpdateResult = (CheckFirmwareUpdateResult) intent.getParcelableExtra( "FW_UPDATE_INFO" );
			SetupActivity.firmwareUpdateCheckedAt = new Date();
			mBus.post( new FirmwareUpdateAvailableEvent( FirmwareUpdateManifest.getCachedManifest() ) );

		} else if ( "com.elmetor.action.FW_UP_TO_DATE".equals( action ) ) {
			SetupActivity.firmwareUpdateResult = (CheckFirmwareUpdateResult) intent.getParcelableExtra( "FW_UPDATE_INFO" );
			SetupActivity.firmwareUpdateCheckedAt = new Date();
			mBus.post( new FirmwareUpToDateEvent() );
		}
		else if ( "com.elmetor.action.FW_UPDATE_ERROR".equals( action ) ) {
			// Errors and completion clear the stored result but still stamp the time, so
			// firmwareUpdateCheckedAt reflects the most recent outcome of any kind.
			SetupActivity.firmwareUpdateResult = null;
			SetupActivity.firmwareUpdateCheckedAt = new Date();
			mBus.post( new FirmwareUpdateErrorEvent() );
		}
		else if ( "com.elmetor.action.LOAD_BUNDLE_ERROR".equals( action ) ) {
			SetupActivity.firmwareUpdateResult = null;
			SetupActivity.firmwareUpdateCheckedAt = new Date();
			mBus.post( new FirmwareUpdateErrorEvent() );
		}
		else if ( "com.elmetor.action.LOAD_BUNDLE_PROGRESS".equals( action ) ) {
			// Progress values are passed on as unparsed strings; a missing extra is passed as
			// null.
			String progValue = intent.getStringExtra( "current" );
			String maxValue = intent.getStringExtra( "max" );
			mBus.post( new FirmwareUpdateProgressEvent( progValue, maxValue ) );
		}
		else if ( "com.elmetor.action.LOAD_BUNDLE_OKCOMPLETE".equals( action ) ) {
			SetupActivity.firmwareUpdateResult = null;
			SetupActivity.firmwareUpdateCheckedAt = new Date();
			mBus.post( new FirmwareUpdateCompletedOkEvent() );
		}
		else {
			// failed assertion: incoming state is unknown / unhandled
			throw new RuntimeException( "Don't know how to handle: " + action );
		}
	}
}
