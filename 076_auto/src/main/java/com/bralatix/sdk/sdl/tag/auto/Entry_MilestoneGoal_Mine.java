package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Indicates whether the current version of the entry's milestone goal is created by the logged in user.<br/>
 *
 */
public final class Entry_MilestoneGoal_Mine
	extends BooleanTag
{
	/**
	 * Indicates whether the current version of the entry's milestone goal is created by the logged in user.
	 * 
	 * @param scope The current scope for accessing data exposed from the object model.
	 * @return True if the current version of the entry's milestone goal is created by the logged in user; false otherwise.
	 */
	public final boolean isTrue(Scope scope)
	{
		try
		{
			// Ownership is decided by the goal itself; a missing entry or goal ends in the
			// NullPointerException handler.
			return scope.getCurrentEntry()
						.getMilestoneGoal(scope.getCurrentJournalRequest())
						.isMine();
		}
		catch (NullPointerException ex)
		{
			logMissingObjectWarning(scope, ex);
		}
		catch (RuntimeException ex)
		{
			logWarning(scope, ex, "Unexpected SDL tag evaluation error");
		}

		// Evaluation errors and missing objects both answer false, so the goal is never reported
		// as mine after a failure.
		return false;
	}

}
