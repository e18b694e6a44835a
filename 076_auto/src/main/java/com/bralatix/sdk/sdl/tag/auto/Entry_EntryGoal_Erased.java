/*
 * Reports to BooleanTag whether the current entry's goal for the current journal request was
 * erased, via wasErased.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_EntryGoal_Erased extends BooleanTag
{
	/**
	 * Creates a new instance of the 'entry_entrygoal_erased' tag
	 */
	public Entry_EntryGoal_Erased()
	{	
	}
	
	
	public final boolean isTrue(Scope scope)
	{
		try
		{
			return scope.getCurrentEntry().
						getEntryGoal(scope.getCurrentJournalRequest()).wasErased();
		}
		
		catch (NullPointerException e)
		{ 
			// Null entry or goal: the warning is logged, then the method returns false below.
			logMissingObjectWarning(scope, e); 
		}
		
		catch (RuntimeException e)
		{ 
			logWarning(scope, e, "Unexpected SDL tag evaluation error"); 
		}
		
		// A failed lookup and a goal that was not erased both read as false.
		return false;
	}
}
