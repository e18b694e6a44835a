/*
 * Writes the entry-updated value of the current entry's goal, resolved for the current journal
 * request, to the tag output as text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_EntryGoal_EntryUpdated extends Tag
{
	/**
	 * Creates a new instance of the 'entry_entrygoal_entry_updated' tag
	 */
	public Entry_EntryGoal_EntryUpdated()
	{	
	}
	
	
	public final void eval(Scope scope, PrintWriter p) throws IOException
	{
		try
		{
			// String.valueOf converts the returned value to text before it is written.
			Entry_EntryGoal_EntryUpdated.write_if_not_null(p, String.valueOf(
				scope.getCurrentEntry().
					getEntryGoal(scope.getCurrentJournalRequest()).getEntryUpdated() ));
		}
		catch (NullPointerException e)
		{ 
			// A null entry or goal results in a missing-object warning and no output.
			logMissingObjectWarning(scope, e); 
		}
		catch (RuntimeException e)
		{ 
			// Must follow the NullPointerException handler, its subclass; IOException is not
			// caught and still propagates.
			logWarning(scope, e, "Unexpected SDL tag evaluation error"); 
		}
	}
}
