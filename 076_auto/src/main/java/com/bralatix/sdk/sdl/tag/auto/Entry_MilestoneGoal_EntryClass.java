package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.EntryClassTag;

/**
 * Returns the EntryClass for the current entry's milestone goal.
 *
 */
public final class Entry_MilestoneGoal_EntryClass
	extends EntryClassTag
{
	/**
	 * Returns the EntryClass for the current entry's milestone goal.<br>
	 *
	 * @param scope The current scope.<br>
	 *
	 * @return The EntryClass for the current entry's milestone goal.<br>
	 */
	protected final EntryClass getEntryClass(Scope scope)
	{
		// A null current entry or milestone goal ends in the NullPointerException handler, and the
		// method then returns null.
		try
		{
			return scope.getCurrentEntry()
						.getMilestoneGoal(scope.getCurrentJournalRequest())
						.getEntryClass();
		}
		catch (NullPointerException ex)
		{
			// This catch must stay before the RuntimeException one; a subclass caught after its
			// superclass will not compile.
			logMissingObjectWarning(scope, ex);
		}
		catch (RuntimeException ex)
		{
			logWarning(scope, ex, "Unexpected SDL tag evaluation error");
		}

		return null;
	}

}
