/*
 * Tells, as a BooleanTag condition, whether the original behind the current LabelName's TractionId
 * is entry-locked in the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class LabelName_TractionId_Original_EntryLocked  extends BooleanTag
{
	public LabelName_TractionId_Original_EntryLocked(Configuration configuration) {
		super(configuration);
	}


	@Override
	public final boolean isTrue(Scope scope)
	{
		// The context is passed only to isEntryLocked, the last call of the chain.
		try
		{
            // A null in the chain is logged as a missing object.
            return
				scope.getVariable("current.LabelName", LabelName.class)
				.getTractionId()
				.getOriginal()
				.isEntryLocked(scope.getContext());
		}
		catch(NullPointerException e)
		{
			logMissingObjectWarning(scope, e);
		}
		catch(RuntimeException e)
		{
			// Other runtime errors get the generic warning.
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
		// Failure reads as unlocked.
		return false;
	}
}
