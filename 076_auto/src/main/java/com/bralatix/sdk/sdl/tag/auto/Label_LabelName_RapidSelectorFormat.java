/*
 * Writes the rapid selector format of the current label name to the output, and logs a warning
 * instead of throwing when the lookup fails.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final
class
Label_LabelName_RapidSelectorFormat
	extends		Tag
{
	public final void	eval	( Scope scope, PrintWriter out )	throws
																		IOException
	{
		try
		{
			write_if_not_null( out, scope.getCurrentLabel().getLabelName().getRapidSelectorFormat() );
		}
		catch ( NullPointerException npe )
		{
			logMissingObjectWarning( scope, npe );
		}
		catch ( RuntimeException rte )
		{
			// Must stay after the NullPointerException clause, which would otherwise never be
			// reached and would not compile.
			logWarning( scope, rte, "Unexpected SDL tag evaluation error" );
		}
	}
}
