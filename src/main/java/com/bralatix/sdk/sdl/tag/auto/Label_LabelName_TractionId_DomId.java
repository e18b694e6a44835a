/*
 * Writes the DOM id of the current label's name's traction id to the output, and writes nothing
 * when the chain cannot be followed.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final
class
Label_LabelName_TractionId_DomId
	extends		Tag
{
	public Label_LabelName_TractionId_DomId(Configuration configuration) {
		super(configuration);
	}

	public final void	eval	( Scope scope, PrintWriter out )	throws
																		IOException
	{
		try
		{
			write_if_not_null( out, scope.getCurrentLabel().getLabelName().getTractionId().getDomId() );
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
