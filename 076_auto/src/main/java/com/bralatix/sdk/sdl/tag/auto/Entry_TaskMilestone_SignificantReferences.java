/*
 * Tests whether the current entry's task milestone for the current journal request has significant
 * references, falling back to false on failure.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * The SDL tag for rendering an entry taskMilestone 'significantReferences' attribute.
 *
 */
public final class Entry_TaskMilestone_SignificantReferences
extends BooleanTag
{
public final boolean isTrue( Scope scope )
    {
    try
	{
	// A null entry or a null milestone throws here and is caught below.
	return
	    (scope.getCurrentEntry().
		getTaskMilestone( scope.getCurrentJournalRequest()).hasSignificantReferences());
	}
    catch (NullPointerException  error)
	{
	logMissingObjectWarning( scope, error );
	return( false );
	}
    catch (RuntimeException  error)
	{
	logWarning( scope, error, "Unexpected SDL tag evaluation error" );
	return( false );
	}
    }
}
