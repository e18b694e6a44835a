/*
 * Writes the name of the latest object reached from the current LabelName's TractionId, and
 * resolves the whole chain again on each eval. A failure is logged and the tag writes nothing.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class LabelName_TractionId_Latest_Name  extends Tag
{
	public LabelName_TractionId_Latest_Name(Configuration configuration) {
		super(configuration);
	}


	@Override
	public final void eval(Scope scope, PrintWriter out)
		throws IOException
	{
		try
		{
            // getName is written unwrapped, so a null name prints nothing.
            String tagValue =
				scope.getVariable("current.LabelName", LabelName.class)
				.getTractionId()
				.getLatest(scope.getContext())
				.getName();
			// Skipped when the name is null.
			write_if_not_null(out, tagValue);
		}
		catch(NullPointerException e)
		{
			// NullPointerException must be caught before RuntimeException, its supertype, because
			// the reverse order would not compile.
			logMissingObjectWarning(scope, e);
		}
		catch(RuntimeException e)
		{
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}
}
