package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Indicates whether the entry milestone goal has any references with "significance".<br/>
 *
 */
public final class Entry_MilestoneGoal_SignificantReferences
	extends BooleanTag
{
	/**
	 * Indicates whether the entry milestone goal has any references with "significance".
	 * 
	 * @param scope The current scope for accessing data exposed from the object model.
	 * @return True if the entry milestone goal has any references with "significance"; false otherwise.
	 */
	public final boolean isTrue(Scope scope)
	{
		try
		{
			// Null links in the chain are caught below and reported as missing objects.
			return scope.getCurrentEntry()
						.getMilestoneGoal(scope.getCurrentJournalRequest())
						.hasSignificantReferences();
		}
		catch (NullPointerException ex)
		{
			logMissingObjectWarning(scope, ex);
		}
		catch (RuntimeException ex)
		{
			logWarning(scope, ex, "Unexpected SDL tag evaluation error");
		}

		// Both handlers fall through to false, which reads the same as a goal with no significant
		// references.
		return false;
	}

}
