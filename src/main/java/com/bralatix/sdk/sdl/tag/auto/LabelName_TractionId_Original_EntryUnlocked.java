/*
 * Tells, as a BooleanTag condition, whether the original behind the current LabelName's TractionId
 * is entry-unlocked in the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class LabelName_TractionId_Original_EntryUnlocked  extends BooleanTag
{
	public LabelName_TractionId_Original_EntryUnlocked(Configuration configuration) {
		super(configuration);
	}


	@Override
	public final boolean isTrue(Scope scope)
	{
		try
		{
            // Checked independently of EntryLocked.
            return
				scope.getVariable("current.LabelName", LabelName.class)
				.getTractionId()
				.getOriginal()
				.isEntryUnlocked(scope.getContext());
		}
		catch(NullPointerException e)
		{
			// A null variable, TractionId or original ends here, before the false return.
			logMissingObjectWarning(scope, e);
		}
		catch(RuntimeException e)
		{
			// Other runtime errors carry the generic warning text.
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
		// Failure reads as not unlocked.
		return false;
	}
}
