/*
 * Writes the path of the current entry's goal, resolved for the scope's current journal request,
 * to the tag output.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_EntryGoal_Path extends Tag
{
	/**
	 * Creates a new instance of the 'entry_entrygoal_path' tag
	 */
	public Entry_EntryGoal_Path()
	{	
	}
	
	
	public final void eval(Scope scope, PrintWriter p) throws IOException
	{
		try
		{
			// The path is passed unconverted to write_if_not_null.
			Entry_EntryGoal_Path.write_if_not_null(p, 
				scope.getCurrentEntry().
					getEntryGoal(scope.getCurrentJournalRequest()).getPath() );
		}
		catch (NullPointerException e)
		{ 
			// If the entry or goal cannot be resolved because of a null, a warning is logged and
			// no path is written.
			logMissingObjectWarning(scope, e); 
		}
		catch (RuntimeException e)
		{ 
			// Other unchecked failures are logged with a fixed message so template rendering
			// proceeds.
			logWarning(scope, e, "Unexpected SDL tag evaluation error"); 
		}
	}
}
