package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Indicates whether the current version of the entry's milestone goal has been superseded.<br/>
 *
 */
public final class Entry_MilestoneGoal_Historic
	extends BooleanTag
{
	/**
	 * Indicates whether the current version of the entry's milestone goal has been superseded.
	 * 
	 * @param scope The current scope for accessing data exposed from the object model.
	 * @return True if the current version of the entry's milestone goal has been superseded; false otherwise.
	 */
	public final boolean isTrue(Scope scope)
	{
		try
		{
			// Null links in the chain are reported through logMissingObjectWarning rather than
			// propagated.
			return scope.getCurrentEntry()
						.getMilestoneGoal(scope.getCurrentJournalRequest())
						.isHistoric();
		}
		catch (NullPointerException ex)
		{
			logMissingObjectWarning(scope, ex);
		}
		catch (RuntimeException ex)
		{
			logWarning(scope, ex, "Unexpected SDL tag evaluation error");
		}

		// Any caught failure falls through to false, so a missing goal looks like one that has not
		// been superseded.
		return false;
	}

}
