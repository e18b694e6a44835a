/*
 * Tests whether the latest item reached via the "current.LabelName" variable's TractionId is
 * entry-unlocked, passing the scope's context to both lookups.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class LabelName_TractionId_Latest_EntryUnlocked  extends BooleanTag
{
	public LabelName_TractionId_Latest_EntryUnlocked(Configuration configuration) {
		super(configuration);
	}


	@Override
	public final boolean isTrue(Scope scope)
	{
		// A NullPointerException from the chain, such as from an absent variable, is logged
		// separately, and the method falls through to false.
		try
		{
            return
				scope.getVariable("current.LabelName", LabelName.class)
				.getTractionId()
				.getLatest(scope.getContext())
				.isEntryUnlocked(scope.getContext());
		}
		catch(NullPointerException e)
		{
			logMissingObjectWarning(scope, e);
		}
		catch(RuntimeException e)
		{
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
		return false;
	}
}
