/*
 * Decides whether the latest item reached from the scope's "current.LabelName" variable through
 * its TractionId is a draft, asking with the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class LabelName_TractionId_Latest_Draft  extends BooleanTag
{
	public LabelName_TractionId_Latest_Draft(Configuration configuration) {
		super(configuration);
	}


	@Override
	public final boolean isTrue(Scope scope)
	{
		try
		{
            return
				scope.getVariable("current.LabelName", LabelName.class)
				.getTractionId()
				.getLatest(scope.getContext())
				.isDraft(scope.getContext());
		}
		catch(NullPointerException e)
		{
			logMissingObjectWarning(scope, e);
		}
		catch(RuntimeException e)
		{
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
		// Reached only after a logged failure, so a missing object or other runtime error reads as
		// false.
		return false;
	}
}
