/*
 * Writes the short name of the current label name to the output; lookup failures become logged
 * warnings rather than exceptions.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final
class
Label_LabelName_ShortName
	extends		Tag
{
	public final void	eval	( Scope scope, PrintWriter out )	throws
																		IOException
	{
		try
		{
			// An IOException from this write is not caught here and passes to the caller of eval.
			write_if_not_null( out, scope.getCurrentLabel().getLabelName().getShortName() );
		}
		catch ( NullPointerException npe )
		{
			logMissingObjectWarning( scope, npe );
		}
		catch ( RuntimeException rte )
		{
			logWarning( scope, rte, "Unexpected SDL tag evaluation error" );
		}
	}
}
