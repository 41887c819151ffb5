/*
 * Runs the third onboarding scene: it starts a firmware update taken from a stashed event, then
 * steps through the subscenes onboard_scn_three_1 and onboard_scn_three_2 as update and connection
 * events arrive. Both onCreateView and onResume dispatch on mCurrentlySelectedSubsceneId, and
 * every scene change goes through the host PebbleOnboardingBaseActivity's switchSceneViaTimer.
 * mFirmwareRequirementCompleted, set by the completion event, gates the move from three_1 to
 * three_2. mShowRetry, set when a subscene view is built, decides whether the main scene shows
 * retry controls or a progress bar. Automatic moves are skipped whenever autoActionsDisabled() is
 * true.
 */
package com.elmetor.android.ui.onboarding;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import com.elmetor.android.Constants;
import com.elmetor.android.PebbleModule;
import com.elmetor.android.R;
import com.elmetor.android.core.PebbleConnection;
import com.elmetor.android.events.ConnectionChangedEvent;
import com.elmetor.android.events.ConnectionStartedEvent;
import com.elmetor.android.events.FirmwareUpdateAvailableEvent;
import com.elmetor.android.events.FirmwareUpdateCompletedOkEvent;
import com.elmetor.android.events.FirmwareUpdateProgressEvent;
import com.elmetor.android.model.FirmwareUpdateManifest;
import com.elmetor.android.model.OnboardingRecords;
import com.elmetor.android.util.AccessibilityUtils;
import com.elmetor.android.util.PebblePreferences;
import com.google.gson.Gson;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.TimerTask;

import javax.inject.Inject;

public class OnboardSceneThreeFragment extends OnboardGenericBaseFragment {

	protected final String DBGTAG = "OnboardSceneThree";
	
	/**
	 * Field initializers give working instances at construction; the inject adapter's
	 * injectMembers overwrites all three afterwards.
	 */
	@Inject
	Bus bus = PebbleModule.provideBus();
	@Inject
	PebblePreferences mPreferences = PebblePreferences.pebblePreferences();
	@Inject
	Gson gson = PebbleModule.provideGson();
		
	private Button 		mButtonRetry;
	private Button 		mButtonGetMoreHelp;
	private ProgressBar	mProgressIndicatorDefault;
	private ProgressBar mProgressIndicatorReconnect;
	
	/**
	 * Set true once a three_1 or three_2 view is built, so a later main-scene view from this
	 * instance shows Retry and Get Help in place of the progress bar.
	 */
	private boolean						mShowRetry=false;

	/**
	 * Set only by onFirmwareUpdateComplete; without it neither onResumeInSubsceneOne nor
	 * onConnectionChanged advances to three_2.
	 */
	private boolean						mFirmwareRequirementCompleted=false;
	
	/**
	 * Inside the anonymous TimerTask, this is the task itself, which is passed on to the handler.
	 */
	private TimerTask					mReconnectTimeoutDelayTaskRef = new TimerTask() { @Override public void run() { reconnectTimeoutExpired(this); } };
		
	private TimerTask					mSimulateUpdatedSuccessDelayTaskRef = new TimerTask() { @Override public void run() { simulateUpdatedSuccess(this); } };
	
	public OnboardSceneThreeFragment() {
		super( R.layout.onboard_scn_three );
	}

	
	/**
	 * Does the same 500 ms move to three_1 as onFirmwareUpdateComplete, but leaves
	 * mFirmwareRequirementCompleted false.
	 */
	private void simulateUpdatedSuccess( TimerTask callingTask ) {
		
		if( !autoActionsDisabled() ) {
			((PebbleOnboardingBaseActivity)getSherlockActivity()).switchSceneViaTimer( R.layout.onboard_scn_three, R.layout.onboard_scn_three_1, 500 );
		}
	}
	
	/**
	 * Switching from scene three to scene three reloads the main scene.
	 */
	private void reconnectTimeoutExpired( TimerTask callingTaskRef ) {
		if( !autoActionsDisabled() ) {
			((PebbleOnboardingBaseActivity)getSherlockActivity()).switchSceneViaTimer( R.layout.onboard_scn_three, R.layout.onboard_scn_three, 500 );
		}
	}
		

	/**
	 * Called from onDestroy, so a reused instance starts with no retry controls and no recorded
	 * completion.
	 */
	@Override 
	public void clearInternalStateToInitialConstructionState() {
		mShowRetry=false;
		mFirmwareRequirementCompleted=false;
	}
	
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		// The base class inflates the layout; the switch only adds subscene-specific handling, and
		// an unlisted id returns the base view unchanged.
		View contentViewParent = super.onCreateView(inflater, container, savedInstanceState);
		
		switch( mCurrentlySelectedSubsceneId ) {
		
			case R.layout.onboard_scn_three:
				contentViewParent = onCreateMainSceneView( contentViewParent );
				break;
			case R.layout.onboard_scn_three_1:
				contentViewParent = onCreateSubsceneOneView( contentViewParent );
				mShowRetry=true;
				break;
			case R.layout.onboard_scn_three_2:
				contentViewParent = onCreateSubsceneTwoView( contentViewParent );
				mShowRetry=true;
				break;
		}
		
		return contentViewParent;
	}
	
	
	protected View onCreateMainSceneView( View constructedBaseView ) {

		// Retry reloads the main scene after 1000 ms, which runs onResumeInMainScene again and so
		// asks the host to start the update again.
		mButtonRetry = (Button)constructedBaseView.findViewById( R.id.onb_s3_btn_retry );
		mButtonRetry.setOnClickListener( new View.OnClickListener() {
			@Override 
			public void onClick(View btnView ) {
				((PebbleOnboardingBaseActivity)getSherlockActivity()).switchSceneViaTimer( R.layout.onboard_scn_three, R.layout.onboard_scn_three, 1000 );
			} 
		});
		mButtonGetMoreHelp = (Button)constructedBaseView.findViewById( R.id.onb_s3_btn_gethelp );
		mButtonGetMoreHelp.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View btnView ) {
			}
		});
		
		mProgressIndicatorDefault = (ProgressBar)constructedBaseView.findViewById( R.id.onb_s3_progress );
		
		// Example: after three_1 was shown, mShowRetry is true, so both buttons appear and the
		// progress bar is hidden; on first display the reverse holds.
		if( mShowRetry==true ) {
			mButtonRetry.setVisibility( View.VISIBLE );
			mButtonGetMoreHelp.setVisibility( View.VISIBLE );
			mProgressIndicatorDefault.setVisibility( ProgressBar.INVISIBLE );
		}
		else {
			mButtonRetry.setVisibility( View.INVISIBLE );
			mButtonGetMoreHelp.setVisibility( View.INVISIBLE );
			mProgressIndicatorDefault.setVisibility( ProgressBar.VISIBLE );
		}
		
		return constructedBaseView;
	}

	
	/**
	 * Subscene one has no extra views; the base view is returned as is.
	 */
	protected View onCreateSubsceneOneView( View constructedBaseView ) {
		return constructedBaseView;
	}
	
	
	protected View onCreateSubsceneTwoView( View constructedBaseView ) {
		return constructedBaseView;
	}
	
	
	@Override
	public void onAttach( Activity a ) {
		super.onAttach(a);
	}

	
	@Override
	public void onResume() {
		super.onResume();
		
		// With auto actions disabled no resume handler runs, so the scene neither starts an update
		// nor advances.
		if( !autoActionsDisabled() ) {
			switch( mCurrentlySelectedSubsceneId ) {
				case R.layout.onboard_scn_three:
					onResumeInMainScene();
					break;
				case R.layout.onboard_scn_three_1:
					onResumeInSubsceneOne();
					break;
				case R.layout.onboard_scn_three_2:
					onResumeInSubsceneTwo();
					break;
			}
		}
	}
	
	/***
	 *	 Main scene initial OnResume after being attached to host activity
	 */
	protected void onResumeInMainScene() {
		Log.d( DBGTAG, "onResumeInMainScene" );
		
		// Prefers the event stashed under scene two's first subscene and falls back to the first
		// stashed event of that class name; with neither, no update is started.
		FirmwareUpdateAvailableEvent e = (FirmwareUpdateAvailableEvent)getStashedEventFrom( 
													R.layout.onboard_scn_two_1, 
													FirmwareUpdateAvailableEvent.class.getSimpleName() );
								
		if( e==null ) {
			e = (FirmwareUpdateAvailableEvent)getFirstStashedEventOfType(FirmwareUpdateAvailableEvent.class.getSimpleName());
			if( e==null ) {
				Log.d( DBGTAG, " !!!! No FW UPDATE EVENT STASHED !!!!" );
				return;
			}
		}
		
		FirmwareUpdateManifest m = e.manifest;
		// A null manifest ends the method silently; the formatted message is only logged, and the
		// normal build's url is parsed and handed to the host to run the update.
		if( m != null ) {
			final String updateMessage = String.format( "An update (%s) is available for your Pebble.", m.normal.friendlyVersion );

			Log.d( "OnboardSceneTwo", updateMessage	);
		
			//an update is available 
			final PebbleOnboardingBaseActivity hostActivity = (PebbleOnboardingBaseActivity)getSherlockActivity();

			Uri firmwareUri = Uri.parse(m.normal.url);
			hostActivity.invokeFirmwareUpdate( firmwareUri );
		}
	
	}
	
	/***
	 *	 Subscene one initial OnResume after being attached to host activity
	 */
	protected void onResumeInSubsceneOne() {
		Log.d( DBGTAG, "onResumeInSubsceneOne" );
		
		// once connected and the firmware update has completed, move on to subscene two
		if( PebbleConnection.isConnected() ) {
			// When reached from onResume the id is already three_1, so the switch only passes when
			// completion was recorded before the fragment resumed.
			switch( mCurrentlySelectedSubsceneId ) {
				case R.layout.onboard_scn_three_1:
					if( mFirmwareRequirementCompleted == true ) {
						((PebbleOnboardingBaseActivity)getSherlockActivity()).switchSceneViaTimer( R.layout.onboard_scn_three, R.layout.onboard_scn_three_2, 500 );
					}
						
					break;
			}
		}
	}

	
	/***
	 *	 Subscene two initial OnResume after being attached to host activity
	 */
	protected void onResumeInSubsceneTwo() {
		Log.d( DBGTAG, "onResumeInSubsceneTwo");

		/**
		 * 		- record last scene encountered
		 * 		- check accessibility enabled
		 * 		- branch to next step based on above
		 */
		switch(mCurrentlySelectedSubsceneId ) {
			case R.layout.onboard_scn_three:
			case R.layout.onboard_scn_three_1:
			case R.layout.onboard_scn_three_2:
				// The last scene is recorded against the connected device's address, using the
				// sequence value derived from the current subscene id.
				OnboardingRecords.onboardingRecords().amendWithLastSceneEncountered( 
																PebbleConnection.getConnectedDevice().getAddress(), 
																PebbleOnboardingBaseActivity.sceneIdToSceneSequence( mCurrentlySelectedSubsceneId ) );
				break;
		}
	
		final PebbleOnboardingBaseActivity hostActivity = (PebbleOnboardingBaseActivity)getSherlockActivity();
		// With accessibility enabled, scene four is skipped: scene six follows if a Gmail address
		// is enabled, otherwise scene five; without it scene four follows, each after 3000 ms.
		if( AccessibilityUtils.isPebbleAccessibilityEnabled( hostActivity ) ) {
			// skip ahead based on gmail accounts setting
			if( OnboardSceneFiveFragment.checkThatAtLeastOneGmailAddressIsEnabled() ) {
				hostActivity.switchSceneViaTimer( R.layout.onboard_scn_six, R.layout.onboard_scn_six, 3000 );
			}
			else {
				hostActivity.switchSceneViaTimer( R.layout.onboard_scn_five, R.layout.onboard_scn_five, 3000 );
			}
		}
		else {
			hostActivity.switchSceneViaTimer( R.layout.onboard_scn_four, R.layout.onboard_scn_four, 3000 );
		}
	}

	
	
	@Override
	public void onPause() {
		super.onPause();
	}
	

	@Override
	public void onDetach() {
		super.onDetach();
	}

	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Resetting here keeps flags from a destroyed view out of the next creation.
		clearInternalStateToInitialConstructionState();
	}
	
	
	@Subscribe
	public void onConnectionChanged( ConnectionChangedEvent event ) { 
		if( autoActionsDisabled() ) {
			return;
		}
		
		// Only CONNECTED_AND_PAIRED counts. The scene advances only from three_1 with completion already
		// recorded.
		if( event.actualConnectionState.equals( Constants.PebbleConnectionState.CONNECTED_AND_PAIRED ) ) {
			switch( mCurrentlySelectedSubsceneId ) {
			case R.layout.onboard_scn_three_1:
				if( mFirmwareRequirementCompleted == true ) {
					((PebbleOnboardingBaseActivity)getSherlockActivity()).switchSceneViaTimer( R.layout.onboard_scn_three, R.layout.onboard_scn_three_2, 500 );
				}
					
				break;
			}
		}

	}
	
	
	@Subscribe
	public void onConnectionStarted( ConnectionStartedEvent event ) {
		if( autoActionsDisabled() ) {
			return;
		}
	}
	
	
	@Subscribe
	public void onFirmwareUpdateComplete( FirmwareUpdateCompletedOkEvent event ) {
		
		Log.d( DBGTAG, getClass().getSimpleName() + " onFw Complete" );
		
		// The flag is set before the autoActionsDisabled check, so completion is still recorded
		// while auto actions are off and can drive the later move to three_2.
		mFirmwareRequirementCompleted = true;
		
		// Otherwise the completed update moves the main scene to three_1 after 500 ms.
		if( autoActionsDisabled() ) {
			return;
		}
		else {
			
			((PebbleOnboardingBaseActivity)getSherlockActivity()).switchSceneViaTimer( R.layout.onboard_scn_three, R.layout.onboard_scn_three_1, 500 );
		}
		
	}
	
	
	@Subscribe
	public void onFirmwareUpdateProgress( FirmwareUpdateProgressEvent event ) {
		
		// Progress is only logged; no view shows it.
		Log.d( DBGTAG, getClass().getSimpleName() + " onFwUpdate Progress: " + event );
		
		if( autoActionsDisabled() ) {
			return;
		}
	
	}

}
