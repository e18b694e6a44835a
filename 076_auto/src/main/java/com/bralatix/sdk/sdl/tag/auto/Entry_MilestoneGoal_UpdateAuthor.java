/*
 * Supplies the update author of the current entry's milestone goal, resolved for the current
 * journal request, to the UserTag base class through getUser.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.UserTag;

/**
 * {% entry.milestonegoal.updateauthor %} - returns the update author of the current entry's milestone goal
 */
public final class Entry_MilestoneGoal_UpdateAuthor extends UserTag
{
	@Override
	protected final User getUser( final Scope current_scope )
	{
        try
        {
            return current_scope.getCurrentEntry().getMilestoneGoal(current_scope.getCurrentJournalRequest()).getUpdateAuthor();
        }
        catch (NullPointerException npe)
        {
            logMissingObjectWarning( current_scope, npe );
        }
        catch (RuntimeException re)
        {
            logWarning( current_scope, re, "Unexpected SDL tag evaluation error" );
        }

        // Reached only after a logged exception, so a failed lookup yields null rather than an
        // exception.
        return null;
	}
}
