/*
 * Writes the original id of the current entry's goal to the tag output as text, using the goal for
 * the current journal request.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_EntryGoal_OriginalId extends Tag
{
	/**
	 * Creates a new instance of the 'entry_entrygoal_original_id' tag
	 */
	public Entry_EntryGoal_OriginalId()
	{	
	}
	
	
	public final void eval(Scope scope, PrintWriter p) throws IOException
	{
		try
		{
			// String.valueOf turns the id into text before write_if_not_null sees it.
			Entry_EntryGoal_OriginalId.write_if_not_null(p, String.valueOf(
				scope.getCurrentEntry().
					getEntryGoal(scope.getCurrentJournalRequest()).getOriginalId() ));
		}
		catch (NullPointerException e)
		{ 
			// A null link from scope to goal is logged, and the tag writes nothing.
			logMissingObjectWarning(scope, e); 
		}
		catch (RuntimeException e)
		{ 
			// Other runtime exceptions are logged with a fixed message; IOException is not caught
			// and reaches the caller.
			logWarning(scope, e, "Unexpected SDL tag evaluation error"); 
		}
	}
}
