/*
 * Supplies the creation date of the current entry's goal, resolved for the scope's current journal
 * request, to the DateTag base class.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.DateTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_EntryGoal_DateCreated extends DateTag
{
	/**
	 * Creates a new instance of the 'entry_entrygoal_date_created' tag
	 */
	public Entry_EntryGoal_DateCreated()
	{	
	}
	
	
	protected final java.util.Date getDate(Scope scope)
	{
		try
		{
			return scope.getCurrentEntry().
				getEntryGoal(scope.getCurrentJournalRequest()).getDateCreated();
		}
		
		catch (NullPointerException e)
		{ 
			// Missing links in the scope, entry, goal chain are logged here, not rethrown.
			logMissingObjectWarning(scope, e); 
		}
		
		catch (RuntimeException e)
		{ 
			logWarning(scope, e, "Unexpected SDL tag evaluation error"); 
		}
		
		// Both failure paths end here and yield null in place of a date.
		return null;	
	}
}
