package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Indicates whether the current version of the entry's milestone goal is exact.<br/>
 *
 */
public final class Entry_MilestoneGoal_Exact
	extends BooleanTag
{
	/**
	 * Indicates whether the current version of the entry's milestone goal is exact.
	 * 
	 * @param scope The current scope for accessing data exposed from the object model.
	 * @return True if the current version of the entry's milestone goal is exact; false otherwise.
	 */
	public final boolean isTrue(Scope scope)
	{
		try
		{
			// Any null along the chain lands in the NullPointerException handler instead of
			// stopping template evaluation.
			return scope.getCurrentEntry()
						.getMilestoneGoal(scope.getCurrentJournalRequest())
						.isExact();
		}
		catch (NullPointerException ex)
		{
			logMissingObjectWarning(scope, ex);
		}
		catch (RuntimeException ex)
		{
			logWarning(scope, ex, "Unexpected SDL tag evaluation error");
		}

		// False is also the answer after any logged RuntimeException, not only when the goal is
		// inexact.
		return false;
	}

}
