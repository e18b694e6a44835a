/*
 * Reports to BooleanTag whether the current entry's goal, looked up for the current journal
 * request, is normal.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_EntryGoal_Normal extends BooleanTag
{
	/**
	 * Creates a new instance of the 'entry_entrygoal_normal' tag
	 */
	public Entry_EntryGoal_Normal()
	{	
	}
	
	
	public final boolean isTrue(Scope scope)
	{
		try
		{
			return scope.getCurrentEntry().
						getEntryGoal(scope.getCurrentJournalRequest()).isNormal();
		}
		
		catch (NullPointerException e)
		{ 
			// A null entry or goal is logged as a missing object; the method then returns false.
			logMissingObjectWarning(scope, e); 
		}
		
		catch (RuntimeException e)
		{ 
			logWarning(scope, e, "Unexpected SDL tag evaluation error"); 
		}
		
		// Every failure ends in false, the same result as a goal that is not normal.
		return false;
	}
}
