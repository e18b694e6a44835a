/*
 * Supplies the updated date of the current entry's goal, resolved for the current journal request,
 * to the DateTag base class.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.DateTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_EntryGoal_DateUpdated extends DateTag
{
	/**
	 * Creates a new instance of the 'entry_entrygoal_date_updated' tag
	 */
	public Entry_EntryGoal_DateUpdated()
	{	
	}
	
	
	protected final java.util.Date getDate(Scope scope)
	{
		try
		{
			return scope.getCurrentEntry().
				getEntryGoal(scope.getCurrentJournalRequest()).getDateUpdated();
		}
		
		catch (NullPointerException e)
		{ 
			// Null anywhere along the scope, entry, goal chain is logged as a missing object.
			logMissingObjectWarning(scope, e); 
		}
		
		catch (RuntimeException e)
		{ 
			logWarning(scope, e, "Unexpected SDL tag evaluation error"); 
		}
		
		// After either handler, null is returned so rendering is not interrupted.
		return null;	
	}
}
