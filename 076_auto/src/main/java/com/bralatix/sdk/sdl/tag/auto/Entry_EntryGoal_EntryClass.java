/*
 * Supplies the EntryClass of the current entry's goal, resolved for the scope's current journal
 * request, to the EntryClassTag base class.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.EntryClassTag;

public final class Entry_EntryGoal_EntryClass extends EntryClassTag
{
	/**
	 * Creates a new instance of the 'entry_entrygoal_entry_class' tag
	 */
	public Entry_EntryGoal_EntryClass()
	{	
	}
	
	
	protected final EntryClass getEntryClass(Scope scope)
	{
		try
		{
			return scope.getCurrentEntry().
				getEntryGoal(scope.getCurrentJournalRequest()).getEntryClass();
		}
		
		catch (NullPointerException e)
		{ 
			// A null entry or goal is logged as a missing object rather than propagated.
			logMissingObjectWarning(scope, e); 
		}
		catch (RuntimeException e)
		{ 
			logWarning(scope, e, "Unexpected SDL tag evaluation error"); 
		}
		
		// Both handlers fall through to here, so a failed lookup gives null instead of an
		// EntryClass.
		return null;
	}
}
