/*
 * Tests whether the current entry has thread activity, with no milestone lookup; a runtime failure
 * yields false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * The SDL tag for rendering an entry's 'threadActivity' attribute.
 *
 */
public final class Entry_ThreadActivity
extends BooleanTag
{
public final boolean isTrue( Scope scope )
    {
    try
	{
	return(scope.getCurrentEntry().hasThreadActivity());
	}
    catch (NullPointerException error)
	{
	// Reached when the current entry is null, logged as a missing object.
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
