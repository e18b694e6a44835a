/*
 * Evaluates the hasthreadactivity condition by following the current entry to its milestone goal
 * for the current journal request.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * {% entry.milestonegoal.hasthreadactivity %} - returns true if the milestone goal of the current entry
 * has thread activity
 */
public final class Entry_MilestoneGoal_ThreadActivity extends BooleanTag
{
	@Override
	public final boolean isTrue( Scope current_scope )
	{
        try
        {
            return current_scope.getCurrentEntry().getMilestoneGoal(current_scope.getCurrentJournalRequest()).hasThreadActivity() ? true : false;
        }
        catch (NullPointerException npe)
        {
            // A null anywhere in the chain, such as no current entry, lands here.
            logMissingObjectWarning( current_scope, npe );
        }
        catch (RuntimeException re)
        {
            logWarning( current_scope, re, "Unexpected SDL tag evaluation error" );
        }

        // Reached only after a logged exception, so any failure reads as false.
        return false;
	}
}
