package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Indicates whether the entry's milestone goal is published.<br/>
 *
 */
public final class Entry_MilestoneGoal_Published
	extends BooleanTag
{
	/**
	 * Indicates whether the entry's milestone goal is published.
	 * 
	 * @param scope The current scope for accessing data exposed from the object model.
	 * @return True if the entry's milestone goal is published; false otherwise.
	 */
	public final boolean isTrue(Scope scope)
	{
		try
		{
			// The goal is resolved for the current journal request; any null along the way is
			// caught below.
			return scope.getCurrentEntry()
						.getMilestoneGoal(scope.getCurrentJournalRequest())
						.isPublished();
		}
		catch (NullPointerException ex)
		{
			logMissingObjectWarning(scope, ex);
		}
		catch (RuntimeException ex)
		{
			logWarning(scope, ex, "Unexpected SDL tag evaluation error");
		}

		// Failures fall through to false, so an unreadable goal looks unpublished.
		return false;
	}

}
