package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Indicates whether the current version of the entry's milestone goal is currently
 * hidden.<br/>
 *
 */
public final class Entry_MilestoneGoal_Hidden
	extends BooleanTag
{
	/**
	 * Indicates whether the current version of the entry's milestone goal is currently
	 * hidden.
	 * 
	 * @param scope The current scope for accessing data exposed from the object model.
	 * @return True if the current version of the entry's milestone goal is currently hidden; false otherwise.
	 */
	public final boolean isTrue(Scope scope)
	{
		try
		{
			// The goal is looked up per current journal request; a null entry, request result or
			// goal is caught below.
			return scope.getCurrentEntry()
						.getMilestoneGoal(scope.getCurrentJournalRequest())
						.isHidden();
		}
		catch (NullPointerException ex)
		{
			logMissingObjectWarning(scope, ex);
		}
		catch (RuntimeException ex)
		{
			logWarning(scope, ex, "Unexpected SDL tag evaluation error");
		}

		// A failed lookup yields false, which reads the same as "not hidden" to the template.
		return false;
	}

}
