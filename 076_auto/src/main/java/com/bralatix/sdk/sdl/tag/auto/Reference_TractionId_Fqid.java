/*
 * Writes the fqid of the current reference's traction id as text via String.valueOf, and logs
 * rather than throws on missing objects.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Reference_TractionId_Fqid
	extends Tag
{
	public final void eval( Scope scope, PrintWriter out ) throws IOException
	{
		try
		{
			write_if_not_null( out, String.valueOf( scope.getCurrentReference().getTractionId().getFqid() ));
		}
		catch( final NullPointerException exception )
		{
			logMissingObjectWarning( scope, exception );
		}
		catch( final RuntimeException exception )
		{
			// Other runtime exceptions from getFqid or from the write are logged under a generic
			// message, and eval returns normally.
			logWarning( scope, exception, "Unexpected SDL tag evaluation error" );
		}
	}
}
