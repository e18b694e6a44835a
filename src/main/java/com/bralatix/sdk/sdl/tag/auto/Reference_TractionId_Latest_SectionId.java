/*
 * Writes the section id of the latest reference reached from the current reference's traction id.
 * The latest reference is resolved in the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Reference_TractionId_Latest_SectionId
	extends Tag
{
	public Reference_TractionId_Latest_SectionId(Configuration configuration) {
		super(configuration);
	}

	public final void eval( Scope scope, PrintWriter out ) throws IOException
	{
		try
		{
			// The section id is passed without String.valueOf, so a null section id stays null for
			// write_if_not_null.
			write_if_not_null( out, scope.getCurrentReference().getTractionId().getLatest( scope.getContext() ).getSectionId() );
		}
		catch( final NullPointerException exception )
		{
			// Hit when a link up to the latest reference is null, or when a call in the chain
			// throws a NullPointerException. The writer then gets nothing from this tag.
			logMissingObjectWarning( scope, exception );
		}
		catch( final RuntimeException exception )
		{
			logWarning( scope, exception, "Unexpected SDL tag evaluation error" );
		}
	}
}
