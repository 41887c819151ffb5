/*
 * Helpers that decide which setup scenes to run and start the setup activity. getSetupCommand
 * picks a command from the saved SETUP_COMPLETE state and the access token.
 * getSetupStackForCommand turns that command into a SetupStack of scenes. launchSetupWithCommand
 * starts SetupActivity with the command's ord as an extra. setSetupComplete writes the record that
 * makes isNewUser false for the current SETUP_VERSION.
 */
package com.elmetor.android.ui.setup;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.elmetor.android.AppConfig;
import com.elmetor.android.comm.message.VersionsResponse;
import com.elmetor.android.redesign.ui.LaunchActivity;
import com.elmetor.android.testability.Emulator;
import com.elmetor.android.ui.setup.model.SetupCommand;
import com.elmetor.android.ui.setup.model.SetupSceneState;
import com.elmetor.android.ui.setup.model.SetupSceneType;
import com.elmetor.android.ui.setup.model.SetupStack;
import com.elmetor.android.util.DebugUtils;
import com.elmetor.android.util.PebblePreferences;

import java.util.Collections;

public class SetupUtils
{
	public static void launchSetupWithCommand(Activity activity, SetupCommand command)
	{
		Intent intent = new Intent(activity, SetupActivity.class);
		
		// The command travels as its int ord under the SETUP_FLAGS extra. The result comes back to
		// the caller's onActivityResult with the SETUP request code.
		intent.putExtra("com.elmetor.extra.SETUP_FLAGS", command.ord);
		
		activity.startActivityForResult(intent, LaunchActivity.ActivityRequestCode.SETUP.id);
	}

    public static void debugToastWithCurrentVersionResponse(Activity context) {
		/* this requires the Pebble to be paired and connected;
		 * since this is a debug-only feature any failure just leaves the version unknown */

		VersionsResponse.FirmwareVersionInfo.FirmwareVersion fwv = null;
		String type = "(unknown-type)";
		try {
			// Any exception on this path is swallowed. type then stays "(unknown-type)" and the
			// version shows as "(null)".
			VersionsResponse.FirmwareVersionInfo fwvi = SetupActivity.lastFirmwareVersionFromCurrentlyConnectedPebble().
					getNormalFirmwareVersionInfo();
			fwv = fwvi.getFirmwareVersion();
			if(fwvi.isRecovery()) type = "(recovery)";
			else type = "(norm)";

		} catch (Exception e) {
			/* ignore */
		}

		Toast.makeText(context, "current fw.ver. = ".concat(type).concat(" ").concat(fwv == null ? "(null)" : fwv.versionTag())
				, Toast.LENGTH_SHORT).show();
	}
	
	public static SetupStack getOnboardingSceneStack()
	{
		SetupStack sceneStack = new SetupStack();
		
		for (SetupSceneType s : SetupSceneType.values())
		{
			if(!s.isErrorScene) { sceneStack.push(s); }
		}
		
		// Pushing in declaration order and then reversing gives the same order as pushing from the
		// last scene to the first. debugGetCustomOnboardingStack and the TEST_NO_BLUETOOTH branch
		// build their stacks that way, pushing SETUP_COMPLETE before the earlier scenes.
		Collections.reverse(sceneStack);
		
		return sceneStack;
	}
	
	public static SetupStack debugGetCustomOnboardingStack()
	{
		SetupStack sceneStack = new SetupStack();
		sceneStack.push(SetupSceneType.SETUP_COMPLETE);
		sceneStack.push(SetupSceneType.NOTIFICATION_DEMO);
		sceneStack.push(SetupSceneType.GMAIL);
		sceneStack.push(SetupSceneType.PEBBLE_APPS);
		sceneStack.push(SetupSceneType.ACCESSIBILITY);
		return sceneStack;
	}
	
	public static boolean isNewUser()
	{
		SetupSceneState completeState;
		try
		{
			completeState = SetupStateManager.getPersistedSceneState(SetupSceneType.SETUP_COMPLETE);
		}
		catch (NullPointerException | IllegalArgumentException e)
		{
			/* most likely it's just uninitialized */
			return true;
		}
		
		// Both the result and the version must match. Raising SETUP_VERSION therefore makes every
		// user count as new again and run the full setup.
		boolean didCompleteLatestSetup = completeState.sceneState == SetupSceneState.SceneResult.SUCCESS && completeState.setupVersion == SetupActivity.SETUP_VERSION;
		
		return !didCompleteLatestSetup;
	}
	
	public static boolean isLoggedIn()
	{
		String accessToken = PebblePreferences.pebblePreferences().getAccessToken();
		// An empty token counts the same as no token.
		return accessToken != null && !accessToken.isEmpty();
	}
	
	public static SetupStack getSetupStackForCommand(SetupCommand command)
	{
		SetupStack stack = new SetupStack();
		
		// Commands are matched by ord. Any command not listed below, for example INVALID, throws.
		if (command.ord == SetupCommand.CONNECTION.ord)
		{
			DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Launching connection scenes only");
			stack.push(SetupSceneType.CONNECTION);
		}
		else if (command.ord == SetupCommand.FW_UPDATE.ord)
		{
			DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Launching FW update scenes only");
			stack.push(SetupSceneType.FW_UPDATING);
		}
		else if (command.ord == SetupCommand.LOGIN.ord)
		{
			DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Launching login scene only");
			stack.push(SetupSceneType.ACCOUNT);
		}
		else if (command.ord == SetupCommand.ALL.ord)
		{
			DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Launching all setup screens, oh boy!");
			stack = getOnboardingSceneStack();
		}
		else if (command.ord == SetupCommand.TEST_NO_BLUETOOTH.ord)
		{
			DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Launching scenes for emulator only");
			stack.push(SetupSceneType.SETUP_COMPLETE);
			stack.push(SetupSceneType.ACCOUNT);
		}
		else
		{
			throw new IllegalArgumentException("Unsupported command=" + command.toString());
		}
		
		return stack;
	}
	
	public static SetupCommand getSetupCommand()
	{
		if (isNewUser())
		{
			return Emulator.isNonBluetoothEmulator() ? SetupCommand.TEST_NO_BLUETOOTH : SetupCommand.ALL;
		}
		
		if (!isLoggedIn())
		{
			return SetupCommand.LOGIN;
		}
		
		// Null means setup is done for this version and the user is logged in. Callers must check
		// for null before launching setup.
		return null;
	}
	
	public static void setSetupComplete()
	{
		// Stores SUCCESS with the current time and SETUP_VERSION, which is exactly the pair
		// isNewUser checks.
		SetupStateManager.persistSceneState(SetupSceneType.SETUP_COMPLETE, new SetupSceneState(
				SetupSceneState.SceneResult.SUCCESS, System.currentTimeMillis(), SetupActivity.SETUP_VERSION));
	}
}
