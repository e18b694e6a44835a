package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Indicates whether the entry milestone goal has any references.<br/>
 *
 */
public final class Entry_MilestoneGoal_References
	extends BooleanTag
{
	/**
	 * Indicates whether the entry milestone goal has any references.
	 * 
	 * @param scope The current scope for accessing data exposed from the object model.
	 * @return True if the entry milestone goal has any references; false otherwise.
	 */
	public final boolean isTrue(Scope scope)
	{
		try
		{
			// A null entry, journal request result or goal is caught below instead of breaking
			// evaluation.
			return scope.getCurrentEntry()
						.getMilestoneGoal(scope.getCurrentJournalRequest())
						.hasReferences();
		}
		catch (NullPointerException ex)
		{
			logMissingObjectWarning(scope, ex);
		}
		catch (RuntimeException ex)
		{
			logWarning(scope, ex, "Unexpected SDL tag evaluation error");
		}

		// Any caught failure answers false, the same as a goal with no references.
		return false;
	}

}
