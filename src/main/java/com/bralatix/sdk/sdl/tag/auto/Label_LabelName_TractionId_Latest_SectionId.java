/*
 * Writes the section id of the traction id's getLatest result, reached through the current label's
 * name, to the output, and writes nothing when any step fails.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final
class
Label_LabelName_TractionId_Latest_SectionId
	extends		Tag
{
	public Label_LabelName_TractionId_Latest_SectionId(Configuration configuration) {
		super(configuration);
	}

	public final void	eval	( Scope scope, PrintWriter out )	throws
																		IOException
	{
		try
		{
			write_if_not_null( out, scope.getCurrentLabel().getLabelName().getTractionId().getLatest( scope.getContext() ).getSectionId() );
		}
		catch ( NullPointerException npe )
		{
			// Runtime failures are logged and swallowed, so only an IOException from writing can
			// leave eval.
			logMissingObjectWarning( scope, npe );
		}
		catch ( RuntimeException rte )
		{
			logWarning( scope, rte, "Unexpected SDL tag evaluation error" );
		}
	}
}
