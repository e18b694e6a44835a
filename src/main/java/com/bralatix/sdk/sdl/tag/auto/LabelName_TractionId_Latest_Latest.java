/*
 * Writes the result of calling getLatest twice: first on the TractionId of the scope's
 * "current.LabelName" variable, then on the item that call returns, each time with the scope's
 * context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class LabelName_TractionId_Latest_Latest  extends Tag
{
	public LabelName_TractionId_Latest_Latest(Configuration configuration) {
		super(configuration);
	}


	@Override
	public final void eval(Scope scope, PrintWriter out)
		throws IOException
	{
		try
		{
            // The second result is converted with String.valueOf; failures along the chain are
            // logged and write nothing.
            String tagValue =
				String.valueOf(scope.getVariable("current.LabelName", LabelName.class)
				.getTractionId()
				.getLatest(scope.getContext())
				.getLatest(scope.getContext()));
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
