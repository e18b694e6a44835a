package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Indicates whether the current version of the entry's milestone goal is in a "normal" state.<br/>
 *
 */
public final class Entry_MilestoneGoal_Normal
	extends BooleanTag
{
	/**
	 * Indicates whether the current version of the entry's milestone goal is in a "normal" state.
	 * 
	 * @param scope The current scope for accessing data exposed from the object model.
	 * @return True if the current version of the entry's milestone goal is in a "normal" state; false otherwise.
	 */
	public final boolean isTrue(Scope scope)
	{
		try
		{
			// A null scope, entry or goal raises NullPointerException, which is handled in the
			// first catch block.
			return scope.getCurrentEntry()
						.getMilestoneGoal(scope.getCurrentJournalRequest())
						.isNormal();
		}
		catch (NullPointerException ex)
		{
			logMissingObjectWarning(scope, ex);
		}
		catch (RuntimeException ex)
		{
			logWarning(scope, ex, "Unexpected SDL tag evaluation error");
		}

		// Reached after either handler, so a failed lookup reads as not normal.
		return false;
	}

}
