/*
 * Writes the URL of the latest item reached from the scope's "current.LabelName" variable through
 * its TractionId, built with the scope's current URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class LabelName_TractionId_Latest_URL  extends Tag
{
	public LabelName_TractionId_Latest_URL(Configuration configuration) {
		super(configuration);
	}


	@Override
	public final void eval(Scope scope, PrintWriter out)
		throws IOException
	{
		try
		{
            // getURL takes the scope's URL generator rather than its context, while getLatest
            // still resolves with the context; a null anywhere is logged and nothing is written.
            String tagValue =
				scope.getVariable("current.LabelName", LabelName.class)
				.getTractionId()
				.getLatest(scope.getContext())
				.getURL(scope.getCurrentUrlGenerator());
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
