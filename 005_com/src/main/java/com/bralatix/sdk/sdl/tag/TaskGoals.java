package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.sdl.Scope;

/**
 * Same task entry as TaskGoal, but of type "goals".
 */
public class TaskGoals extends TaskGoal
{
	@Override
	public String getType(Scope scope)
	{
		return "goals";
	}
}
