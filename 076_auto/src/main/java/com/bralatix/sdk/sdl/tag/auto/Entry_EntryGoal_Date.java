/*
 * Supplies the date of the current entry's goal, looked up for the current journal request, to the
 * DateTag base class for rendering.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.DateTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_EntryGoal_Date extends DateTag
{
	/**
	 * Creates a new instance of the 'entry_entrygoal_date' tag
	 */
	public Entry_EntryGoal_Date()
	{	
	}
	
	
	protected final java.util.Date getDate(Scope scope)
	{
		try
		{
			return scope.getCurrentEntry().
				getEntryGoal(scope.getCurrentJournalRequest()).getDate();
		}
		
		catch (NullPointerException e)
		{ 
			// Logged as a missing object when the entry or goal is null.
			logMissingObjectWarning(scope, e); 
		}
		
		catch (RuntimeException e)
		{ 
			logWarning(scope, e, "Unexpected SDL tag evaluation error"); 
		}
		
		// Reached only after a handler has logged, so a failed lookup yields null instead of a
		// date.
		return null;	
	}
}
