package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 *	Returns the status of the current entry's milestone goal.<br>
 *
 */
public final class Entry_MilestoneGoal_Status
	extends Tag
{
	/**
	 * Returns the status of the current entry's milestone goal.
	 *
	 * @param scope The current scope.
	 * @param out The current output stream.
	 *
	 * @throws IOException
	 */
	public final void eval(Scope scope, PrintWriter out)
		throws IOException
	{
		try
		{
			// String.valueOf turns a null status object into the text "null", and that text is
			// written because it is not null.
			write_if_not_null(out, 
							  String.valueOf(scope.getCurrentEntry()
								   .getMilestoneGoal(scope.getCurrentJournalRequest())
								   .getStatus()));
		}
		catch (NullPointerException ex)
		{
			// A missing entry or goal writes nothing and logs a warning instead of failing the
			// page.
			logMissingObjectWarning(scope, ex);
		}
		catch (RuntimeException ex)
		{
			logWarning(scope, ex, "Unexpected SDL tag evaluation error");
		}
	}

}
