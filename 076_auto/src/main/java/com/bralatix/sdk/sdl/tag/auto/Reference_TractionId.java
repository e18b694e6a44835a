/*
 * Writes the current reference's traction id itself, converted to text with String.valueOf, and
 * logs instead of throwing when the reference is missing.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Reference_TractionId
	extends Tag
{
	public final void eval( Scope scope, PrintWriter out ) throws IOException
	{
		try
		{
			// String.valueOf uses the id object's toString; a null id becomes the literal text
			// null rather than a null reference.
			write_if_not_null( out, String.valueOf( scope.getCurrentReference().getTractionId() ));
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
