package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * {% entry.milestonegoal.istemplate %} - returns true if the milestone goal of the current entry
 * is a template; returns false otherwise
 */
public final class Entry_MilestoneGoal_Template extends BooleanTag
{
	/**
	 * Any null along the chain from the current entry to its milestone goal raises a
	 * NullPointerException, which is logged as a missing object rather than failing the template.
	 */
	public final boolean isTrue( final Scope current_scope )
	{
        try
        {
        	 return (current_scope.getCurrentEntry().getMilestoneGoal(current_scope.getCurrentJournalRequest()).isTemplate()) ? true : false;
        }
       catch (NullPointerException npe )
       {
           logMissingObjectWarning( current_scope, npe );
       }
       catch (RuntimeException re)
       {
           logWarning( current_scope, re, "Unexpected SDL tag evaluation error" );
       }

       // Reached only after a logged exception, so a missing entry or goal reads as not a
       // template.
       return false;
	}
}
