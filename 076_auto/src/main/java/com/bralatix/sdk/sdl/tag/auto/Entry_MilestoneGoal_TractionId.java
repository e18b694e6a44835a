/*
 * Writes the Traction id of the current entry's milestone goal for the current journal request,
 * converting it to text first; a null object on the path or any runtime error is logged rather
 * than propagated.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * {% entry.milestonegoal.tractionid %} - writes the Traction id of the milestone goal
 */
public final class Entry_MilestoneGoal_TractionId extends Tag
{
	public final void eval( final Scope current_scope, final PrintWriter out ) throws IOException
	{
        try
        {
       	 	write_if_not_null( out, String.valueOf(current_scope.getCurrentEntry().getMilestoneGoal(current_scope.getCurrentJournalRequest()).getTractionId()) );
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
