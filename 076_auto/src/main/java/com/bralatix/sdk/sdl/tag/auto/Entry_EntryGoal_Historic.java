/*
 * Reports to BooleanTag whether the current entry's goal, resolved for the current journal
 * request, is historic.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_EntryGoal_Historic extends BooleanTag
{
	/**
	 * Creates a new instance of the 'entry_entrygoal_historic' tag
	 */
	public Entry_EntryGoal_Historic()
	{	
	}
	
	
	public final boolean isTrue(Scope scope)
	{
		try
		{
			return scope.getCurrentEntry().
						getEntryGoal(scope.getCurrentJournalRequest()).isHistoric();
		}
		
		catch (NullPointerException e)
		{ 
			// If the entry or goal is null, a missing-object warning is logged.
			logMissingObjectWarning(scope, e); 
		}
		
		catch (RuntimeException e)
		{ 
			logWarning(scope, e, "Unexpected SDL tag evaluation error"); 
		}
		
		// Reached only after a handler has run, so any failure evaluates as false.
		return false;
	}
}
