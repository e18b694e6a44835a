/*
 * Supplies the DateTag base with the sort date of the current entry's task milestone for the
 * current journal request, or null when it cannot be read.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.DateTag;
import com.bralatix.sdk.sdl.Scope;

import java.util.Date;

/**
 * The SDL tag for rendering an entry taskMilestone's 'sortDate' attribute.
 *
 */
public final class Entry_TaskMilestone_SortDate
extends DateTag
{
protected final Date getDate( Scope scope )
    {
    try
	{
	return(scope.getCurrentEntry().getTaskMilestone( scope.getCurrentJournalRequest()).getSortDate());
	}
    catch (NullPointerException error)
	{
	logMissingObjectWarning( scope, error );
	// Both failure paths return null instead of a date.
	return( null );
	}
    catch (RuntimeException error)
	{
	logWarning( scope, error, "Unexpected SDL tag evaluation error" );
	return( null );
	}
    }
}
