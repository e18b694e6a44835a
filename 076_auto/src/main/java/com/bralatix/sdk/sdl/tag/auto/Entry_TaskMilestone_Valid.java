/*
 * Tests whether the current entry's task milestone for the current journal request is valid; a
 * failed lookup makes the result false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * The SDL tag for rendering an entry Task Milestone's 'valid' attribute.
 *
 */
public final class Entry_TaskMilestone_Valid
extends BooleanTag
{
public final boolean isTrue( Scope scope )
    {
    try
	{
	return(scope.getCurrentEntry().getTaskMilestone( scope.getCurrentJournalRequest()).isValid());
	}
    catch (NullPointerException error)
	{
	// Null handling precedes the generic handler so it gets its own warning.
	logMissingObjectWarning( scope, error );
	return( false );
	}
    catch (RuntimeException error)
	{
	logWarning( scope, error, "Unexpected SDL tag evaluation error" );
	return( false );
	}
    }
}
