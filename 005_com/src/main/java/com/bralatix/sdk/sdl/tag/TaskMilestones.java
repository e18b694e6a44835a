package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.sdl.Scope;

/**
 * Same task entry as TaskMilestone, but of type "milestones".
 */
public class TaskMilestones extends TaskMilestone
{
	@Override
	public String getType(Scope scope)
	{
		return "milestones";
	}
}
