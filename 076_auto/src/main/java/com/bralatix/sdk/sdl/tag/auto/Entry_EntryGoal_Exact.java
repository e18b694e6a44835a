/*
 * Reports to BooleanTag whether the current entry's goal, looked up for the current journal
 * request, is exact.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_EntryGoal_Exact extends BooleanTag
{
	/**
	 * Creates a new instance of the 'entry_entrygoal_exact' tag
	 */
	public Entry_EntryGoal_Exact()
	{	
	}
	
	
	public final boolean isTrue(Scope scope)
	{
		try
		{
			return scope.getCurrentEntry().
						getEntryGoal(scope.getCurrentJournalRequest()).isExact();
		}
		
		catch (NullPointerException e)
		{ 
			// A missing entry or goal is logged as such instead of being rethrown.
			logMissingObjectWarning(scope, e); 
		}
		
		catch (RuntimeException e)
		{ 
			logWarning(scope, e, "Unexpected SDL tag evaluation error"); 
		}
		
		// Every failure path ends here, so errors evaluate as false rather than throwing.
		return false;
	}
}
