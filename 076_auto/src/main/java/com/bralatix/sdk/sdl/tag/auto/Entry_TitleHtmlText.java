/*
 * Writes the current entry's title HTML text unchanged; lookup errors are logged and the tag adds
 * nothing to the output.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * The SDL tag for rendering the Entry's 'Title Html Text' attribute.
 *
 */
public final class Entry_TitleHtmlText
extends Tag
{
public final void eval( Scope scope, PrintWriter out )
    throws IOException
    {
    try
	{
	write_if_not_null( out, scope.getCurrentEntry().getTitleHtmlText());
	}
    catch (NullPointerException error)
	{
	// This must precede the RuntimeException handler, its superclass, or the code does not
	// compile.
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
