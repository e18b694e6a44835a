/*
 * Writes the status display name of the current entry's task milestone for the current journal
 * request straight to the output, with no text conversion; failures are logged and skipped.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * The SDL tag for rendering an entry Task Milestone's 'statusDisplayName' attribute.
 *
 */
public final class Entry_TaskMilestone_StatusDisplayName
extends Tag
{
public final void eval( Scope scope, PrintWriter out )
    throws IOException
    {
    try
	{
	write_if_not_null( out,
            scope.getCurrentEntry().getTaskMilestone( scope.getCurrentJournalRequest()).getStatusDisplayName());
	}
    catch (NullPointerException error)
	{
	// Triggered when the entry or its milestone is null.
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
