/*
 * Writes the entry type name of the current entry's goal, looked up for the current journal
 * request, to the tag output.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_EntryGoal_EntryTypeName extends Tag
{
	/**
	 * Creates a new instance of the 'entry_entrygoal_entry_type_name' tag
	 */
	public Entry_EntryGoal_EntryTypeName()
	{	
	}
	
	
	public final void eval(Scope scope, PrintWriter p) throws IOException
	{
		try
		{
			// The name goes to write_if_not_null as is, unlike the sibling type tag, which
			// converts with String.valueOf.
			Entry_EntryGoal_EntryTypeName.write_if_not_null(p, 
				scope.getCurrentEntry().
					getEntryGoal(scope.getCurrentJournalRequest()).getEntryTypeName() );
		}
		catch (NullPointerException e)
		{ 
			// A null anywhere from scope to goal is logged here, and the tag writes nothing.
			logMissingObjectWarning(scope, e); 
		}
		catch (RuntimeException e)
		{ 
			// Other runtime exceptions are logged with a fixed message so rendering continues.
			logWarning(scope, e, "Unexpected SDL tag evaluation error"); 
		}
	}
}
