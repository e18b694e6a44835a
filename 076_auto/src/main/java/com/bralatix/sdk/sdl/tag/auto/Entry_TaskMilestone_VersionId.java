/*
 * Writes the version id of the current entry's task milestone for the current journal request as
 * text; failures are logged and produce no output.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * The SDL tag for rendering an entry taskMilestone 'versionId' attribute.
 *
 */
public final class Entry_TaskMilestone_VersionId
extends Tag
{
public final void eval( Scope scope, PrintWriter out )
    throws IOException
    {
    try
	{
	    // String.valueOf converts the id before it is handed to write_if_not_null.
	    write_if_not_null( out,
		String.valueOf( scope.getCurrentEntry().getTaskMilestone( scope.
		    getCurrentJournalRequest()).getVersionId()));
	}
    catch (NullPointerException  error)
	{
	logMissingObjectWarning( scope, error );
	return;
	}
    catch (RuntimeException  error)
	{
	logWarning( scope, error, "Unexpected SDL tag evaluation error" );
	return;
	}
    }
}
