/*
 * Shows the connection-error layout for the ERROR_NO_INTERNET scene. When it is resumed as the
 * host's current scene, it asks the host SetupActivity to configure its on-screen error controls.
 * Nothing in this class changes mSceneResult, so finishScene reports INCOMPLETE to the host.
 */
package com.elmetor.android.ui.setup;

import android.app.Activity;

import com.elmetor.android.AppConfig;
import com.elmetor.android.R;
import com.elmetor.android.ui.setup.model.SetupSceneState;
import com.elmetor.android.ui.setup.model.SetupSceneType;
import com.elmetor.android.util.DebugUtils;
import com.elmetor.android.util.PebblePreferences;

public class SetupErrorFragment extends SetupBaseFragment
										implements SetupSceneLifecycle {
	PebblePreferences mPreferences;

	private SetupSceneState.SceneResult mSceneResult = SetupSceneState.SceneResult.INCOMPLETE;

	public SetupErrorFragment() {
		super(R.layout.fragment_connection_error);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Returns early unless the host reports this fragment as the current scene, so the host is
		// configured only for the visible error screen.
		if ( autoActionsDisabled() ) {
			return;
		}
		DebugUtils.debugLogDomain( AppConfig.DebugDomain.ONBOARD, "Resuming Error Fragment" );
		getHostActivity().configureOnScreenErrorFragment();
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
		return SetupSceneType.ERROR_NO_INTERNET;
	}

    @Override
    public SetupSceneState.SceneResult getSceneResult() {
        return mSceneResult;
    }

	@Override
	public void finishScene() {
		finishSceneWithResult( this.getSceneId(), this.getSceneResult() );
	}

}
