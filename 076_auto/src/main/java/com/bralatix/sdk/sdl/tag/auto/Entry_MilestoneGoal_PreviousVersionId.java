package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 *	Returns the id of the previous version of the entry's milestone goal.<br>
 *
 */
public final class Entry_MilestoneGoal_PreviousVersionId
	extends Tag
{
	/**
	 * Returns the id of the previous version of the entry's milestone goal.<br>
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
			// String.valueOf gives non-null text, so once the chain succeeds something is always
			// written, even for an absent previous version.
			write_if_not_null(out, 
							  String.valueOf(scope.getCurrentEntry()
							.getMilestoneGoal(scope.getCurrentJournalRequest())
							.getPreviousVersionId()));
		}
		catch (NullPointerException ex)
		{
			// A missing entry or goal writes nothing, with a warning logged.
			logMissingObjectWarning(scope, ex);
		}
		catch (RuntimeException ex)
		{
			logWarning(scope, ex, "Unexpected SDL tag evaluation error");
		}
	}

}
