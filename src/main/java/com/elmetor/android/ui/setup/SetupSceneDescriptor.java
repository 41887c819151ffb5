/*
 * Holds a final pair of scene and subscene ids, plus an optional array of context data. The
 * three-argument constructor stores a shallow copy of the array: later changes to the caller's
 * array do not show here, but changes to shared elements do. equals compares only the two ids and
 * ignores the context data.
 */
package com.elmetor.android.ui.setup;

import java.util.Arrays;

public class SetupSceneDescriptor
{
	public final int sceneId;
	public final int subsceneId;
	public Object[] arbContextData = null;
	
	public SetupSceneDescriptor(int sceneIdentifier, int subsceneIdentifier)
	{
		sceneId = sceneIdentifier;
		subsceneId = subsceneIdentifier;
		arbContextData = null;
	}
	
	public SetupSceneDescriptor(int sceneIdentifier, int subsceneIdentifier, Object[] arbData)
	{
		sceneId = sceneIdentifier;
		subsceneId = subsceneIdentifier;
		if (arbData != null)
		{
			arbContextData = Arrays.copyOf(arbData, arbData.length);
		}
		else
		{
			arbContextData = null;
		}
	}
	
	@Override
	public boolean equals(Object o)
	{
		if (o instanceof SetupSceneDescriptor)
		{
			return ((SetupSceneDescriptor)o).sceneId == sceneId && ((SetupSceneDescriptor)o).subsceneId == subsceneId;
		}
		else
		{
			return false;
		}
	}

	@Override
	public int hashCode()
	{
		long value = (sceneId << 32) | subsceneId;
		return Long.valueOf(value).hashCode();
	}

}
