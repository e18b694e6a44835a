/*
 * Writes the current entry's milestone goal thread position, looked up for the current journal
 * request, to the output; on a missing object or other runtime error it logs a warning and writes
 * nothing.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * {% entry.milestonegoal.threadposition %} - writes the position in its parent thread
 * of the milestone goal of the current entry.
 */
public final class Entry_MilestoneGoal_ThreadPosition extends Tag
{
	public final void eval( final Scope current_scope, final PrintWriter out ) throws IOException
	{
        try
        {
       	 	// String.valueOf turns the position into text before it is written.
       	 	write_if_not_null( out, String.valueOf(current_scope.getCurrentEntry().getMilestoneGoal(current_scope.getCurrentJournalRequest()).getThreadPosition()) );
        }
        catch (NullPointerException npe)
        {
            logMissingObjectWarning( current_scope, npe );
        }
        catch (RuntimeException re)
        {
            logWarning( current_scope, re, "Unexpected SDL tag evaluation error" );
        }
	}
}
