package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.DateTag;
import com.bralatix.sdk.sdl.Scope;

import java.util.Date;

/**
 * Returns the published date for the published version of the entry milestone goal.<br/>
 *
 */
public final class Entry_MilestoneGoal_PublishedVersionPublishedDate
	extends DateTag
{
	/**
	 * Returns the published date for the published version of the entry milestone goal.
	 * 
	 * @param scope The current scope for accessing data exposed from the object model.
	 * @return The published date for the published version of the entry milestone goal.
	 */
	protected final Date getDate(Scope scope)
	{
		try
		{
			// The date is returned unformatted; DateTag receives null both when the goal has no
			// such date and on error.
			return scope.getCurrentEntry()
						.getMilestoneGoal(scope.getCurrentJournalRequest())
						.getPublishedVersionPublishedDate();
		}
		catch (NullPointerException ex)
		{
			// This catch must stay ahead of the RuntimeException catch, which would otherwise make
			// it unreachable.
			logMissingObjectWarning(scope, ex);
		}
		catch (RuntimeException ex)
		{
			logWarning(scope, ex, "Unexpected SDL tag evaluation error");
		}

		return null;
	}

}
