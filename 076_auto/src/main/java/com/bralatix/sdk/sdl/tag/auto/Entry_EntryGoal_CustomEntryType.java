/*
 * Writes the custom entry type of the current entry's goal, resolved for the scope's current
 * journal request, to the tag output.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_EntryGoal_CustomEntryType extends Tag
{
	/**
	 * Creates a new instance of the 'entry_entrygoal_custom_entry_type' tag
	 */
	public Entry_EntryGoal_CustomEntryType()
	{	
	}
	
	
	public final void eval(Scope scope, PrintWriter p) throws IOException
	{
		try
		{
			// The value is handed on unconverted, unlike the tags for ids and counts, which wrap
			// theirs in String.valueOf.
			Entry_EntryGoal_CustomEntryType.write_if_not_null(p, 
				scope.getCurrentEntry().
					getEntryGoal(scope.getCurrentJournalRequest()).getCustomEntryType() );
		}
		catch (NullPointerException e)
		{ 
			// A null scope, entry or goal produces a logged warning and no output.
			logMissingObjectWarning(scope, e); 
		}
		catch (RuntimeException e)
		{ 
			// Any other unchecked failure is logged with a fixed message so template rendering can
			// go on.
			logWarning(scope, e, "Unexpected SDL tag evaluation error"); 
		}
	}
}
