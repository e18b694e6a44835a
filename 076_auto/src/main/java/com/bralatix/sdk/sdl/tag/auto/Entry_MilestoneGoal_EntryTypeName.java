package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 *	Returns the entry type name of the current entry's milestone goal.<br>
 *
 */
public final class Entry_MilestoneGoal_EntryTypeName
	extends Tag
{
	/**
	 * Returns the entry type name of the current entry's milestone goal.<br>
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
			// The name is passed through unchanged, so a null name is skipped by
			// write_if_not_null, unlike the String.valueOf tags.
			write_if_not_null(out, 
						  	  scope.getCurrentEntry()
						  	  	   .getMilestoneGoal(scope.getCurrentJournalRequest())
						  	  	   .getEntryTypeName());
		}
		catch (NullPointerException ex)
		{
			// This catch comes before the RuntimeException catch because NullPointerException is a
			// subclass and would otherwise be unreachable.
			logMissingObjectWarning(scope, ex);
		}
		catch (RuntimeException ex)
		{
			logWarning(scope, ex, "Unexpected SDL tag evaluation error");
		}
	}

}
