/*
 * Writes the entry style of the current entry's goal, using the goal for the current journal
 * request, to the tag output.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_EntryGoal_EntryStyle extends Tag
{
	/**
	 * Creates a new instance of the 'entry_entrygoal_entry_style' tag
	 */
	public Entry_EntryGoal_EntryStyle()
	{	
	}
	
	
	public final void eval(Scope scope, PrintWriter p) throws IOException
	{
		try
		{
			// The style value is passed straight to write_if_not_null, not converted first.
			Entry_EntryGoal_EntryStyle.write_if_not_null(p, 
				scope.getCurrentEntry().
					getEntryGoal(scope.getCurrentJournalRequest()).getEntryStyle() );
		}
		catch (NullPointerException e)
		{ 
			// Triggered by a null scope, entry or goal; the tag then contributes no output.
			logMissingObjectWarning(scope, e); 
		}
		catch (RuntimeException e)
		{ 
			// Unchecked errors other than null dereferences are logged with a fixed message and
			// swallowed.
			logWarning(scope, e, "Unexpected SDL tag evaluation error"); 
		}
	}
}
