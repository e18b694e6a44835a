/*
 * Writes the document id of the current entry's goal, resolved for the current journal request, to
 * the tag output.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_EntryGoal_DocumentId extends Tag
{
	/**
	 * Creates a new instance of the 'entry_entrygoal_document_id' tag
	 */
	public Entry_EntryGoal_DocumentId()
	{	
	}
	
	
	public final void eval(Scope scope, PrintWriter p) throws IOException
	{
		try
		{
			// The id is handed to write_if_not_null as returned, without conversion.
			Entry_EntryGoal_DocumentId.write_if_not_null(p, 
				scope.getCurrentEntry().
					getEntryGoal(scope.getCurrentJournalRequest()).getDocumentId() );
		}
		catch (NullPointerException e)
		{ 
			// If the entry or goal is null, a warning is logged and the output stays empty.
			logMissingObjectWarning(scope, e); 
		}
		catch (RuntimeException e)
		{ 
			// Other runtime errors are logged; an IOException is declared and left to the caller.
			logWarning(scope, e, "Unexpected SDL tag evaluation error"); 
		}
	}
}
