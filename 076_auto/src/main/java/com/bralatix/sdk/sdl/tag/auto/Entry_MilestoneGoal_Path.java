package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 *	Returns the current entry's milestone goal path name.<br>
 *
 */
public final class Entry_MilestoneGoal_Path
	extends Tag
{
	/**
	 * Returns the current entry's milestone goal path name.<br>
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
			// The path is passed as is, so a null path writes nothing and no warning is logged.
			write_if_not_null(out, 
						  	  scope.getCurrentEntry()
						  		   .getMilestoneGoal(scope.getCurrentJournalRequest())
						  		   .getPath());
		}
		catch (NullPointerException ex)
		{
			// Only a null entry or goal reaches this handler; a null path is skipped silently by
			// write_if_not_null.
			logMissingObjectWarning(scope, ex);
		}
		catch (RuntimeException ex)
		{
			logWarning(scope, ex, "Unexpected SDL tag evaluation error");
		}
	}

}
