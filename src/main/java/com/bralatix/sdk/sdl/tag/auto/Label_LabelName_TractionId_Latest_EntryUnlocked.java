/*
 * Reports, as a boolean SDL tag, whether the traction id's getLatest result, reached through the
 * current label's name, has its entry unlocked in the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final
class
Label_LabelName_TractionId_Latest_EntryUnlocked
	extends		BooleanTag
{
	public Label_LabelName_TractionId_Latest_EntryUnlocked(Configuration configuration) {
		super(configuration);
	}

	public final boolean	isTrue	( Scope scope )
	{
		// One try covers both the chain and the isEntryUnlocked call, so errors from either are
		// logged rather than thrown.
		try
		{
			return scope.getCurrentLabel().getLabelName().getTractionId().getLatest( scope.getContext() ).isEntryUnlocked( scope.getContext() );
		}
		catch ( NullPointerException npe )
		{
			logMissingObjectWarning( scope, npe );
		}
		catch ( RuntimeException rte )
		{
			logWarning( scope, rte, "Unexpected SDL tag evaluation error" );
		}
		return false;
	}
}
