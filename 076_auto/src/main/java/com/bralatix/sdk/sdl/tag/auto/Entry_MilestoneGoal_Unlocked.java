package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * {% entry.milestonegoal.isunlocked %} - returns true if the milestone goal of the current entry
 * is unlocked, false if it is locked
 */
public final class Entry_MilestoneGoal_Unlocked extends BooleanTag
{
	/**
	 * A null current entry or milestone goal surfaces as a NullPointerException and is logged as a
	 * missing object instead of propagating.
	 */
	public final boolean isTrue( final Scope current_scope )
	{
        try
        {
            return (current_scope.getCurrentEntry().getMilestoneGoal(current_scope.getCurrentJournalRequest()).isUnlocked()) ? true : false;
        }
        catch (NullPointerException npe)
        {
            logMissingObjectWarning( current_scope, npe );
        }
        catch (RuntimeException re)
        {
            logWarning( current_scope, re, "Unexpected SDL tag evaluation error" );
        }

        // Reached only after a logged exception, so a missing entry or goal reads as locked.
        return false;
	}
}
