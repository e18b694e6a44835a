/*
 * Writes the entry type of the current entry's goal, resolved for the scope's current journal
 * request, to the tag output as text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_EntryGoal_EntryType extends Tag
{
	/**
	 * Creates a new instance of the 'entry_entrygoal_entry_type' tag
	 */
	public Entry_EntryGoal_EntryType()
	{	
	}
	
	
	public final void eval(Scope scope, PrintWriter p) throws IOException
	{
		try
		{
			// String.valueOf converts the returned type value to text before write_if_not_null
			// receives it.
			Entry_EntryGoal_EntryType.write_if_not_null(p, String.valueOf(
				scope.getCurrentEntry().
					getEntryGoal(scope.getCurrentJournalRequest()).getEntryType() ));
		}
		catch (NullPointerException e)
		{ 
			// Missing entry or goal: a warning is logged and nothing is written.
			logMissingObjectWarning(scope, e); 
		}
		catch (RuntimeException e)
		{ 
			// Placed after the more specific NullPointerException handler; IOException bypasses
			// both and reaches the caller.
			logWarning(scope, e, "Unexpected SDL tag evaluation error"); 
		}
	}
}
