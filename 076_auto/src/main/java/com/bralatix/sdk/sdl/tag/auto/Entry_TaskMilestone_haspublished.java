package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * The SDL tag for rendering the true if the entry Task Milestone has been published.
 *
 */
public final class Entry_TaskMilestone_haspublished
extends BooleanTag
{
/**
 * Evaluates whether the milestone has been published; a missing entry or milestone gives false
 * after a warning.
 */
public final boolean isTrue( Scope scope )
    {
    try
	{
	return(scope.getCurrentEntry().getTaskMilestone( scope.getCurrentJournalRequest()).hasPublished());
	}
    catch (NullPointerException error)
	{
	logMissingObjectWarning( scope, error );
	return( false );
	}
    catch (RuntimeException error)
	{
	// Other runtime failures are logged and reported as false.
	logWarning( scope, error, "Unexpected SDL tag evaluation error" );
	return( false );
	}
    }
}
