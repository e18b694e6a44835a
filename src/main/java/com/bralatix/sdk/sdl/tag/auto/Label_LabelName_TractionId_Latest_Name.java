/*
 * Writes the name of the traction id's getLatest result, reached through the current label's name,
 * and writes nothing when any step fails.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final
class
Label_LabelName_TractionId_Latest_Name
	extends		Tag
{
	public Label_LabelName_TractionId_Latest_Name(Configuration configuration) {
		super(configuration);
	}

	public final void	eval	( Scope scope, PrintWriter out )	throws
																		IOException
	{
		try
		{
			// The name is passed to write_if_not_null as is, without a String.valueOf wrapper.
			write_if_not_null( out, scope.getCurrentLabel().getLabelName().getTractionId().getLatest( scope.getContext() ).getName() );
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
