/*
 * Reports to BooleanTag whether the current entry's goal for the scope's current journal request
 * is mine, via isMine.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_EntryGoal_Mine extends BooleanTag
{
	/**
	 * Creates a new instance of the 'entry_entrygoal_mine' tag
	 */
	public Entry_EntryGoal_Mine()
	{	
	}
	
	
	public final boolean isTrue(Scope scope)
	{
		try
		{
			return scope.getCurrentEntry().
						getEntryGoal(scope.getCurrentJournalRequest()).isMine();
		}
		
		catch (NullPointerException e)
		{ 
			// Missing links from scope to goal are logged here instead of aborting evaluation.
			logMissingObjectWarning(scope, e); 
		}
		
		catch (RuntimeException e)
		{ 
			logWarning(scope, e, "Unexpected SDL tag evaluation error"); 
		}
		
		// False is the fallback after any logged failure, so errors never escape this method.
		return false;
	}
}
