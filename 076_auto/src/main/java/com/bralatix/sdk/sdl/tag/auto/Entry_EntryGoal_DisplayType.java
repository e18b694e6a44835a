/*
 * Writes the display type of the current entry's goal, looked up for the current journal request,
 * into the tag output.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_EntryGoal_DisplayType extends Tag
{
	/**
	 * Creates a new instance of the 'entry_entrygoal_display_type' tag
	 */
	public Entry_EntryGoal_DisplayType()
	{	
	}
	
	
	public final void eval(Scope scope, PrintWriter p) throws IOException
	{
		try
		{
			// The value goes to write_if_not_null without a String.valueOf conversion.
			Entry_EntryGoal_DisplayType.write_if_not_null(p, 
				scope.getCurrentEntry().
					getEntryGoal(scope.getCurrentJournalRequest()).getDisplayType() );
		}
		catch (NullPointerException e)
		{ 
			// Reached when the entry or goal cannot be resolved; the tag then writes nothing.
			logMissingObjectWarning(scope, e); 
		}
		catch (RuntimeException e)
		{ 
			// Must stay after the NullPointerException handler, since that exception is a
			// RuntimeException subclass.
			logWarning(scope, e, "Unexpected SDL tag evaluation error"); 
		}
	}
}
