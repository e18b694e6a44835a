/*
 * Output SDL tag that calls getLatest twice, first on the current reference's traction id and then
 * on the item that returns. It writes the second result as text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Reference_TractionId_Latest_Latest
	extends Tag
{
	public Reference_TractionId_Latest_Latest(Configuration configuration) {
		super(configuration);
	}

	public final void eval( Scope scope, PrintWriter out ) throws IOException
	{
		try
		{
			// Each getLatest call receives the scope's context. A null after the first call shows
			// up as a NullPointerException that is caught below.
			write_if_not_null( out, String.valueOf( scope.getCurrentReference().getTractionId().getLatest( scope.getContext() ).getLatest( scope.getContext() )));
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
