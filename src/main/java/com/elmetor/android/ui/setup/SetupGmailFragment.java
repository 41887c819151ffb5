/*
 * Runs the Gmail step of setup. The scene ends by itself when a Gmail address already has
 * notifications enabled, or when there is no data connection. Otherwise it shows a banner, an
 * enable button and a skip button. The enable button passes the chosen address to the host
 * activity through setGmailAddressForAsyncLogin, which then shows the login UI, and ends the
 * scene. Every exit goes through finishScene, which reports getSceneId and the current
 * mSceneResult to the base class, so any result has to be set before finishing.
 */
package com.elmetor.android.ui.setup;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.elmetor.android.AppConfig;
import com.elmetor.android.PebbleApplication;
import com.elmetor.android.R;
import com.elmetor.android.analytics.PebbleAnalyticsLoggers;
import com.elmetor.android.ui.SettingsActivity;
import com.elmetor.android.ui.setup.model.SetupSceneState;
import com.elmetor.android.ui.setup.model.SetupSceneType;
import com.elmetor.android.util.DebugUtils;
import com.elmetor.android.util.HttpUtils;
import com.elmetor.android.util.UiUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class SetupGmailFragment extends SetupBaseFragment implements SetupSceneLifecycle
{
	private Button mButtonEnable;
	private SetupSceneState.SceneResult mSceneResult;
	private ProgressDialog mLoggingInDialog;
	
	/**
	 * Filled in onCreateMainSceneView and read by the enable button. Because it is a set, building
	 * the view a second time does not add the same address twice.
	 */
	private Set<String> mEnabledEmailAddresses;
	
	public SetupGmailFragment()
	{
		super(R.layout.onboard_scn_five_gmail);
		mEnabledEmailAddresses = new HashSet<String>();
		mSceneResult = SetupSceneState.SceneResult.INCOMPLETE;
	}
	
	/**
	 * Reads the default shared preferences. Returns true only when the email master toggle is on
	 * and the toggle of the collected address is also on. Null prefs, an off master toggle or no
	 * address all give false.
	 */
	public static boolean checkThatAtLeastOneGmailAddressIsEnabled()
	{
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PebbleApplication.getAppContext());
		if (null == prefs)
		{
			DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "SharedPrefs were null");
			return false;
		}
		else
		{
			final boolean masterToggle = prefs.getBoolean("pref_key_default_email_notifications", false);
			if (!masterToggle)
			{
				return false;
			}
			final ArrayList<String> addrss= new ArrayList<String>();
            // The callback keeps only the first address it receives, so at most one address is
            // checked below even if several are reported.
            SettingsActivity.GmailAddress.runForEachAddressImmediateNoRemote(PebbleApplication.getAppContext(),
                    new SettingsActivity.GmailAddress.GmailAddressFoundCallback()
                    {
                        @Override
                        public void run(String address)
                        {
                            if (addrss.size() > 0) return;
                            addrss.add(address);
                        }
                    });
			
			for(final String addr : addrss)
			{
				// Each per-address key is the prefix followed by the raw address string. A missing
				// key reads as false.
				final boolean enabled = prefs.getBoolean("pref_key_gmail_notifications_" + addr, false);
				
				if (enabled) 
				{
					return true;
				}
			}
			
			return false;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// Only the main Gmail layout gets its buttons wired. Any other subscene id returns the
		// base view unchanged.
		switch (mCurrentlySelectedSubsceneId) {
			case R.layout.onboard_scn_five_gmail:
				view = onCreateMainSceneView(view);
				break;
			default:
                break;
		}
		return view;
	}
	
	protected View onCreateMainSceneView(View constructedBaseView)
	{
        TextView banner = (TextView) constructedBaseView.findViewById(R.id.onb_banner);
        banner.setTypeface(UiUtils.getFontRegular(getActivity()));
		mButtonEnable = (Button) constructedBaseView.findViewById(R.id.onb_s5_btn_enable);
		mButtonEnable.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				PebbleAnalyticsLoggers.logButtonTappedEvent("continue", "Gmail");
				// When no address was collected, the loop does nothing and the click only logs the
				// analytics event.
				for (String address : mEnabledEmailAddresses)
				{
					doGmailLoginForAccount(address);
				}
			}
		});
		
		Button mButtonSkip = (Button) constructedBaseView.findViewById(R.id.buttonOnboardingGmailSkip);
		mButtonSkip.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				PebbleAnalyticsLoggers.logButtonTappedEvent("skip", "Gmail");
				continueToNextScene();
			}
		});
		
		// As in the static check, the found flag keeps only the first reported address in the set.
		SettingsActivity.GmailAddress.runForEachAddressImmediateNoRemote(
                PebbleApplication.getAppContext(),
                new SettingsActivity.GmailAddress.GmailAddressFoundCallback()
		{
			boolean found = false;
			
			@Override
			public void run(String address)
			{
				if (found) return;
				DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, address);
				mEnabledEmailAddresses.add(address);
				found = true;
			}
		});
		
		return constructedBaseView;
	}
	
	public void continueToNextScene()
	{
		mSceneResult = SetupSceneState.SceneResult.SUCCESS;
		finishScene();
	}
	
	@SuppressWarnings("deprecation")
	private void doGmailLoginForAccount(String address)
	{
		getHostActivity().setGmailAddressForAsyncLogin(address);
		DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Delegating login UI to SetupActivity");
		// mSceneResult is not changed here, so the scene reports whatever it already holds, which
		// is INCOMPLETE unless it was set earlier.
		finishScene();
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
		
		// When the base class reports auto actions disabled, the screen stays open with no checks
		// and no open event logged.
		if(autoActionsDisabled())
		{
			return;
		}
		PebbleAnalyticsLoggers.logScreenOpenedEvent("Gmail");
		/* the pre-conditions and target conditions should happen in this order */
		if (isTargetAchieved())
		{
			// The target is tested before the connection. Gmail that is already enabled therefore
			// ends with SUCCESS even with no data connection. A missing connection ends the scene
			// with an error only when the target is not met.
			mSceneResult = SetupSceneState.SceneResult.SUCCESS;
			finishScene();
		}
		else if (!isPreConditionMet())
		{
			mSceneResult = SetupSceneState.SceneResult.ERROR_NO_INTERNET_CONNECTION;
			finishScene();
		}
	}

	@Override
	public boolean isTargetAchieved()
	{
		return checkThatAtLeastOneGmailAddressIsEnabled();
	}

	@Override
	public boolean isPreConditionMet()
	{
		// Takes the application context from getHostActivity, so the fragment must be attached to
		// its host.
		return HttpUtils.hasDataConnection(getHostActivity().getApplicationContext());
	}

	@Override
	public SetupSceneType getSceneId()
	{
		return SetupSceneType.GMAIL;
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
