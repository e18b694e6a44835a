package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.DateTag;
import com.bralatix.sdk.sdl.Scope;

import java.util.Date;

/**
 * Returns the calculated sort date of the entry milestone goal.<br/>
 *
 */
public final class Entry_MilestoneGoal_SortDate
	extends DateTag
{
	/**
	 * Returns the calculated sort date of the entry milestone goal.
	 * 
	 * @param scope The current scope for accessing data exposed from the object model.
	 * @return The sort date of the entry milestone goal.
	 */
	protected final Date getDate(Scope scope)
	{
		try
		{
			// DateTag gets null both when no sort date exists and when evaluation fails.
			return scope.getCurrentEntry()
						.getMilestoneGoal(scope.getCurrentJournalRequest())
						.getSortDate();
		}
		catch (NullPointerException ex)
		{
			logMissingObjectWarning(scope, ex);
		}
		catch (RuntimeException ex)
		{
			logWarning(scope, ex, "Unexpected SDL tag evaluation error");
		}

		// Reached only after a caught exception; a successful lookup returns from the try block.
		return null;
	}

}
