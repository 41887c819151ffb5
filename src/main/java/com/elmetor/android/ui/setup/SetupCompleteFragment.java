/*
 * Shows the final setup screen. The layout passed to the base constructor is inflated by
 * SetupBaseFragment, and the banner font is set. Tapping the done button logs an analytics event,
 * sets the result to SUCCESS and reports it to the host through finishScene; until then the result
 * stays INCOMPLETE. On resume, the screen-opened event is logged only when the host reports this
 * fragment as the current scene.
 */
package com.elmetor.android.ui.setup;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.elmetor.android.AppConfig;
import com.elmetor.android.R;
import com.elmetor.android.analytics.PebbleAnalyticsLoggers;
import com.elmetor.android.ui.setup.model.SetupSceneState;
import com.elmetor.android.ui.setup.model.SetupSceneType;
import com.elmetor.android.util.DebugUtils;
import com.elmetor.android.util.PebblePreferences;
import com.elmetor.android.util.UiUtils;

public class SetupCompleteFragment extends SetupBaseFragment
										implements SetupSceneLifecycle {
	private Button mButtonSetupDone;
	PebblePreferences mPreferences;

	private SetupSceneState.SceneResult mSceneResult = SetupSceneState.SceneResult.INCOMPLETE;

	public SetupCompleteFragment() {
		super(R.layout.setup_complete);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mPreferences = new PebblePreferences(getActivity());	
		View v = super.onCreateView(inflater, container, savedInstanceState);

		// A layout without onb_banner is tolerated; the font is applied only when the view is
		// found.
		TextView banner = (TextView) v.findViewById(R.id.onb_banner);
		
		if(banner != null){
			banner.setTypeface(UiUtils.getFontRegular(getActivity()));
		}

		mButtonSetupDone = (Button) v.findViewById(R.id.buttonSetupDone);
		mButtonSetupDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PebbleAnalyticsLoggers.logButtonTappedEvent("done", "OnboardingDone");
				mSceneResult = SetupSceneState.SceneResult.SUCCESS;
				finishScene();
			}
		});	

		return v;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Returns early when another scene is current, so analytics and the debug log are recorded
		// only for the visible scene.
		if ( autoActionsDisabled() ) {
			return;
		}
		PebbleAnalyticsLoggers.logScreenOpenedEvent("OnboardingDone");
		DebugUtils.debugLogDomain( AppConfig.DebugDomain.ONBOARD, "Resuming Setup Complete" );
	}

	@Override
	public boolean isTargetAchieved() {
		return false;
	}

	@Override
	public boolean isPreConditionMet() {
		return true;
	}

	@Override
	public SetupSceneType getSceneId() {
		return SetupSceneType.SETUP_COMPLETE;
	}

    @Override
    public SetupSceneState.SceneResult getSceneResult() {
        return mSceneResult;
    }

	/**
	 * Reports the current result, which is INCOMPLETE unless the done button was tapped first.
	 */
	@Override
	public void finishScene() {
		finishSceneWithResult( this.getSceneId(), this.getSceneResult() );
	}
}
