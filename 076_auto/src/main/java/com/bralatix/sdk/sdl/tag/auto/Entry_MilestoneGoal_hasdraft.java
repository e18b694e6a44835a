/*
 * Evaluates the hasdraft condition on the current entry's milestone goal for the current journal
 * request; any runtime failure is logged and the tag reads as false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * {% entry.milestonegoal.hasdraft %} - returns true if the current entry's milestone goal has a draft
 */
public final class Entry_MilestoneGoal_hasdraft extends BooleanTag
{
	public final boolean isTrue( final Scope current_scope )
	{
        try
        {
            return (current_scope.getCurrentEntry().getMilestoneGoal(current_scope.getCurrentJournalRequest()).hasDraft()) ? true : false;
        }
        catch (NullPointerException npe)
        {
            // A null anywhere from the current entry to the goal lands here.
            logMissingObjectWarning( current_scope, npe );
        }
        catch (RuntimeException re)
        {
            logWarning( current_scope, re, "Unexpected SDL tag evaluation error" );
        }

        return false;
	}
}
