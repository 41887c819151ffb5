/*
 * Shows the notification demo step of setup. The inflated view gets demo click handlers from
 * NotificationDemoUtils and a continue button that ends the scene with SUCCESS. On resume, unless
 * auto actions are disabled, a missing Pebble connection ends the scene with
 * ERROR_NO_PEBBLE_CONNECTION. isTargetAchieved always returns false, so the continue button is the
 * only way to reach SUCCESS.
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
import com.elmetor.android.core.PebbleConnection;
import com.elmetor.android.ui.setup.model.SetupSceneState;
import com.elmetor.android.ui.setup.model.SetupSceneType;
import com.elmetor.android.util.DebugUtils;
import com.elmetor.android.util.NotificationDemoUtils;
import com.elmetor.android.util.PebblePreferences;
import com.elmetor.android.util.UiUtils;

public class SetupNotificationDemoFragment extends SetupBaseFragment implements SetupSceneLifecycle
{
	private Button mButtonNotificationDemoContinue;
	private SetupSceneState.SceneResult mSceneResult;
	PebblePreferences mPreferences;
	
	public SetupNotificationDemoFragment()
	{
		super(R.layout.setup_notification_demo);
		mSceneResult = SetupSceneState.SceneResult.INCOMPLETE;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mPreferences = new PebblePreferences(getActivity());
		View view = super.onCreateView(inflater, container, savedInstanceState);
		TextView banner = (TextView) view.findViewById(R.id.onb_banner);
		
		// The banner may not exist in this layout, so its typeface is set only when it is found.
		if (null != banner)
		{
			banner.setTypeface(UiUtils.getFontRegular(getActivity()));
		}
		NotificationDemoUtils.setupDemoClickHandlers(view, getActivity());
		// Unlike the banner, this lookup is used without a null check, so the layout must contain
		// the continue button.
		mButtonNotificationDemoContinue = (Button) view.findViewById(R.id.buttonSetupNotificationDemoContinue);
		mButtonNotificationDemoContinue.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mSceneResult = SetupSceneState.SceneResult.SUCCESS;
				finishScene();
			}
		});
		return view;
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		if(autoActionsDisabled())
		{
			return;
		}
		
		DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Resuming Notification Demo");
		// Unlike the Gmail step there is no target check here. Only the watch connection decides
		// whether the scene closes on resume.
		if (!isPreConditionMet())
		{
			mSceneResult = SetupSceneState.SceneResult.ERROR_NO_PEBBLE_CONNECTION;
			finishScene();
		}
	}

	@Override
	public boolean isTargetAchieved()
	{
		return false;
	}

	@Override
	public boolean isPreConditionMet()
	{
		return PebbleConnection.isConnected();
	}

	@Override
	public SetupSceneType getSceneId()
	{
		return SetupSceneType.NOTIFICATION_DEMO;
	}

	@Override
	public SetupSceneState.SceneResult getSceneResult()
	{
		return mSceneResult;
	}

	@Override
	public void finishScene()
	{
		finishSceneWithResult(getSceneId(), getSceneResult());
	}	
}
