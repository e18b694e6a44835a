package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Indicates whether the current version of the entry's milestone goal is locked.<br/>
 *
 */
public final class Entry_MilestoneGoal_Locked
	extends BooleanTag
{
	/**
	 * Indicates whether the current version of the entry's milestone goal is locked.
	 * 
	 * @param scope The current scope for accessing data exposed from the object model.
	 * @return True if the current version of the entry's milestone goal is locked; false otherwise.
	 */
	public final boolean isTrue(Scope scope)
	{
		try
		{
			// Any null in the chain throws NullPointerException, which is caught below instead of
			// failing the template.
			return scope.getCurrentEntry()
						.getMilestoneGoal(scope.getCurrentJournalRequest())
						.isLocked();
		}
		catch (NullPointerException ex)
		{
			logMissingObjectWarning(scope, ex);
		}
		catch (RuntimeException ex)
		{
			logWarning(scope, ex, "Unexpected SDL tag evaluation error");
		}

		// Both failure paths end here, so "unlocked" and "could not be read" both give false.
		return false;
	}

}
