/*
 * Writes the current published id of the current entry's goal to the tag output. The goal is
 * looked up for the scope's current journal request, and failures are logged rather than thrown.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_EntryGoal_CurrentPublishedId extends Tag
{
	/**
	 * Creates a new instance of the 'entry_entrygoal_current_published_id' tag
	 */
	public Entry_EntryGoal_CurrentPublishedId()
	{	
	}
	
	
	public final void eval(Scope scope, PrintWriter p) throws IOException
	{
		try
		{
			// String.valueOf turns the returned id into text before it is passed to
			// write_if_not_null.
			Entry_EntryGoal_CurrentPublishedId.write_if_not_null(p, String.valueOf(
				scope.getCurrentEntry().
					getEntryGoal(scope.getCurrentJournalRequest()).getCurrentPublishedId() ));
		}
		catch (NullPointerException e)
		{ 
			// Any null in the chain, from scope through entry to goal, ends here, so nothing is
			// written.
			logMissingObjectWarning(scope, e); 
		}
		catch (RuntimeException e)
		{ 
			// This handler must follow the NullPointerException handler, which is its subclass;
			// IOException is not caught and reaches the caller.
			logWarning(scope, e, "Unexpected SDL tag evaluation error"); 
		}
	}
}
