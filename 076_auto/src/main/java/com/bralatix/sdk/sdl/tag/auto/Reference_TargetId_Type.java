/*
 * Writes the type of the scope's current reference's target id, as text via String.valueOf;
 * failures are logged and eval returns normally.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Reference_TargetId_Type
	extends Tag
{
	public final void eval( Scope scope, PrintWriter out ) throws IOException
	{
		try
		{
			write_if_not_null( out, String.valueOf( scope.getCurrentReference().getTargetId().getType() ));
		}
		catch( final NullPointerException exception )
		{
			// A null link in the chain, such as no current reference or no target id, lands here,
			// so the tag writes nothing rather than throwing out of eval.
			logMissingObjectWarning( scope, exception );
		}
		catch( final RuntimeException exception )
		{
			logWarning( scope, exception, "Unexpected SDL tag evaluation error" );
		}
	}
}
