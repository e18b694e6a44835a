/*
 * Writes the dom id of the current reference's traction id through write_if_not_null. Runtime
 * errors in the lookup are logged, and nothing from this tag reaches the writer.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Reference_TractionId_DomId
	extends Tag
{
	public Reference_TractionId_DomId(Configuration configuration) {
		super(configuration);
	}

	public final void eval( Scope scope, PrintWriter out ) throws IOException
	{
		try
		{
			// getDomId() is passed without String.valueOf, so a null dom id reaches
			// write_if_not_null as null.
			write_if_not_null( out, scope.getCurrentReference().getTractionId().getDomId() );
		}
		catch( final NullPointerException exception )
		{
			// Hit when the current reference or its traction id is null, before write_if_not_null
			// is called.
			logMissingObjectWarning( scope, exception );
		}
		catch( final RuntimeException exception )
		{
			logWarning( scope, exception, "Unexpected SDL tag evaluation error" );
		}
	}
}
