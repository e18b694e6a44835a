package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;

/**
 * Milestone query that reuses TaskMilestone's current-entry task and changes only the type to
 * "milestones".
 */
public class TaskMilestones extends TaskMilestone
{
	public TaskMilestones(Configuration config)
	{
		super(config);
	}

	@Override
	public String getType(Scope scope)
	{
		return "milestones";
	}
}
