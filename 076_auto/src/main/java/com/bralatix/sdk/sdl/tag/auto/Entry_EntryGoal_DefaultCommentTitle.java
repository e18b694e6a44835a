/*
 * Writes the default comment title of the current entry's goal to the tag output, using the goal
 * for the scope's current journal request.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_EntryGoal_DefaultCommentTitle extends Tag
{
	/**
	 * Creates a new instance of the 'entry_entrygoal_default_comment_title' tag
	 */
	public Entry_EntryGoal_DefaultCommentTitle()
	{	
	}
	
	
	public final void eval(Scope scope, PrintWriter p) throws IOException
	{
		try
		{
			// The title is passed unconverted to write_if_not_null.
			Entry_EntryGoal_DefaultCommentTitle.write_if_not_null(p, 
				scope.getCurrentEntry().
					getEntryGoal(scope.getCurrentJournalRequest()).getDefaultCommentTitle() );
		}
		catch (NullPointerException e)
		{ 
			// Null scope, entry or goal means a logged warning and an empty contribution to the
			// output.
			logMissingObjectWarning(scope, e); 
		}
		catch (RuntimeException e)
		{ 
			// Other runtime failures are logged with a fixed message; IOException from the writer
			// still propagates.
			logWarning(scope, e, "Unexpected SDL tag evaluation error"); 
		}
	}
}
