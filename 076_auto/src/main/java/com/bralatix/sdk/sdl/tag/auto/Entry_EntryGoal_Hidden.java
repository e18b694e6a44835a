/*
 * Reports to BooleanTag whether the current entry's goal for the scope's current journal request
 * is hidden.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_EntryGoal_Hidden extends BooleanTag
{
	/**
	 * Creates a new instance of the 'entry_entrygoal_hidden' tag
	 */
	public Entry_EntryGoal_Hidden()
	{	
	}
	
	
	public final boolean isTrue(Scope scope)
	{
		try
		{
			return scope.getCurrentEntry().
						getEntryGoal(scope.getCurrentJournalRequest()).isHidden();
		}
		
		catch (NullPointerException e)
		{ 
			// A null scope, entry or goal lands here and is logged, not propagated.
			logMissingObjectWarning(scope, e); 
		}
		
		catch (RuntimeException e)
		{ 
			logWarning(scope, e, "Unexpected SDL tag evaluation error"); 
		}
		
		// A failed lookup reads as not hidden, the same result as a visible goal.
		return false;
	}
}
