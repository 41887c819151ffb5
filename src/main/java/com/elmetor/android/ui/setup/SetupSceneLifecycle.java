package com.elmetor.android.ui.setup;

import com.elmetor.android.ui.setup.model.SetupSceneState;
import com.elmetor.android.ui.setup.model.SetupSceneType;

/**
 * Each setup scene implements this. finishScene reports getSceneId and getSceneResult to the host,
 * as both fragments here do.
 */
public interface SetupSceneLifecycle
{
	/**
	 * Determine if user has successfully achieved the desired response 
	 * 
	 */
	public abstract boolean isTargetAchieved();
	
	/** 
	 * Determine if certain requested behavior exists and in a usable state.  This should 
	 * result in a scene termination
	 */
	public abstract boolean isPreConditionMet();
	
	/**
	 * Return a unique identifier for the scene that represents this scene
	 */
	public abstract SetupSceneType getSceneId();
	
	/**
	 * Return one of the {@link SetupSceneState.SceneResult} values; ensure that this provides
	 * a response for all defined values.
	 */
	public abstract SetupSceneState.SceneResult getSceneResult();
	
	/**
	 * Ensures that the scene is completed and result is returned to host.
	 */
	void finishScene();
}
