/*
 * Supplies the completion date of the current entry's goal for the current journal request to the
 * DateTag base class.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.DateTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_EntryGoal_DateCompleted extends DateTag
{
	/**
	 * Creates a new instance of the 'entry_entrygoal_date_completed' tag
	 */
	public Entry_EntryGoal_DateCompleted()
	{	
	}
	
	
	protected final java.util.Date getDate(Scope scope)
	{
		try
		{
			return scope.getCurrentEntry().
				getEntryGoal(scope.getCurrentJournalRequest()).getDateCompleted();
		}
		
		catch (NullPointerException e)
		{ 
			// A null entry or goal lands here; after the warning, the method falls through to
			// return null.
			logMissingObjectWarning(scope, e); 
		}
		
		catch (RuntimeException e)
		{ 
			logWarning(scope, e, "Unexpected SDL tag evaluation error"); 
		}
		
		// Null is the result whenever either handler has run, so no exception leaves this method.
		return null;	
	}
}
