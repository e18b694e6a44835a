/*
 * Reports to BooleanTag whether the current entry's goal for the scope's current journal request
 * is original.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_EntryGoal_Original extends BooleanTag
{
	/**
	 * Creates a new instance of the 'entry_entrygoal_original' tag
	 */
	public Entry_EntryGoal_Original()
	{	
	}
	
	
	public final boolean isTrue(Scope scope)
	{
		try
		{
			return scope.getCurrentEntry().
						getEntryGoal(scope.getCurrentJournalRequest()).isOriginal();
		}
		
		catch (NullPointerException e)
		{ 
			// A null scope, entry or goal produces a missing-object warning here.
			logMissingObjectWarning(scope, e); 
		}
		
		catch (RuntimeException e)
		{ 
			logWarning(scope, e, "Unexpected SDL tag evaluation error"); 
		}
		
		// Reached only after logging, so a failed lookup evaluates as false rather than throwing.
		return false;
	}
}
