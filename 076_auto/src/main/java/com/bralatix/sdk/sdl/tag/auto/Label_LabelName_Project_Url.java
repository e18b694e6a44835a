/*
 * Writes the URL of the current label name's project, built with the scope's current URL
 * generator, to the output.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final
class
Label_LabelName_Project_Url
	extends		Tag
{
	public final void	eval	( Scope scope, PrintWriter out )	throws
																		IOException
	{
		try
		{
			write_if_not_null( out, scope.getCurrentLabel().getLabelName().getProject().getUrl( scope.getCurrentUrlGenerator() ) );
		}
		catch ( NullPointerException npe )
		{
			// Reached when any link of the chain, such as the label or its project, is null.
			logMissingObjectWarning( scope, npe );
		}
		catch ( RuntimeException rte )
		{
			logWarning( scope, rte, "Unexpected SDL tag evaluation error" );
		}
	}
}
