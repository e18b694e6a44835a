package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 *	Returns the entry type of the current entry's milestone goal.<br>
 *
 */
public final class Entry_MilestoneGoal_EntryType
	extends Tag
{
	/**
	 * Returns the entry type of the current entry's milestone goal.<br>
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
			// String.valueOf turns a null object reference into the text "null", which is not
			// null, so that text would still be written.
			write_if_not_null(out, 
							  String.valueOf(scope.getCurrentEntry()
							  .getMilestoneGoal(scope.getCurrentJournalRequest())
							  .getEntryType()));
		}
		catch (NullPointerException ex)
		{
			// Missing objects are logged and produce no output. The IOException declared by the
			// method is not caught by either handler.
			logMissingObjectWarning(scope, ex);
		}
		catch (RuntimeException ex)
		{
			logWarning(scope, ex, "Unexpected SDL tag evaluation error");
		}
	}

}
