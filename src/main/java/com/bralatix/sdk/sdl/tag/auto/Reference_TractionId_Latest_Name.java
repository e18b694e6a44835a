/*
 * Writes the name of the latest reference behind the current reference's traction id through
 * write_if_not_null. The latest reference is found using the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Reference_TractionId_Latest_Name
	extends Tag
{
	public Reference_TractionId_Latest_Name(Configuration configuration) {
		super(configuration);
	}

	public final void eval( Scope scope, PrintWriter out ) throws IOException
	{
		try
		{
			// The name goes to write_if_not_null without String.valueOf, so a null name stays null
			// there.
			write_if_not_null( out, scope.getCurrentReference().getTractionId().getLatest( scope.getContext() ).getName() );
		}
		catch( final NullPointerException exception )
		{
			// A null current reference, traction id or latest reference lands here, and nothing is
			// written.
			logMissingObjectWarning( scope, exception );
		}
		catch( final RuntimeException exception )
		{
			// Other runtime errors, including any thrown by getName, are logged.
			logWarning( scope, exception, "Unexpected SDL tag evaluation error" );
		}
	}
}
