package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.UserTag;

/**
 * Returns the author of the published version of the entry's milestone goal.<br/>
 *
 */
public final class Entry_MilestoneGoal_PublishedVersionAuthor
	extends UserTag
{
	/**
	 * Returns the author of the published version of the entry's milestone goal.
	 * 
	 * @param scope The current scope for accessing data exposed from the object model.
	 * @return The author of the published version of the entry's milestone goal.
	 */
	protected final User getUser(Scope scope)
	{
		try
		{
			// The author may come back null, and that null is handed to UserTag the same as a
			// failed lookup.
			return scope.getCurrentEntry()
						.getMilestoneGoal(scope.getCurrentJournalRequest())
						.getPublishedVersionAuthor();
		}
		catch (NullPointerException ex)
		{
			// A null entry or goal is logged here and the method returns null.
			logMissingObjectWarning(scope, ex);
		}
		catch (RuntimeException ex)
		{
			logWarning(scope, ex, "Unexpected SDL tag evaluation error");
		}

		return null;
	}

}
