/*
 * Saves and restores setup progress in PebblePreferences. Each scene's SetupSceneState is stored
 * as a string under its own key, the whole SetupStack as one string, and the pending SetupCommand
 * as its int ord. Readers pass the stored string, or null when nothing is stored, to the model's
 * fromString. The readers declare NullPointerException and IllegalArgumentException, and
 * SetupUtils.isNewUser treats either one as no saved state.
 */
package com.elmetor.android.ui.setup;

import com.elmetor.android.AppConfig;
import com.elmetor.android.ui.setup.model.SetupCommand;
import com.elmetor.android.ui.setup.model.SetupSceneState;
import com.elmetor.android.ui.setup.model.SetupSceneType;
import com.elmetor.android.ui.setup.model.SetupStack;
import com.elmetor.android.util.DebugUtils;
import com.elmetor.android.util.PebblePreferences;

public class SetupStateManager
{
	public static String PREF_KEY_PREFIX_STATE = "PREF_SETUP_STATE_";
	public static String PREF_KEY_PREFIX_STACK = "PREF_SETUP_STACK";
	public static String PREF_KEY_PREFIX_CMD = "PREF_SETUP_CMD";
	
	private static String getKeyForScene(SetupSceneType scene)
	{
		// The key is the prefix joined to the scene's string form, so each scene type has its own
		// entry. Changing a scene's string form leaves its earlier saved state unreachable.
		return PREF_KEY_PREFIX_STATE + scene;
	}
	
	public static SetupSceneState getPersistedSceneState(SetupSceneType scene)
			throws IllegalArgumentException, NullPointerException
	{
		String key = getKeyForScene(scene);
		String serializedState = PebblePreferences.pebblePreferences().getStringData(key, null);
		return SetupSceneState.fromString(serializedState);
	}
	
	public static void persistSceneState(SetupSceneType scene, SetupSceneState state)
	{
		String key = getKeyForScene(scene);
		PebblePreferences instance = PebblePreferences.pebblePreferences();
		String serializedState = state.toString();
		DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Setting scene state:" + serializedState);
		instance.setStringData(key, serializedState);
	}
	
	public static SetupStack getPersistedSetupStack() throws NullPointerException, IllegalArgumentException
	{
		String serializedStack = PebblePreferences.pebblePreferences().getStringData(PREF_KEY_PREFIX_STACK, null);
		return SetupStack.fromString(serializedStack);
	}
	
	public static void persistSetupStack(SetupStack s) throws NullPointerException
	{
		PebblePreferences instance = PebblePreferences.pebblePreferences();
		String serializedStack = s.toString();
		DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Persisting setup stack:" + serializedStack);
		instance.setStringData(PREF_KEY_PREFIX_STACK, serializedStack);
	}
	
	public static void persistSetupCommand(SetupCommand s) throws NullPointerException
	{
		PebblePreferences instance = PebblePreferences.pebblePreferences();
		// Only the ord is stored, so reading it back relies on SetupCommand.fromInt mapping the
		// same int to the same command.
		int serializedCommand = s.ord;
		DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Persisting setup command:" + serializedCommand);
		instance.setIntData(PREF_KEY_PREFIX_CMD, serializedCommand);
	}
	
	public static SetupCommand getPersistedSetupCommand() throws NullPointerException, IllegalArgumentException
	{
        SetupCommand command;
        try {
            // When nothing is stored under the key, the read returns INVALID's ord.
            int commandAsInt = PebblePreferences.pebblePreferences().getIntData(PREF_KEY_PREFIX_CMD, SetupCommand.INVALID.ord);
            command = SetupCommand.fromInt(commandAsInt);
        } catch (ClassCastException e) {
            //stored value has a different type (pre-beta10)
            DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Oh, I see. You're upgrading from BETA10.");
            // A value of another type stored under this key makes the int read throw
            // ClassCastException. It is treated as no command rather than as a failure.
            command = SetupCommand.INVALID;
        }
		return command;
	}
}
