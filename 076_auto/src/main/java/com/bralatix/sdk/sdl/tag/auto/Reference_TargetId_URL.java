/*
 * Writes the URL of the current reference's target id, built with the scope's current URL
 * generator, and passes it to write_if_not_null without text conversion.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Reference_TargetId_URL
	extends Tag
{
	public final void eval( Scope scope, PrintWriter out ) throws IOException
	{
		try
		{
			// The URL generator is read from the scope on each evaluation, so the URL is built
			// with whatever generator the scope holds at that moment.
			write_if_not_null( out, scope.getCurrentReference().getTargetId().getURL( scope.getCurrentUrlGenerator() ));
		}
		catch( final NullPointerException exception )
		{
			logMissingObjectWarning( scope, exception );
		}
		catch( final RuntimeException exception )
		{
			logWarning( scope, exception, "Unexpected SDL tag evaluation error" );
		}
	}
}
