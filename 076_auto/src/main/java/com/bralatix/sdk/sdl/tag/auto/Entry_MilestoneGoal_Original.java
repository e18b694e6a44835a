package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Indicates whether the current version of the entry's milestone goal is the original version.<br/>
 *
 */
public final class Entry_MilestoneGoal_Original
	extends BooleanTag
{
	/**
	 * Indicates whether the current version of the entry's milestone goal is the original version.
	 * 
	 * @param scope The current scope for accessing data exposed from the object model.
	 * @return True if the current version of the entry's milestone goal is the original version; false otherwise.
	 */
	public final boolean isTrue(Scope scope)
	{
		try
		{
			// A null entry or goal is caught below rather than propagated to the template engine.
			return scope.getCurrentEntry()
						.getMilestoneGoal(scope.getCurrentJournalRequest())
						.isOriginal();
		}
		catch (NullPointerException ex)
		{
			logMissingObjectWarning(scope, ex);
		}
		catch (RuntimeException ex)
		{
			logWarning(scope, ex, "Unexpected SDL tag evaluation error");
		}

		// Any failure returns false, which cannot be told apart from a goal that is a later
		// version.
		return false;
	}

}
