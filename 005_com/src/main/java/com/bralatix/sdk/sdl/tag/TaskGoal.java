/*
 * Entries query tag of type "goal" whose task entry is the scope's current entry.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.query.tag.Entries;

public class TaskGoal extends Entries
{
	public TaskGoal(Configuration config)
	{
		super(config);
	}

	@Override
	public String getType(Scope scope)
	{
		return "goal";
	}

	@Override
	public Entry getTaskEntry(Scope scope)
	{
		return scope.getCurrentEntry();
	}
}
