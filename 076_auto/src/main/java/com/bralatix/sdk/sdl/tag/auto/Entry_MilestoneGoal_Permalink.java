package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 *	Returns the permalink of the entry milestone goal.<br>
 *
 */
public final class Entry_MilestoneGoal_Permalink
	extends Tag
{
	/**
	 * Returns the permalink of the entry milestone goal.<br>
	 *
	 * @param scope The current scope.<br>
	 * @param out The current output stream.<br>
	 *
	 * @throws IOException
	 */
	public final void eval(Scope scope, PrintWriter out)
		throws IOException
	{
		try
		{
			// The permalink depends on the scope's URL generator, and a null generator result is
			// skipped by write_if_not_null.
			write_if_not_null(out,
							  scope.getCurrentEntry()
							  	   .getMilestoneGoal(scope.getCurrentJournalRequest())
							  	   .getPermalink(scope.getCurrentUrlGenerator()));
		}
		catch (NullPointerException ex)
		{
			// A NullPointerException from inside getPermalink is also caught here and reported as
			// a missing object.
			logMissingObjectWarning(scope, ex);
		}
		catch (RuntimeException ex)
		{
			logWarning(scope, ex, "Unexpected SDL tag evaluation error");
		}
	}

}
