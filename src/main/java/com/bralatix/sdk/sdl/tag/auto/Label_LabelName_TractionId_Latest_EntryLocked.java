/*
 * Reports, as a boolean SDL tag, whether the traction id's getLatest result, reached through the
 * current label's name, has its entry locked in the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final
class
Label_LabelName_TractionId_Latest_EntryLocked
	extends		BooleanTag
{
	public Label_LabelName_TractionId_Latest_EntryLocked(Configuration configuration) {
		super(configuration);
	}

	public final boolean	isTrue	( Scope scope )
	{
		try
		{
			return scope.getCurrentLabel().getLabelName().getTractionId().getLatest( scope.getContext() ).isEntryLocked( scope.getContext() );
		}
		catch ( NullPointerException npe )
		{
			// A null at any step, getLatest included, is logged here and the tag reads false.
			logMissingObjectWarning( scope, npe );
		}
		catch ( RuntimeException rte )
		{
			logWarning( scope, rte, "Unexpected SDL tag evaluation error" );
		}
		return false;
	}
}
