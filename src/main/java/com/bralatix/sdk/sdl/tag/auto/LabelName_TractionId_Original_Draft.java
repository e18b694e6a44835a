/*
 * Tells, as a BooleanTag condition, whether the original behind the current LabelName's TractionId
 * is a draft in the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class LabelName_TractionId_Original_Draft  extends BooleanTag
{
	public LabelName_TractionId_Original_Draft(Configuration configuration) {
		super(configuration);
	}


	@Override
	public final boolean isTrue(Scope scope)
	{
		// The lookup runs again on each call, since the class holds no state.
		try
		{
            // Draft is checked on the original, using the context.
            return
				scope.getVariable("current.LabelName", LabelName.class)
				.getTractionId()
				.getOriginal()
				.isDraft(scope.getContext());
		}
		catch(NullPointerException e)
		{
			// A null link ends here, and the method then returns false.
			logMissingObjectWarning(scope, e);
		}
		catch(RuntimeException e)
		{
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
		// Failure reads as not draft.
		return false;
	}
}
