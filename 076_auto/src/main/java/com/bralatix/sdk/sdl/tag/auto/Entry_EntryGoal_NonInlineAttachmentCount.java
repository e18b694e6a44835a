/*
 * Writes the non-inline attachment count of the current entry's goal, resolved for the current
 * journal request, to the tag output as text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_EntryGoal_NonInlineAttachmentCount extends Tag
{
	/**
	 * Creates a new instance of the 'entry_entrygoal_non_inlineAttachmentCount' tag
	 */
	public Entry_EntryGoal_NonInlineAttachmentCount()
	{	
	}
	
	
	public final void eval(Scope scope, PrintWriter p) throws IOException
	{
		try
		{
			// String.valueOf converts the count to text, so a count of 0 is written as "0" rather
			// than being skipped.
			Entry_EntryGoal_NonInlineAttachmentCount.write_if_not_null(p, String.valueOf(
				scope.getCurrentEntry().
					getEntryGoal(scope.getCurrentJournalRequest()).getNonInlineAttachmentCount() ));
		}
		catch (NullPointerException e)
		{ 
			// When the entry or goal is null, a warning is logged and nothing is written.
			logMissingObjectWarning(scope, e); 
		}
		catch (RuntimeException e)
		{ 
			// Follows the NullPointerException handler, its subclass; IOException is declared and
			// not caught.
			logWarning(scope, e, "Unexpected SDL tag evaluation error"); 
		}
	}
}
