package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 *	Returns the date the entry's milestone goal was updated.<br>
 *
 */
public final class Entry_MilestoneGoal_EntryUpdated
	extends Tag
{
	/**
	 * Returns the date the entry's milestone goal was updated.<br>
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
			// String.valueOf formats the update value with its own toString, so its output does
			// not go through the date formatting DateTag provides.
			write_if_not_null(out, 
							  String.valueOf(scope.getCurrentEntry()
							  					  .getMilestoneGoal(scope.getCurrentJournalRequest())
							  					  .getEntryUpdated()));
		}
		catch (NullPointerException ex)
		{
			// A null entry or milestone goal writes nothing and logs a missing-object warning.
			logMissingObjectWarning(scope, ex);
		}
		catch (RuntimeException ex)
		{
			logWarning(scope, ex, "Unexpected SDL tag evaluation error");
		}
	}

}
