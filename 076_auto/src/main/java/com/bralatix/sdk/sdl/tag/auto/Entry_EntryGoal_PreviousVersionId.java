/*
 * Writes the previous version id of the current entry's goal, looked up for the current journal
 * request, to the tag output as text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_EntryGoal_PreviousVersionId extends Tag
{
	/**
	 * Creates a new instance of the 'entry_entrygoal_previous_version_id' tag
	 */
	public Entry_EntryGoal_PreviousVersionId()
	{	
	}
	
	
	public final void eval(Scope scope, PrintWriter p) throws IOException
	{
		try
		{
			// String.valueOf converts the returned id to text before it is written.
			Entry_EntryGoal_PreviousVersionId.write_if_not_null(p, String.valueOf(
				scope.getCurrentEntry().
					getEntryGoal(scope.getCurrentJournalRequest()).getPreviousVersionId() ));
		}
		catch (NullPointerException e)
		{ 
			// A null entry or goal is logged as a missing object, and the output stays empty.
			logMissingObjectWarning(scope, e); 
		}
		catch (RuntimeException e)
		{ 
			// This handler must follow the NullPointerException handler because that exception is
			// a RuntimeException subclass; IOException escapes to the caller.
			logWarning(scope, e, "Unexpected SDL tag evaluation error"); 
		}
	}
}
