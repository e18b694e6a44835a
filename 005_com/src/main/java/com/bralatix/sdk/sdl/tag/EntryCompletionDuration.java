package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.Scope;

import java.util.Date;

/**
 * Format the duration from the date of the current {@link Entry entry} to
 * its completion date.
 * <p>
 * If there is no current entry or it is not completed, the duration is 0.
 */
public final class EntryCompletionDuration extends FormatDuration
{
	public EntryCompletionDuration(Configuration config)
	{
		super(config);
	}


	@Override
	public final double getMilliseconds(Scope scope)
	{
		Entry entry = scope.getCurrentEntry();
		if (entry == null)
			return 0;

		Date completed = entry.getDateCompleted();
		if (completed == null)
			return 0;
			
		// Milliseconds from the entry date to completion, for example 86400000 for one day. A
		// completion date earlier than the entry date gives a negative value.
		return completed.getTime() - entry.getDate().getTime();
	}

	@Override
	protected boolean isForTaskEffort(Scope scope)
	{
		// Always formats the value as a task-effort duration.
		return true;
	}
	
}
