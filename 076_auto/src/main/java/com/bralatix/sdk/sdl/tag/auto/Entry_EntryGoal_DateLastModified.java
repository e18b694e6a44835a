/*
 * Supplies the last-modified date of the current entry's goal for the current journal request to
 * the DateTag base class.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.DateTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_EntryGoal_DateLastModified extends DateTag
{
	/**
	 * Creates a new instance of the 'entry_entrygoal_date_last_modified' tag
	 */
	public Entry_EntryGoal_DateLastModified()
	{	
	}
	
	
	protected final java.util.Date getDate(Scope scope)
	{
		try
		{
			return scope.getCurrentEntry().
				getEntryGoal(scope.getCurrentJournalRequest()).getDateLastModified();
		}
		
		catch (NullPointerException e)
		{ 
			// When the entry or goal is null, a missing-object warning is logged and the method
			// continues below.
			logMissingObjectWarning(scope, e); 
		}
		
		catch (RuntimeException e)
		{ 
			logWarning(scope, e, "Unexpected SDL tag evaluation error"); 
		}
		
		// Callers receive null after any logged failure, never an exception.
		return null;	
	}
}
