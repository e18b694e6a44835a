/*
 * Writes the trackback URL of the current entry's milestone goal, which is built with the scope's
 * current URL generator after the goal is resolved for the current journal request; runtime
 * failures are logged instead of propagated.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * {% entry.milestonegoal.trackbackurl %} - writes the trackback URL of the current entry's milestone goal
 */
public final class Entry_MilestoneGoal_TrackbackUrl extends Tag
{
	public final void eval( final Scope current_scope, final PrintWriter out ) throws IOException
	{
        try
        {
       	 	write_if_not_null( out, current_scope.getCurrentEntry().getMilestoneGoal(current_scope.getCurrentJournalRequest()).getTrackbackUrl(current_scope.getCurrentUrlGenerator()) );
        }
        catch (NullPointerException npe)
        {
            logMissingObjectWarning( current_scope, npe );
        }
        catch (RuntimeException re)
        {
            // Other unchecked errors are logged with a generic message.
            logWarning( current_scope, re, "Unexpected SDL tag evaluation error" );
        }
	}
}
