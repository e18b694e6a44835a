/*
 * Writes the trackback URL of the current entry's task milestone for the current journal request,
 * built with the scope's current URL generator; failures are logged and write nothing.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * The SDL tag for rendering an entry Task Milestone's 'trackbackUrl' attribute.
 *
 */
public final class Entry_TaskMilestone_TrackbackUrl
extends Tag
{
public final void eval( Scope scope, PrintWriter out )
    throws IOException
    {
    try
	{
	// The scope's URL generator is passed in at each evaluation.
	write_if_not_null( out,
            scope.getCurrentEntry().getTaskMilestone( scope.getCurrentJournalRequest()).getTrackbackUrl(
	    scope.getCurrentUrlGenerator()));
	}
    catch (NullPointerException error)
	{
	logMissingObjectWarning( scope, error );
	return;
	}
    catch (RuntimeException error)
	{
	logWarning( scope, error, "Unexpected SDL tag evaluation error" );
	return;
	}
    }
}
