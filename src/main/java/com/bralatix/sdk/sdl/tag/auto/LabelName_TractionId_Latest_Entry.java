/*
 * Writes the entry of the latest item reached from the scope's "current.LabelName" variable
 * through its TractionId, resolved with the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class LabelName_TractionId_Latest_Entry  extends Tag
{
	public LabelName_TractionId_Latest_Entry(Configuration configuration) {
		super(configuration);
	}


	@Override
	public final void eval(Scope scope, PrintWriter out)
		throws IOException
	{
		try
		{
            // String.valueOf turns the entry into text whatever its type; a null earlier in the
            // chain throws before that point and is logged instead.
            String tagValue =
				String.valueOf(scope.getVariable("current.LabelName", LabelName.class)
				.getTractionId()
				.getLatest(scope.getContext())
				.getEntry());
			write_if_not_null(out, tagValue);
		}
		catch(NullPointerException e)
		{
			logMissingObjectWarning(scope, e);
		}
		catch(RuntimeException e)
		{
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}
}
