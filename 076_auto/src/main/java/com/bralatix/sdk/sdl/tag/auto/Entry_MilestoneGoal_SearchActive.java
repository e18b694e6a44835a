package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Retrieves whether the entry milestone goal is an active search entry.<br/>
 *
 */
public final class Entry_MilestoneGoal_SearchActive
	extends BooleanTag
{
	/**
	 * Retrieves whether the entry milestone goal is an active search entry.
	 * 
	 * @param scope The current scope for accessing data exposed from the object model.
	 * @return True if this is an active search entry; false otherwise.
	 */
	public final boolean isTrue(Scope scope)
	{
		try
		{
			// Search state is read from the goal for this journal request; null links are handled
			// below.
			return scope.getCurrentEntry()
						.getMilestoneGoal(scope.getCurrentJournalRequest())
						.isSearchActive();
		}
		catch (NullPointerException ex)
		{
			logMissingObjectWarning(scope, ex);
		}
		catch (RuntimeException ex)
		{
			logWarning(scope, ex, "Unexpected SDL tag evaluation error");
		}

		// Missing objects and unexpected errors both answer false.
		return false;
	}

}
