package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Retrieves whether the entry milestone goal is a search hit.<br/>
 *
 */
public final class Entry_MilestoneGoal_SearchHit
	extends BooleanTag
{
	/**
	 * Retrieves whether the entry milestone goal is a search hit.
	 * 
	 * @param scope The current scope for accessing data exposed from the object model.
	 * @return True if the entry milestone goal is a search hit; false otherwise.
	 */
	public final boolean isTrue(Scope scope)
	{
		try
		{
			// A null entry or goal in the chain ends in the NullPointerException handler.
			return scope.getCurrentEntry()
						.getMilestoneGoal(scope.getCurrentJournalRequest())
						.isSearchHit();
		}
		catch (NullPointerException ex)
		{
			logMissingObjectWarning(scope, ex);
		}
		catch (RuntimeException ex)
		{
			logWarning(scope, ex, "Unexpected SDL tag evaluation error");
		}

		// Reached after any logged failure, so a failed lookup reads as "not a search hit".
		return false;
	}

}
