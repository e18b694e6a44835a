package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 *	Returns the status display name of the current entry's milestone goal.<br>
 *
 */
public final class Entry_MilestoneGoal_StatusDisplayName
	extends Tag
{
	/**
	 * Returns the status display name of the current entry milestone goal.<br>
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
			// The display name is passed unchanged, so a null name is skipped silently with no
			// warning logged.
			write_if_not_null(out,
							  scope.getCurrentEntry()
							  	   .getMilestoneGoal(scope.getCurrentJournalRequest())
							  	   .getStatusDisplayName());
		}
		catch (NullPointerException ex)
		{
			// This catch must precede the RuntimeException catch; NullPointerException is its
			// subclass.
			logMissingObjectWarning(scope, ex);
		}
		catch (RuntimeException ex)
		{
			logWarning(scope, ex, "Unexpected SDL tag evaluation error");
		}
	}

}
