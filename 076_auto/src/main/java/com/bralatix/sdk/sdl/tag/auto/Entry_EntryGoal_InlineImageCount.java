/*
 * Writes the inline image count of the current entry's goal to the tag output as text, using the
 * goal for the current journal request.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_EntryGoal_InlineImageCount extends Tag
{
	/**
	 * Creates a new instance of the 'entry_entrygoal_inlineImageCount' tag
	 */
	public Entry_EntryGoal_InlineImageCount()
	{	
	}
	
	
	public final void eval(Scope scope, PrintWriter p) throws IOException
	{
		try
		{
			// String.valueOf turns the count into text; a count of 3 is written as "3".
			Entry_EntryGoal_InlineImageCount.write_if_not_null(p, String.valueOf(
				scope.getCurrentEntry().
					getEntryGoal(scope.getCurrentJournalRequest()).getInlineImageCount() ));
		}
		catch (NullPointerException e)
		{ 
			// A null entry or goal means a logged warning and no count in the output.
			logMissingObjectWarning(scope, e); 
		}
		catch (RuntimeException e)
		{ 
			// Other unchecked exceptions are logged with a fixed message; IOException from writing
			// is left to the caller.
			logWarning(scope, e, "Unexpected SDL tag evaluation error"); 
		}
	}
}
