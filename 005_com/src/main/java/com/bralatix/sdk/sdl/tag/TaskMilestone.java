/*
 * Entries query tag of type "milestone" whose task entry is the scope's current entry.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.query.tag.Entries;

public class TaskMilestone extends Entries
{
	public TaskMilestone(Configuration config)
	{
		super(config);
	}

	@Override
	public String getType(Scope scope)
	{
		return "milestone";
	}

	@Override
	public Entry getTaskEntry(Scope scope)
	{
		return scope.getCurrentEntry();
	}
}
