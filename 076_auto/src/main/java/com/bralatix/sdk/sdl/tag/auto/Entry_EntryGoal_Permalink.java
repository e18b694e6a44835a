/*
 * Writes the permalink of the current entry's goal to the tag output. The link is built with the
 * scope's current URL generator for the goal of the current journal request.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_EntryGoal_Permalink extends Tag
{
	/**
	 * Creates a new instance of the 'entry_entrygoal_permalink' tag
	 */
	public Entry_EntryGoal_Permalink()
	{	
	}
	
	
	public final void eval(Scope scope, PrintWriter p) throws IOException
	{
		try
		{
			// The scope supplies both the journal request, to pick the goal, and the URL
			// generator, to build the link.
			Entry_EntryGoal_Permalink.write_if_not_null(p, 
				scope.getCurrentEntry().
					getEntryGoal(scope.getCurrentJournalRequest()).getPermalink(scope.getCurrentUrlGenerator()) );
		}
		catch (NullPointerException e)
		{ 
			// A null entry, goal or other reference inside this chain is logged as a missing
			// object.
			logMissingObjectWarning(scope, e); 
		}
		catch (RuntimeException e)
		{ 
			// Other runtime failures are logged; IOException is still declared and propagates.
			logWarning(scope, e, "Unexpected SDL tag evaluation error"); 
		}
	}
}
