/*
 * Writes the document display id of the current entry's goal to the tag output, using the goal for
 * the scope's current journal request.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_EntryGoal_DocumentDisplayId extends Tag
{
	/**
	 * Creates a new instance of the 'entry_entrygoal_document_display_id' tag
	 */
	public Entry_EntryGoal_DocumentDisplayId()
	{	
	}
	
	
	public final void eval(Scope scope, PrintWriter p) throws IOException
	{
		try
		{
			// Unlike the numeric id tags, this value is passed through without String.valueOf.
			Entry_EntryGoal_DocumentDisplayId.write_if_not_null(p, 
				scope.getCurrentEntry().
					getEntryGoal(scope.getCurrentJournalRequest()).getDocumentDisplayId() );
		}
		catch (NullPointerException e)
		{ 
			// A null link in the scope, entry, goal chain is logged as a missing object and
			// nothing is written.
			logMissingObjectWarning(scope, e); 
		}
		catch (RuntimeException e)
		{ 
			// Remaining unchecked exceptions are logged with a fixed message instead of aborting
			// evaluation.
			logWarning(scope, e, "Unexpected SDL tag evaluation error"); 
		}
	}
}
