package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Indicates whether the current version of the entry's milestone goal has been marked to be erased.<br/>
 *
 */
public final class Entry_MilestoneGoal_Erased
	extends BooleanTag
{
	/**
	 * Indicates whether the current version of the entry's milestone goal has been marked to be erased.
	 * 
	 * @param scope The current scope for accessing data exposed from the object model.
	 * @return True if the current version of the entry's milestone goal has been marked to be erased; false otherwise.
	 */
	public final boolean isTrue(Scope scope)
	{
		try
		{
			// Erased status is read through the journal request in scope, so the same entry can
			// give a different goal per request.
			return scope.getCurrentEntry()
						.getMilestoneGoal(scope.getCurrentJournalRequest())
						.wasErased();
		}
		catch (NullPointerException ex)
		{
			// A missing object is logged and treated as not erased.
			logMissingObjectWarning(scope, ex);
		}
		catch (RuntimeException ex)
		{
			logWarning(scope, ex, "Unexpected SDL tag evaluation error");
		}

		// Reached from either catch block; any failure answers false rather than raising an error.
		return false;
	}

}
