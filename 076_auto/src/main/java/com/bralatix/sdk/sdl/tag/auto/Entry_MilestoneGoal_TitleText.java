/*
 * Writes the plain text title of the current entry's milestone goal for the current journal
 * request; any runtime failure is logged, and no further output follows.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * {% entry.milestonegoal.text %} - writes the text title of the milestone goal
 */
public final class Entry_MilestoneGoal_TitleText extends Tag
{
	public final void eval( final Scope current_scope, final PrintWriter out ) throws IOException
	{
        try
        {
       	 	write_if_not_null( out, current_scope.getCurrentEntry().getMilestoneGoal(current_scope.getCurrentJournalRequest()).getTitleText() );
        }
        catch (NullPointerException npe)
        {
            // Covers a null at any step, from the current entry down to the milestone goal itself.
            logMissingObjectWarning( current_scope, npe );
        }
        catch (RuntimeException re)
        {
            logWarning( current_scope, re, "Unexpected SDL tag evaluation error" );
        }
	}
}
