/*
 * Writes the title HTML text of the current entry's task milestone for the current journal request
 * unchanged; lookup failures are logged and produce no output.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * The SDL tag for rendering the Entry Task Milestone's 'Title Html Text' attribute.
 *
 */
public final class Entry_TaskMilestone_TitleHtmlText
extends Tag
{
public final void eval( Scope scope, PrintWriter out )
    throws IOException
    {
    try
	{
	write_if_not_null( out,
	    scope.getCurrentEntry().getTaskMilestone( scope.getCurrentJournalRequest()).getTitleHtmlText());
	}
    catch (NullPointerException error)
	{
	logMissingObjectWarning( scope, error );
	return;
	}
    catch (RuntimeException error)
	{
	// Follows the NullPointerException handler; the reverse order does not compile.
	logWarning( scope, error, "Unexpected SDL tag evaluation error" );
	return;
	}
    }
}
