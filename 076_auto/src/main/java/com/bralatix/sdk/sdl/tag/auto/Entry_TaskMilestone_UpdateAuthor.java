/*
 * Supplies the UserTag base with the update author of the current entry's task milestone for the
 * current journal request, or null on failure.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.UserTag;

/**
 * The SDL tag for rendering the task milestone 'update author' attribute.
 *
 */
public final class Entry_TaskMilestone_UpdateAuthor
extends UserTag {

protected final User getUser( Scope scope )
    {
    try
	{
	return scope.getCurrentEntry().getTaskMilestone(scope.getCurrentJournalRequest()).getUpdateAuthor();
	}
    catch (NullPointerException error)
	{
	logMissingObjectWarning( scope, error );
	// Both handlers return null in place of a user.
	return null;
	}
    catch (RuntimeException error)
	{
	logWarning( scope, error, "Unexpected SDL tag evaluation error" );
	return null;
	}
    }
}
