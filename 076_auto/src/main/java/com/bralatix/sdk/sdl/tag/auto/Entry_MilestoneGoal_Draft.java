package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Indicates whether the current version of the entry's milestone goal is still a draft.<br/>
 *
 */
public final class Entry_MilestoneGoal_Draft
	extends BooleanTag
{
	/**
	 * Indicates if the current version of the entry's milestone goal is still a draft.
	 * 
	 * @param scope The current scope for accessing data exposed from the object model.
	 * @return True if the current version of the entry's milestone goal is still a draft; false otherwise.
	 */
	public final boolean isTrue(Scope scope)
	{
		// Any null link in the chain (scope, current entry or milestone goal) throws
		// NullPointerException, which is caught below, so a missing object reads as false instead
		// of failing the template.
		try
		{
			return scope.getCurrentEntry()
						.getMilestoneGoal(scope.getCurrentJournalRequest())
						.isDraft();
		}
		catch (NullPointerException ex)
		{
			logMissingObjectWarning(scope, ex);
		}
		catch (RuntimeException ex)
		{
			logWarning(scope, ex, "Unexpected SDL tag evaluation error");
		}

		// Both catch paths reach this, so callers cannot tell "not a draft" from a failed lookup.
		return false;
	}

}
