/*
 * Output SDL tag that prints the entry value of the latest item reached from the current
 * reference's traction id.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Reference_TractionId_Latest_Entry
	extends Tag
{
	public Reference_TractionId_Latest_Entry(Configuration configuration) {
		super(configuration);
	}

	public final void eval( Scope scope, PrintWriter out ) throws IOException
	{
		try
		{
			// String.valueOf turns the entry into text before write_if_not_null sees it. A null in
			// the reference, traction id or latest lookup throws a NullPointerException instead,
			// which is handled below.
			write_if_not_null( out, String.valueOf( scope.getCurrentReference().getTractionId().getLatest( scope.getContext() ).getEntry() ));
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
