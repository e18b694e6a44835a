/*
 * Writes the original of the latest reference behind the current reference's traction id. The
 * latest reference is found using the scope's context, and the original is converted by
 * String.valueOf before it goes to write_if_not_null.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Reference_TractionId_Latest_Original
	extends Tag
{
	public Reference_TractionId_Latest_Original(Configuration configuration) {
		super(configuration);
	}

	public final void eval( Scope scope, PrintWriter out ) throws IOException
	{
		try
		{
			// A null original reference is printed as "null". A null latest reference throws and
			// is logged instead.
			write_if_not_null( out, String.valueOf( scope.getCurrentReference().getTractionId().getLatest( scope.getContext() ).getOriginal() ));
		}
		catch( final NullPointerException exception )
		{
			logMissingObjectWarning( scope, exception );
		}
		catch( final RuntimeException exception )
		{
			// Runtime errors other than null pointers are logged with a fixed message. An
			// IOException is checked, so it is not caught here and passes out of eval.
			logWarning( scope, exception, "Unexpected SDL tag evaluation error" );
		}
	}
}
