package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;

/**
 * Goal query that reuses TaskGoal's current-entry task and changes only the type to "goals".
 */
public class TaskGoals extends TaskGoal
{
	public TaskGoals(Configuration config)
	{
		super(config);
	}

	@Override
	public String getType(Scope scope)
	{
		return "goals";
	}
}
