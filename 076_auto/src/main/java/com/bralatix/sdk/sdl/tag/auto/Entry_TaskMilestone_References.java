/*
 * Tests whether the current entry's task milestone for the current journal request has references,
 * giving false if the lookup fails.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * The SDL tag for rendering an entry taskMilestone 'references' attribute.
 */
public final class Entry_TaskMilestone_References
extends BooleanTag
{
public final boolean isTrue( Scope scope )
    {
    try
	{
	return
	    (scope.getCurrentEntry().getTaskMilestone( scope
		.getCurrentJournalRequest()).hasReferences());
	}
    catch (NullPointerException  error)
	{
	// A null entry or milestone anywhere in the chain ends up here.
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
